/*
 * Receives WebView events for the player page: it lets the WebView follow every link itself and
 * logs page loads and load errors.
 */
package com.priroto.player.render;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the player page's navigation inside the WebView and logs the pages it loads and fails to load.
 */
final class CustomWebViewClient extends WebViewClient {

	private static final Logger Log = LoggerFactory.getLogger(CustomWebViewClient.class);

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load the url in place rather than handing it to another
		// app.
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.debug("Page loaded: " + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Log.error("Failed to load " + failingUrl + ": " + description + " (" + errorCode + ")");
	}
}
