/*
 * Two-method callback through which the HTTP tasks report either a response body or the exception
 * that stopped the request.
 */
package com.priroto.player.updater.support;

public interface HttpCallback {

  public void onSuccess(String result);
  public void onFailure(Exception ex);
}
