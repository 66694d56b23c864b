/*
 * Shows one video file on a SurfaceView inside a shared RelativeLayout, drives a MediaPlayer for
 * it and reports the outcome to the ScalaRunIC activity by id. run() places the surface and
 * registers this object as its callback. surfaceCreated then calls initMediaPlayer, which prepares
 * and starts playback, and from there MediaPlayer callbacks take over: completion and most errors
 * go through releaseMediaPlayer and post a message to the UI thread handler, while a few error
 * codes rebuild the player in place. A CheckVideoHang thread polls the position every five seconds
 * through this same object. The REUSE_MEDIAPLAYER setting decides throughout whether the player
 * and view are created and released here or handed in and kept.
 */
package com.priroto.player.render;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.AnrWatchdog;

import java.io.File;
import java.io.FileInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaPlayerThread extends MediaPlayerThreadAbstract {
	private static final Logger Log = LoggerFactory
			.getLogger(MediaPlayerThread.class);
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	/**
	 * Either created in initMediaPlayer or, in REUSE_MEDIAPLAYER mode, taken from the constructor
	 * and only reset, never released here; it is set to null after release only when reuse is off.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Set true only after start() returns in initMediaPlayer; releaseMediaPlayer removes the
	 * surface from the layout only when this is true.
	 */
	private boolean mediaPlayerInitSucceed = false;
	private SurfaceHolder surfaceHolder;
	private SurfaceView mSurfaceView;
	private Activity me;
	private String uniqueID;
	private String videoUri;
	/**
	 * True from a successful start until release; getVideoPosition and getVideoDuration return -1
	 * while it is false, which also makes the hang thread skip its check.
	 */
	private boolean isPlaying;
	private WebView mWebView;

	/**
	 * Taken in run() and used only to log the elapsed time at completion.
	 */
	private long startTime;

	/**
	 * At most one watchdog per object: initMediaPlayer creates one when ANR checks are enabled and
	 * none exists, and releaseMediaPlayer interrupts and clears it.
	 */
	private AnrWatchdog anr = null;
	/**
	 * Created in onPrepared if absent; releaseMediaPlayer interrupts and clears it, and onError
	 * clears it after rebuilding the player.
	 */
	private CheckVideoHang checkVideoHangThread = null;

	/**
	 * Overlay placement values; -1 means unset and keeps run() from sizing and positioning the
	 * view.
	 */
	private boolean overlayVideoOnWebview = false;
	private int overlayVideoLeftMargin = -1, overlayVideoTopMargin = -1,
			overlayVideoWidth = -1, overlayVideoHeight = -1, channelWidth = -1,
			channelHeight = -1;
	private RelativeLayout topLayoutContainer;

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	public MediaPlayer getmMediaPlayer() {
		return mMediaPlayer;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public String getVideoUri() {
		return videoUri;
	}

	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	/**
	 * Full-screen form with overlay placement disabled. Outside REUSE_MEDIAPLAYER mode mp and sv
	 * are ignored, and run() and initMediaPlayer build their own.
	 */
	public MediaPlayerThread(MediaPlayer mp, SurfaceView sv, Activity me,
			String videoUri, WebView mWebView,
			RelativeLayout topLayoutContainer, String uniqueID) {
		this.me = me;
		if (runICConfig.isREUSE_MEDIAPLAYER()) {
			if (mp != null) {
				mMediaPlayer = mp;
			}
			if (sv != null) {
				mSurfaceView = sv;
			}
		}
		this.videoUri = videoUri;
		this.mWebView = mWebView;
		this.topLayoutContainer = topLayoutContainer;
		this.uniqueID = uniqueID;
		isPlaying = false;

		overlayVideoOnWebview = false;
		overlayVideoLeftMargin = -1;
		overlayVideoTopMargin = -1;
		overlayVideoWidth = -1;
		overlayVideoHeight = -1;
		channelWidth = -1;
		channelHeight = -1;
	}

	/**
	 * Overlay form: the four placement values are in channel coordinates and run() scales them to
	 * the screen. A -1 in any of them falls back to the plain full-layout add, and a -1 for either
	 * channel size keeps both ratios at 1.
	 */
	public MediaPlayerThread(MediaPlayer mp, SurfaceView sv, Activity me,
			String videoUri, WebView mWebView,
			RelativeLayout topLayoutContainer, String uniqueID,
			int overlayVideoLeftMargin, int overlayVideoTopMargin,
			int overlayVideoWidth, int overlayVideoHeight, int channelWidth,
			int channelHeight) {
		this.me = me;
		if (runICConfig.isREUSE_MEDIAPLAYER()) {
			if (mp != null) {
				mMediaPlayer = mp;
			}
			if (sv != null) {
				mSurfaceView = sv;
			}
		}
		this.videoUri = videoUri;
		this.mWebView = mWebView;
		this.topLayoutContainer = topLayoutContainer;
		this.uniqueID = uniqueID;
		isPlaying = false;

		overlayVideoOnWebview = true;
		this.overlayVideoLeftMargin = overlayVideoLeftMargin;
		this.overlayVideoTopMargin = overlayVideoTopMargin;
		this.overlayVideoWidth = overlayVideoWidth;
		this.overlayVideoHeight = overlayVideoHeight;
		this.channelWidth = channelWidth;
		this.channelHeight = channelHeight;
	}

	/**
	 * Fails fast when the path is not an existing file: the catch logs, drops this id from the
	 * activity's thread pool and posts the error message, and no player is created. On success
	 * nothing plays yet; playback starts only when the surface reports that it was created.
	 */
	public void run() {
		try {
			// get the current time
			startTime = System.currentTimeMillis();
			// Assert that the video file exists before opening it
			File f = new File(videoUri);
			if (!f.exists()) {
				throw new Exception("File " + videoUri + " do not exist.");
			}

			// Create the SurfaceView on which to render the video
			if (!runICConfig.isREUSE_MEDIAPLAYER()) {
				mSurfaceView = new SurfaceView(me);
			} else {
				// A reused view may have been hidden with GONE by an earlier release, so it is
				// made visible again.
				mSurfaceView.setVisibility(SurfaceView.VISIBLE);
			}

			if (overlayVideoOnWebview && overlayVideoLeftMargin != -1
					&& overlayVideoTopMargin != -1 && overlayVideoWidth != -1
					&& overlayVideoHeight != -1) {

				// if channel size is not equal screen size, we may need to
				// enlarge/shrink the values

				float xRatio = 1.0f;
				float yRatio = 1.0f;
				// Example: a 1920x1080 channel on a 1280x720 screen gives xRatio = yRatio =
				// 0.6667, so a 960x540 overlay at (480, 270) becomes 640x360 at (320, 180); the
				// int casts drop any fraction.
				if (channelWidth != -1 && channelHeight != -1) {
					xRatio = (float) ((ScalaRunIC) me).getScreenWidth()
							/ (float) channelWidth;
					yRatio = (float) ((ScalaRunIC) me).getScreenHeight()
							/ (float) channelHeight;
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						(int) (overlayVideoWidth * xRatio),
						(int) (overlayVideoHeight * yRatio));
				lp.leftMargin = (int) (overlayVideoLeftMargin * xRatio);
				lp.topMargin = (int) (overlayVideoTopMargin * yRatio);
				topLayoutContainer.addView(mSurfaceView, lp);
			} else {
				topLayoutContainer.addView(mSurfaceView);
			}

			// Create the surfaceHolder that we will monitor, and be notified
			// when the surface changes
			surfaceHolder = mSurfaceView.getHolder();
			// Without this registration nothing would call surfaceCreated, so initMediaPlayer
			// would never run.
			surfaceHolder.addCallback(this);

			surfaceHolder.setKeepScreenOn(true);
			surfaceHolder.setFormat(PixelFormat.OPAQUE);
			// This type is ignored on newer Android versions, where it is set automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.setSizeFromLayout();

		} catch (Exception e) {
			Log.error("MediaPlayerThread::run failed : " + e.getMessage()
					+ ", id=" + uniqueID, e);
			e.printStackTrace();
			((ScalaRunIC) me).mediaPlayerThreadPool.remove(uniqueID);
			((ScalaRunIC) me).sendmsg(
					((ScalaRunIC) me).uiThreadHandler,
					"jsCodeToRunAfterVideoErrorWithID",
					uniqueID);
		}
	}

	/**
	 * Runs from surfaceCreated and from the restart branch of onError. Any exception, including a
	 * failed file-descriptor fallback, ends in releaseAllAndAllowPlaylistToContinue with removal
	 * from the pool, which posts the error message for this id.
	 */
	private void initMediaPlayer() {
		Log.debug("initMediaPlayer, id=" + uniqueID);
		mediaPlayerInitSucceed = false;
		try {
			if (runICConfig.isANRCheckEnabled() && anr == null) {
				anr = new AnrWatchdog(ScalaConstants.DEFAULT_ANR_CHECK_LIMIT, "MediaPlayerThread", true);
				anr.start();
			}
			if (!runICConfig.isREUSE_MEDIAPLAYER()) {
				mMediaPlayer = new MediaPlayer();
			} else {
				// A reused player is reset so it can accept a new data source.
				mMediaPlayer.reset();
			}

			mMediaPlayer.setDisplay(surfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// try the path twice, then fall back to a file descriptor
			boolean normalPrepareSucceed = true;
			// i runs 1 then 0, so the path is tried at most twice before the file-descriptor
			// fallback.
			for (int i = 1; i >= 0; i--) {
				try {
					mMediaPlayer.setDataSource(videoUri);
					mMediaPlayer.prepare();
					normalPrepareSucceed = true;
					break;
				} catch (Exception e) {
					normalPrepareSucceed = false;
					Log.error("Failed to prepare MediaPlayer for video "
							+ videoUri + " : " + e + ", id=" + uniqueID);
					// A failed player only takes a new data source once reset.
					mMediaPlayer.reset();
					// Display and stream type are applied again after the reset so the next
					// attempt starts from the same setup.
					mMediaPlayer.setDisplay(surfaceHolder);
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			}
			if (!normalPrepareSucceed) {
				// MediaPlayer lets the caller close the descriptor once setDataSource returns, so
				// closing the stream after prepare is allowed.
				try (FileInputStream fis = new FileInputStream(new File(videoUri))) {
					mMediaPlayer.setDataSource(fis.getFD());
					mMediaPlayer.prepare();
				}
			}

			Log.debug("Duration:" + "  ===>" + mMediaPlayer.getDuration()
					+ ", id=" + uniqueID);
			// Listeners are attached after the synchronous prepare and before start, and all of
			// them point at this object.
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
			// For this manufacturer-extras value only, start is followed by a 100 ms pause and a
			// redraw request on the surface view; if the pause is interrupted, the interrupt flag
			// is restored.
			if (installConfig.getMANUFACTURER_EXTRAS().equalsIgnoreCase(
					"ws_m4302c")) {
				try {
					Thread.sleep(100); // wait 0.1 second
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				mSurfaceView.postInvalidate();
			}
			// Both flags are set only once every step above has succeeded.
			mediaPlayerInitSucceed = true;
			isPlaying = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Failed to prepare MediaPlayer for video " + videoUri
					+ " : " + e + ", id=" + uniqueID);
			mediaPlayerInitSucceed = false;
			releaseAllAndAllowPlaylistToContinue(true, false, false, true);
		}
	}

	/**
	 * Returns the position in milliseconds, or -1 when there is no player, playback is not flagged
	 * as running, or the player throws; the hang thread also calls this.
	 */
	public int getVideoPosition() {

		int currentPosition = -1;
		try {
			if (mMediaPlayer != null && isPlaying) {
				currentPosition = mMediaPlayer.getCurrentPosition();
			}
		} catch (Exception e) {
			Log.error("Failed to getVideoPosition: " + e + ", id=" + uniqueID);
		}

		return currentPosition;
	}

	/**
	 * Same -1 rules as getVideoPosition, applied to the length in milliseconds.
	 */
	public int getVideoDuration() {
		int duration = -1;
		try {
			if (mMediaPlayer != null && isPlaying) {
				duration = mMediaPlayer.getDuration();
			}
		} catch (Exception e) {
			Log.error("Failed to getVideoDuration: " + e + ", id=" + uniqueID);
		}

		return duration;
	}

	/**
	 * Synchronized so the hang thread, a JavaScript thread and player callbacks cannot tear the
	 * player down at the same time. The two ranFrom flags choose how view and pool changes happen:
	 * from either of those threads they are posted to removeFromVideoThreadHandler, otherwise they
	 * are done directly. The watchdog and hang thread are stopped first.
	 */
	synchronized public void releaseMediaPlayer(boolean detachVideoView,
			boolean ranFromJsThread, boolean ranFromCheckVideoHangThread,
			boolean removeFromPool) {
		Log.debug("releaseMediaPlayer, id=" + uniqueID);
		if (anr != null) {
			try {
				anr.interrupt();
			} catch (Exception e) {
				Log.warn(
						"Failed to interrupt MediaPlayerThread::AnrWatchdog Thread",
						e);
			}
		}
		anr = null;
		try {
			if (checkVideoHangThread != null) {
				// When this runs on the hang thread itself, the interrupt marks that thread, so
				// its next sleep throws and its loop ends.
				checkVideoHangThread.interrupt();
				checkVideoHangThread = null;
			}
		} catch (SecurityException e) {
			Log.error("SecurityException while interrupting checkVideoHangThread on video "
					+ videoUri + " : " + e + ", id=" + uniqueID);
		} catch (Exception e) {
			Log.error("Exception while interrupting checkVideoHangThread on video "
					+ videoUri + " : " + e + ", id=" + uniqueID);
		}
		try {
			if (mSurfaceView != null) {
				if (ranFromJsThread) {
					((ScalaRunIC) me)
							.sendmsg(
									((ScalaRunIC) me).removeFromVideoThreadHandler,
									"removeSurfaceFromJsThread",
									uniqueID);
				}
				if (ranFromCheckVideoHangThread) {
					((ScalaRunIC) me)
							.sendmsg(
									((ScalaRunIC) me).removeFromVideoThreadHandler,
									"removeSurfaceFromCheckVideoHandThread",
									uniqueID);
				}
				// Direct path: the view is hidden and removed only if the player had started; in
				// reuse mode the callback is unhooked so the kept view stops calling this object.
				if (!ranFromJsThread && !ranFromCheckVideoHangThread) {
					mSurfaceView.setVisibility(SurfaceView.GONE);
					if (mediaPlayerInitSucceed) {
						topLayoutContainer.removeView(mSurfaceView);
					}
					if (runICConfig.isREUSE_MEDIAPLAYER()
							&& surfaceHolder != null) {
						surfaceHolder.removeCallback(this);
					}
				}
			}
		} catch (Exception e) {
			Log.error("Failed to remove MediaPlayer SurfaceView for video "
					+ videoUri + " : " + e + ", id=" + uniqueID);
		}
		// A failed stop() is logged and does not block the rest of the release.
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				Log.error(
						"Failed to stop MediaPlayer for video " + videoUri
								+ " : " + e.getMessage() + ", id=" + uniqueID,
						e);
			}

			try {
				// In reuse mode the player is stopped but kept for the next owner; otherwise it is
				// reset, released and dropped.
				if (!runICConfig.isREUSE_MEDIAPLAYER()) {
					mMediaPlayer.reset();
					mMediaPlayer.release();
				}
			} catch (Exception e) {
				Log.error(
						"Failed to release MediaPlayer for video " + videoUri
								+ " : " + e.getMessage() + ", id=" + uniqueID,
						e);
			}
			if (!runICConfig.isREUSE_MEDIAPLAYER()) {
				mMediaPlayer = null;
			}
		}
		// Cleared on every path, so position and duration read -1 afterwards.
		isPlaying = false;
		// Pool removal follows the same thread rule as the view removal above.
		if (removeFromPool) {
			if (!ranFromJsThread && !ranFromCheckVideoHangThread) {
				try {
					((ScalaRunIC) me).mediaPlayerThreadPool.remove(uniqueID);
				} catch (Exception e) {
					Log.error("Fail to remove MediaPlayer entry with key="
							+ uniqueID);
				}
			} else {
				((ScalaRunIC) me)
						.sendmsg(
								((ScalaRunIC) me).removeFromVideoThreadHandler,
								"removeFromPool",
								uniqueID);
			}
		}
		surfaceHolder.removeCallback(this);
	}

	/**
	 * Releases the player, then posts the error message to the UI thread handler for this id so
	 * whatever waits on the id can carry on.
	 */
	public void releaseAllAndAllowPlaylistToContinue(boolean detachVideoView,
			boolean ranFromJsThread, boolean ranFromCheckVideoHangThread,
			boolean removeFromPool) {
		Log.debug("releaseAllAndAllowPlaylistToContinue(), id=" + uniqueID);
		releaseMediaPlayer(detachVideoView, ranFromJsThread,
				ranFromCheckVideoHangThread, removeFromPool);
		if (ranFromJsThread || ranFromCheckVideoHangThread) {
			((ScalaRunIC) me).sendmsg(
					((ScalaRunIC) me).uiThreadHandler,
					"jsCodeToRunAfterVideoErrorWithID",
					uniqueID);
		} else {
			((ScalaRunIC) me).sendmsg(
					((ScalaRunIC) me).uiThreadHandler,
					"jsCodeToRunAfterVideoErrorWithID",
					uniqueID);
		}
	}

	/**
	 * Returning true marks the error as handled, which keeps MediaPlayer from also calling
	 * onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.error("MediaPlayer onError--->" + "   what:" + what + "    extra:"
				+ extra + ", id=" + uniqueID);
		// For these extra codes the player is stopped, released unless it is reused, and rebuilt
		// through initMediaPlayer on the existing surface. The hang thread is interrupted first
		// and cleared afterwards, so the next onPrepared makes a fresh one. Any other code ends
		// playback and posts the error message.
		if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED
				|| extra == Integer.MIN_VALUE
				|| extra == -33554484) {
			// we release the mediaplayer; we will recreate it
			Log.error("MediaPlayer error: trying to restart the video, id="
					+ uniqueID);
			try {
				checkVideoHangThread.interrupt();
			} catch (SecurityException se) {
				Log.error("MediaPlayer error: SecurityException while interrupting checkVideoHangThread on video "
						+ videoUri + " : " + se + ", id=" + uniqueID);
			} catch (Exception e) {
				Log.error("MediaPlayer error: Exception while interrupting checkVideoHangThread on video "
						+ videoUri + " : " + e + ", id=" + uniqueID);
			}
			if (mMediaPlayer != null) {
				try {
					mMediaPlayer.stop();
					if (!runICConfig.isREUSE_MEDIAPLAYER()) {
						mMediaPlayer.reset();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				} catch (Exception e) {
					Log.error("MediaPlayer error: Failed to release MediaPlayer for video "
							+ videoUri + ", id=" + uniqueID);
				}
			}
			// we recreate the mediaplayer
			initMediaPlayer();
			checkVideoHangThread = null;
		} else {
			// other errors, just finish the mediaplayer
			releaseMediaPlayer(true, false, false, true);
			((ScalaRunIC) me)
					.sendmsg(
							((ScalaRunIC) me).uiThreadHandler,
							"jsCodeToRunAfterVideoErrorWithID",
							uniqueID);
		}

		return true;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.debug("---> onInfo what:" + what + ", extra:" + extra + ", id="
				+ uniqueID);
		return false;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Releases with pool removal on the calling thread, then posts the completion message for this
	 * id.
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.debug("onCompletion, id=" + uniqueID + ". dt="
				+ (System.currentTimeMillis() - startTime) + "ms");
		releaseMediaPlayer(true, false, false, true);
		((ScalaRunIC) me).sendmsg(
				((ScalaRunIC) me).uiThreadHandler,
				"jsCodeToRunAfterVideoCompletionWithID",
				uniqueID);
	}

	/**
	 * Starts the hang check once the player reports it is prepared, creating the thread only if
	 * none exists.
	 */
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.debug("onPrepared, id=" + uniqueID);
		if (checkVideoHangThread == null) {
			checkVideoHangThread = new CheckVideoHang();
		}
		checkVideoHangThread.start();
		Log.debug("Start CheckVideoHang Thread for video " + videoUri
				+ ", id=" + uniqueID);
	}

	/**
	 * The surface is ready for drawing at this point, so the player is built and started here.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.debug("surfaceCreated, id=" + uniqueID);
		initMediaPlayer();
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.debug("surfaceChanged size = " + width + "x" + height + ", id=" + uniqueID);
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.debug("surfaceDestroyed, id=" + uniqueID);
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.debug("onVideoSizeChanged--->" + "   width:" + width
				+ "    height:" + height + ", id=" + uniqueID);
	}

	// Releases the player when the playback position stops advancing
	private class CheckVideoHang extends Thread {

		/**
		 * Highest position seen so far, in milliseconds; because it starts at 0, the first
		 * positive reading always counts as progress.
		 */
		private int lastVideoPosition;

		CheckVideoHang() {
			lastVideoPosition = 0;
		}

		/**
		 * Compares the position with the last one every 5 seconds. Example: readings of 5000,
		 * 10000 and 10000 release the player on the third poll. Readings of 0 or -1 (not started,
		 * or released) are skipped, and an interrupt during sleep ends the loop.
		 */
		public void run() {
			while (true) {
				int currentPosition = getVideoPosition();
				if (currentPosition > 0) {
					if (lastVideoPosition < currentPosition) {
						lastVideoPosition = currentPosition;
					} else {
						Log.error("Video "
								+ videoUri
								+ " seems hang at position "
								+ currentPosition
								+ ". Release the MediaPlayer.id="
								+ uniqueID);
						// The hang-thread flag makes the release post view and pool changes to the
						// handler instead of touching the layout from this thread.
						releaseAllAndAllowPlaylistToContinue(true, false, true,
								true);
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					Log.debug("Terminated CheckVideoHang Thread for video "
							+ videoUri + ", id=" + uniqueID);
					return;
				}
			}
		}
	}

}
