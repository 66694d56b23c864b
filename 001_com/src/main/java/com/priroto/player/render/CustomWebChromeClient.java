/*
 * Handles WebView browser events for the player's page. It grows storage quotas on request and
 * routes JavaScript console lines and alerts to the "ScalaRunIC JS" logger, which
 * JavaScriptInterface also uses. Full-screen view requests are swallowed. Limits and logging
 * choices come from the RunICConfig singleton, queried at each event.
 */
package com.priroto.player.render;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.priroto.player.config.RunICConfig;
import com.priroto.player.support.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CustomWebChromeClient extends WebChromeClient {
	
	/**
	 * Slf4j logger settings
	 */
	private static final Logger Log = LoggerFactory.getLogger("ScalaRunIC JS");
	
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
	/**
	 * Starts at construction time, so with info logging off, console messages in the first 500 ms
	 * go to trace.
	 */
	long lastLogFromJS =  System.currentTimeMillis();
	
	
	/**
	 * Account for running out of quota on a databases
	 */
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Granted with no upper bound and regardless of currentQuota: an estimate of 4 MB yields
		// an 8 MB quota.
		quotaUpdater.updateQuota(2 * estimatedSize); // Double the estimated database size
	}

	/**
	 * Account for running out of cache space
	 */
	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		Log.info("Cache reach max size, space needed="+spaceNeeded +", total used quota="+totalUsedQuota);
		int maxCacheSize = runICConfig.getMAX_CACHE_SIZE();
		
		// MAX_CACHE_SIZE is in megabytes; with 50 the limit is 52,428,800 bytes, so a 10 MB
		// request is granted and a 60 MB request is refused, leaving the quota unchanged.
		if (spaceNeeded < (maxCacheSize * 1024 * 1024)) {
			quotaUpdater.updateQuota(spaceNeeded);
			Log.info("Update max cache size, new value=" + ((float) spaceNeeded/(1024*1024D)) + "MB");
		}
		else {
			Log.warn("Fail to increase max cache size, required size ("+((float) spaceNeeded/(1024*1024D))+"MB) exceed limit of "+maxCacheSize+"MB.");
		}
	}

	/**
	 * Forward JS console messages to the logger, throttling debug output
	 */
	@Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
		try{
			if(runICConfig.isLOG_JS_CONSOLE_INFO()){
		        Log.info(cm.message() + " -- From line " + cm.lineNumber() 
		                 + " of "  + Utils.getBasename(cm.sourceId()));         // Can throw Exception, if code is broken here
		        
			}
			else{
				// With info logging off, at most one message per 500 ms is logged at debug and the
				// rest go to trace: messages arriving 600, 800 and 1200 ms after the last debug
				// line go to debug, trace and debug.
				if((System.currentTimeMillis() - lastLogFromJS )> 500 ){
					Log.debug(cm.message() + " -- From line " + cm.lineNumber() 
				                 + " of "  + Utils.getBasename(cm.sourceId()));  // Can throw Exception, if code is broken here
					
					lastLogFromJS = System.currentTimeMillis();
				}
				else{
					Log.trace(cm.message() + " -- From line " + cm.lineNumber()
				                 + " of " +  Utils.getBasename(cm.sourceId()));  // Can throw Exception, if code is broken here
				}
			}
		} catch(Exception e){
			Log.error("Failed to log JS console, check Utils.getBasename broken code", e);
		}
        // Returning true marks the message as handled by this client.
        return true;
    }
	
	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// The view is never shown and the callback is never called.
		Log.debug("onShowCustomView");
	}
	
	@Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {        
		Log.debug(message);     
	    // Confirming at once means no dialog is shown and the page's alert call returns straight
	    // away.
	    result.confirm();
	    return true;
    }

	@Override
	public Bitmap getDefaultVideoPoster() {
		return null;
	}
}
