/*
 * Receives an HTTP task's outcome: an exception or the reply text.
 */
package com.priroto.player.support;

public interface HttpCallback {
	void onFailure(Exception e);
	void onSuccess(String reply);
}
