/*
 * Receives HttpWs and HttpPostString results: response text, or the failure.
 */
package com.priroto.player.configui.support;

public interface HttpCallback {
    void onSuccess(String s);
    void onFailure(Exception e);
}
