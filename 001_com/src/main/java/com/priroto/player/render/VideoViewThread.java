/*
 * Plays one video in a CustomVideoView that takes the WebView's place in the layout, then puts the
 * WebView back and runs its completion or error callback for the id. run() first prepares a
 * separate MediaPlayer only to read the video's size, sets stretching from it, swaps the views and
 * starts playback. Completion and error both go through switchToWebview, which re-adds the WebView
 * that switchToVideoView removed, so it must come after that step.
 */
package com.priroto.player.render;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.priroto.player.config.RunICConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoViewThread extends VideoViewThreadAbstract {
	private static final Logger Log = LoggerFactory.getLogger(VideoViewThread.class);
	
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
	
	private CustomVideoView customVideoView;
	private Context me;
	private String uniqueID = null;
	private String videoUri;
	private WebView mWebView;

	private RelativeLayout topLayoutContainer;

	
	public VideoViewThread (Context me, String videoUri,	WebView mWebView,
			RelativeLayout topLayoutContainer, String uniqueID) { 
				this.me = me;
				this.uniqueID = uniqueID;
				this.videoUri = videoUri;
			this.mWebView = mWebView;
			this.topLayoutContainer = topLayoutContainer;
		}
			
	/**
	 * A failed size probe only disables stretching; playback is still attempted. Stretching is
	 * enabled only when both reported dimensions are positive, and the probe player is released
	 * before the view starts its own playback.
	 */
	public void run() {
		customVideoView = new CustomVideoView(me);
		customVideoView.setVideoURI(Uri.parse(videoUri));

		boolean successToGetVideoSize = false;
		MediaPlayer mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(videoUri);
			mMediaPlayer.prepare();
			successToGetVideoSize = true;
		} catch (Exception e) {
			Log.error("Could not get video size " + e);
		}
		customVideoView.setCanStretch(false);
		if (successToGetVideoSize) {
			Log.debug("Video size = " + mMediaPlayer.getVideoWidth() + "x"
					+ mMediaPlayer.getVideoHeight());
			if (mMediaPlayer.getVideoWidth() > 0
					&& mMediaPlayer.getVideoHeight() > 0) {
				customVideoView.setCanStretch(true);
				customVideoView.changeVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
			}
		}
		try {
			// Errors from releasing the probe are ignored because it has no further use.
			mMediaPlayer.release();
		} catch (Exception e) {
		}

		
		switchToVideoView();
		customVideoView.setOnCompletionListener(this);
		customVideoView.setOnErrorListener(this);
		customVideoView.start();
	}

	/**
	 * Pauses the WebView, and the WebView timers that pauseTimers stops process-wide, before
	 * removing it, so it does no work while the video is shown.
	 */
	private void switchToVideoView() {
		WebviewUtils.callHiddenWebViewMethod(mWebView, "onPause");
		mWebView.pauseTimers();
			topLayoutContainer.removeView(mWebView);
		topLayoutContainer.addView(customVideoView);
	}

	/**
	 * Reverses switchToVideoView: stops playback, removes the video view and clears the field,
	 * then re-adds the WebView and resumes it and its timers.
	 */
	public void switchToWebview(MediaPlayer mp) {
		try {
			customVideoView.stopPlayback();
		} catch (Exception e) {
			Log.error("customVideoView.stopPlayback() failed : " + e);
		}
		topLayoutContainer.removeView(customVideoView);
		customVideoView = null;
		// restore the content of the webview
		topLayoutContainer.addView(mWebView);

		// Resume the WebView activity
		WebviewUtils.callHiddenWebViewMethod(mWebView, "onResume");
		mWebView.resumeTimers();
	}

	/**
	 * The WebView is restored before the error callback runs, so the callback reaches a resumed
	 * WebView; returning true marks the error as handled.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.error("VideoView onError " + what + " " + extra);
		switchToWebview(mp);
		// there was an error, we can still execute javascript code
		WebviewUtils.jsCodeToRunAfterVideoErrorWithID(mWebView, uniqueID,
				((ScalaRunIC) ScalaRunIC.me).getmActivityInPause());
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.error("VideoView onCompletion");
		// Same order as onError: restore the WebView first, then run the completion callback for
		// this id.
		switchToWebview(mp);
		// if there were no error, we can execute the javascript code
		WebviewUtils.jsCodeToRunAfterVideoCompletionWithID(mWebView,uniqueID,
				((ScalaRunIC) ScalaRunIC.me).getmActivityInPause());
	}


	private void removeVideoOverlay(MediaPlayer mp) {
		// Stop the video on the overlay
		try {
			customVideoView.stopPlayback();
		} catch (Exception e) {
			Log.error("customVideoView.stopPlayback() failed : " + e);
		}
	
		// Clear the VideoView, and destroy
		customVideoView.setVisibility(View.GONE);
		topLayoutContainer.removeView(customVideoView);
		customVideoView = null;
		
		// Resume the WebView activity
		WebviewUtils.callHiddenWebViewMethod(mWebView, "onResume");
		mWebView.resumeTimers();
	}

}
