/*
 * Receives an HTTP task's outcome: response text on success, or the exception.
 */
package com.priroto.player.uninstaller.support;

public interface HttpCallback {
	void onSuccess(String data);
	void onFailure(Exception e);
}
