/*
 * Bridges native player events to the page in a WebView: each js* method builds a javascript: URL
 * that names a page-side handler and loads it. If the caller reports the WebView as paused, the
 * call is dropped and only a warning is logged. String arguments pass through jsEscape so each
 * stays inside one double-quoted literal. callHiddenWebViewMethod reaches WebView methods by name
 * through reflection.
 */
package com.priroto.player.render;

import android.webkit.WebView;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebviewUtils {
	private static final Logger Log=LoggerFactory.getLogger(WebviewUtils.class);
	/**
	 * Looks up a public no-argument method of that name with getMethod and invokes it on the view.
	 * Any failure, such as an unknown name or an exception thrown by the method, is caught and
	 * ignored, and a null view does nothing.
	 */
	public static void callHiddenWebViewMethod(WebView webview, String name){
		if (webview!=null){
			try{
				Method method = WebView.class.getMethod(name);
				method.invoke(webview);
			}catch (Exception e){
			}
		}
	}

	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String jsEscape(String value){
		if (value==null){
			return null;
		}
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again; for example a"b becomes a\"b. A null value returns null, which string
		// concatenation turns into the text null, so the page receives the literal text null.
		return value.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r");
	}

	/**
	 * The webview is used only when not paused; the paused branch logs the raw, unescaped value
	 * instead.
	 */
	public static void jsCodeMayDisplay(final WebView webview, final String display, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:mayDisplay(\""+jsEscape(display)+"\")");
		}else{
			Log.warn("Won't execute: javascript:mayDisplay(\""+display+"\")".toString() + ". The Webview is in Pause state");
		}
	}

	public static void jsWsVideoKludge(final WebView webview, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:wsVideoKludge()");
		}else{
			Log.warn("Won't execute: javascript:wsVideoKludge()".toString() + ". The Webview is in Pause state");
		}
	}

	public static void jsCodeToRunOnOrientationChanged(final WebView webview, final int orientaton, final boolean isPaused){
		if (!isPaused){
			// The int is quoted without escaping, so the page receives it as a string; for example
			// 2 becomes onOrientationChanged("2").
			webview.loadUrl("javascript:onOrientationChanged(\""+orientaton+"\")");
		}else{
			Log.warn("Won't execute: javascript:onOrientationChanged(\""+orientaton+"\")".toString() + ". The Webview is in Pause state");
		}
	}
	
	public static void jsCodeToRunAfterVideoCompletionWithID(final WebView webview, final String unique_ID, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:onVideoCompletionWithID(\""+jsEscape(unique_ID)+"\")");
		}else{
			Log.warn("Won't execute: javascript:onVideoCompletionWithID(\""+unique_ID+"\")".toString() + ". The Webview is in Pause state");
		}
	}

	public static void jsCodeToRunAfterVideoErrorWithID(final WebView webview, final String unique_ID, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:onVideoErrorWithID(\""+jsEscape(unique_ID)+"\")");
		}else{
			Log.warn("Won't execute: javascript:onVideoErrorWithID(\""+unique_ID+"\")".toString() + ". The Webview is in Pause state");
		}
	}

	public static void jsCodeToRunAfterStopVideoCompletionWithID(final WebView webview, final String unique_ID, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:onStopVideoCompletionWithID(\""+jsEscape(unique_ID)+"\")");
		}else{
			Log.warn("Won't execute: javascript:onStopVideoCompletionWithID(\""+unique_ID+"\")".toString() + ". The Webview is in Pause state");
		}
	}

	public static void jsCodeToRunAfterStopVideoErrorWithID(final WebView webview, final String why, final String unique_ID, final boolean isPaused){
		if (!isPaused){
			// Arguments go in the order reason then ID, the reverse of onFileDownloadError below,
			// which takes the path then the reason.
			webview.loadUrl("javascript:onStopVideoErrorWithID(\""+jsEscape(why)+"\",\""+jsEscape(unique_ID)+"\")");
		}else{
			Log.warn("Won't execute: javascript:onStopVideoErrorWithID(\""+why+"\",\""+unique_ID+"\")".toString() + ". The Webview is in Pause state");
		}
	}
	
	public static void jsCodeToRunAfterFileDownloadCompletion(final WebView webview, final String relativePath, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:onFileDownloadCompletion(\""+jsEscape(relativePath)+"\")");
		}else{
			Log.warn("Won't execute: javascript:onFileDownloadCompletion(\""+relativePath+"\")".toString() + ". The Webview is in Pause state");
		}
	}

	public static void jsCodeToRunAfterFileDownloadError(final WebView webview, final String relativePath, final String why, final boolean isPaused){
		if (!isPaused){
			webview.loadUrl("javascript:onFileDownloadError(\""+jsEscape(relativePath)+"\",\""+jsEscape(why)+"\")");
		}else{
			Log.warn("Won't execute: javascript:onFileDownloadError(\""+relativePath+"\",\""+why+"\")".toString() + ". The Webview is in Pause state");
		}
	}

}
