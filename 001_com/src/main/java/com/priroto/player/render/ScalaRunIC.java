/*
 * Runs a full-screen WebView that loads a local HTML player page and supplies native video,
 * download, screen, device and maintenance operations to it. onCreate builds the layout and
 * configures the WebView, then registers a JavaScriptInterface under the name ScalaJS. The
 * CheckJSReady thread then prepares the player files and messages jSReadyHandler, which loads the
 * page. Work done on other threads reports back through uiThreadHandler, which calls into the page
 * through WebviewUtils and always passes the mActivityInPause flag. Videos are tracked in
 * mediaPlayerThreadPool by unique ID and downloads in downloadFileMap by URL. onStop tears both
 * down, and onPause calls onStop itself, so leaving the foreground always ends the activity.
 */
package com.priroto.player.render;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.priroto.player.ScriptApplication;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.db.Apk;
import com.priroto.player.db.ApkDao;
import com.priroto.player.jni.CryptoJNI;
import com.priroto.player.support.AnrWatchdog;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity both hosts the WebView and implements the video, screen, cache, device and
 * maintenance calls. The instance fields below belong to one run, from onCreate to onStop, while
 * the wake lock and its handler are static and shared by every instance.
 */
public class ScalaRunIC extends Activity implements VideoAware, ScreenAware, CacheAware, DeviceAware, MaintenanceAware {

	private static final Logger Log = LoggerFactory.getLogger(ScalaRunIC.class);

	/**
	 * Set to the current instance in onCreate and never cleared here. DownloadFile casts it back
	 * to ScalaRunIC to post its callbacks, and playVideo hands it to each MediaPlayerThread.
	 */
	public static Activity me = null;

	/**
	 * Both are process-wide singletons. They are read throughout for orientation, fullscreen,
	 * cache size, media player reuse, the media server restart interval and the location of the
	 * player page.
	 */
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

	private WebView mWebView;

	private RelativeLayout topLayoutContainer;

	private String cachedFilePath;

	/**
	 * Created lazily by downloadFile, with the exact URL string as key. A finished task removes
	 * only its own entry, and onStop cancels every task and sets the map back to null, so the next
	 * download creates a fresh map.
	 */
	private ConcurrentMap<String, AsyncTask<String, Integer, String>> downloadFileMap = null;

	/**
	 * Both stay null unless REUSE_MEDIAPLAYER is set. In that case onCreate creates one player and
	 * one view, and every MediaPlayerThread receives these same two objects.
	 */
	private MediaPlayer mMediaPlayer = null;
	private SurfaceView mSurfaceView = null;

	/**
	 * Created once by launchJsPlayer. Its isRunning flag is set inside run and never cleared, so
	 * later launchJsPlayer calls do not start it again.
	 */
	private CheckJSReady checkJSReadyThread = null;

	/**
	 * Created in onCreate only when ANR checking is enabled and no watchdog exists yet. onStop
	 * interrupts it and drops the reference, so the next onCreate starts a fresh one.
	 */
	private AnrWatchdog anr = null;

	/**
	 * Starts true so the first onResume passes its guard. onResume clears it, while onPause and
	 * onStop set it. Every JavaScript callback receives its current value, and volatile makes
	 * updates visible to the download and media server threads that read it.
	 */
	private volatile boolean mActivityInPause = true;

	public boolean getmActivityInPause() {
		return mActivityInPause;
	}

	/**
	 * Built while the activity is constructed on the main thread, so posted runnables run there.
	 * playVideo posts each MediaPlayerThread here, which means their run methods execute on the UI
	 * thread, not on threads of their own.
	 */
	final Handler videoHandler = new Handler();
	// where all MediaPlayers threads are pooled.
	// The String refers to the uniqueID
	public ConcurrentMap<String, MediaPlayerThread> mediaPlayerThreadPool = null;

	/**
	 * The order of steps matters. fullscreen calls requestWindowFeature, which is only accepted
	 * before setContentView. The WebView must exist before screenAwake and hwAccelerated touch it.
	 * launchJsPlayer comes last, so the page loads into a view that already has its settings and
	 * its ScalaJS interface.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle icicle) {

		Log.debug("ScalaRuniC::onCreate");

		super.onCreate(icicle);

		me = this;

		if (runICConfig.isANRCheckEnabled() && anr == null) {
			anr = new AnrWatchdog(ScalaConstants.DEFAULT_ANR_CHECK_LIMIT, "ScalaRunIC", true);
			anr.start();
		}

		// Each onCreate expects to start with an empty pool. An existing map is kept and only
		// logged.
		if (mediaPlayerThreadPool == null)
			mediaPlayerThreadPool = new ConcurrentHashMap<String, MediaPlayerThread>();
		else
			Log.error("Leak: mediaPlayerThreadPool is not null");

		// Downloaded files go under INSTALL_CONTENT_PATH/<package name>/Content/, with a trailing
		// slash. resolveCachedFile and deleteAllCachedFiles both start from this path.
		cachedFilePath = installConfig.getINSTALL_CONTENT_PATH() + "/" + this.getPackageName() + "/Content/";
		Utils.createDirectory(cachedFilePath);

		// The check uses contains rather than equals. Any value holding "landscape" forces
		// landscape, and landscape wins if both words appear. Any other value leaves rotation to
		// the sensor.
		if (runICConfig.getORIENTATION().contains("landscape")) {
			Log.info("Force orientation to be landscape mode");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (runICConfig.getORIENTATION().contains("portrait")) {
			Log.info("Force orientation to be portrait mode");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else
			Log.info("Orientation determined by sensor");

		fullscreen();

		topLayoutContainer = new RelativeLayout(this);
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		topLayoutContainer.setLayoutParams(topLayoutParams);
		setContentView(topLayoutContainer);

		/* Initialize mWebView */
		mWebView = new WebView(this);

		RelativeLayout.LayoutParams webviewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(webviewLayoutParams);
		topLayoutContainer.addView(mWebView);

		setPowerManager();

		screenAwake();

		hwAccelerated();

		dismissLockScreen();

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setScrollContainer(false);
		mWebView.setBackgroundColor(Color.BLACK);

		// Whenever the system UI turns visible again, which clears the fullscreen bit, the bars
		// are hidden again 2000 ms later on the thread that created this Handler.
		mWebView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mWebView != null) {
								hideStatusBar();
							}
						}
					}, 2000);
				}
			}
		});

		WebSettings webSettings = mWebView.getSettings();

		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);

		
		// File URLs may reach other origins from script on API 16 and later. Media may start
		// without a user gesture on API 17 and later, so the page can begin video playback by
		// itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			webSettings.setAllowUniversalAccessFromFileURLs(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		setZoomOptions(webSettings);

		enableHTML5LocalStorageandWebDB(webSettings);

		ZoomDensity zoomDensity = webSettings.getDefaultZoom();
		Log.debug("Webview ZoomDensity=" + zoomDensity);

		float scale = mWebView.getScale();
		Log.debug("Webview ScaleFactor=" + scale);

		// The chrome client, the view client and the ScalaJS interface are all attached before
		// launchJsPlayer runs, so the first page load already sees them.
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.setWebViewClient(new CustomWebViewClient());

		// add JavaScriptInterface
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "ScalaJS");

		webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

		webSettings.setDomStorageEnabled(true);

		// CACHE_SIZE is in megabytes: a value of 50 gives 1024*1024*50 = 52,428,800 bytes. The
		// product is an int, so the setting holds for values up to 2047.
		int cacheSize = runICConfig.getCACHE_SIZE();
		webSettings.setAppCacheMaxSize( 1024 * 1024 * cacheSize);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);

		// With reuse on, a single MediaPlayer and SurfaceView serve every video. With it off, both
		// fields stay null and each MediaPlayerThread receives nulls.
		if (runICConfig.isREUSE_MEDIAPLAYER()) {
			mMediaPlayer = new MediaPlayer();
			mSurfaceView = new SurfaceView(me);
		}

		disableConnectionReuseIfNecessary();

		launchJsPlayer();
	}

	/**
	 * Holds the key code of the previous key-down event, or -1 before the first one.
	 * dispatchKeyEvent compares it with the current key to spot the Ctrl+D and Ctrl+C chords.
	 */
	private int lastKeyCode = -1;

	/**
	 * A chord is two consecutive key-down events in either order, Ctrl then D or D then Ctrl, with
	 * the left or right Ctrl key. For example, pressing CTRL_LEFT stores it in lastKeyCode, and a
	 * following D matches. Any other key pressed in between breaks the chord. Unless the process
	 * was killed, the event then goes on to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyaction = event.getAction();
		if (keyaction == KeyEvent.ACTION_DOWN) {
			int keycode = event.getKeyCode();
			if ((keycode == KeyEvent.KEYCODE_D && (lastKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || lastKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT))
					|| (lastKeyCode == KeyEvent.KEYCODE_D && (keycode == KeyEvent.KEYCODE_CTRL_LEFT || keycode == KeyEvent.KEYCODE_CTRL_RIGHT))) {

				// The DAO is opened here on each chord. A failure to open it, or to kill the
				// stored process id, is only logged, so finishing the activity and going home
				// still happen.
				ApkDao apkDao = null;
				try {
					apkDao = ApkDao.getApkDaoSingleton();
					apkDao.init(this);
					apkDao.open();
				} catch (Exception e1) {
					Log.warn("Failed to init apkDao", e1);
				}

				try {
					Apk apk = apkDao.getApkEntry();
					Log.debug("former python pid = " + apk.getPypid());
					Process.killProcess(apk.getPypid());
					Log.info("Killed python pid = " + apk.getPypid());
				} catch (Exception e1) {
					Log.warn("Failed to kill python process with pid", e1);
				}

				// The activity finishes with RESULT_OK, and then the launcher's home activity
				// starts in a new task, so the home screen is what stays visible.
				setResult(RESULT_OK);
				finish();
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
			}

			if ((keycode == KeyEvent.KEYCODE_C && (lastKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || lastKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT))
					|| (lastKeyCode == KeyEvent.KEYCODE_C && (keycode == KeyEvent.KEYCODE_CTRL_LEFT || keycode == KeyEvent.KEYCODE_CTRL_RIGHT))) {
				// Ctrl+C goes further than Ctrl+D. It deletes net5.ini from the player data path,
				// kills the stored process id and then kills this app's own process, so nothing
				// after the last killProcess runs.
				Log.info("Removing net5.ini, killing python process and player process");

				File f = new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/net5.ini");
				f.delete();

				ApkDao apkDao = null;
				try {
					apkDao = ApkDao.getApkDaoSingleton();
					apkDao.init(this);
					apkDao.open();
				} catch (Exception e1) {
					Log.warn("Failed to init apkDao", e1);
				}

				try {
					Apk apk = apkDao.getApkEntry();
					Log.debug("former python pid = " + apk.getPypid());
					Process.killProcess(apk.getPypid());
					Log.info("Killed python pid = " + apk.getPypid());
				} catch (Exception e1) {
					Log.warn("Failed to kill python process with pid", e1);
				}

				Process.killProcess(Process.myPid());

			}
			// Updated on every key-down, including the keys of a chord, so a chord needs its two
			// keys as back-to-back presses. Key-up events never change it.
			lastKeyCode = keycode;
		}
		return super.dispatchKeyEvent(event);
	}

	@SuppressWarnings("deprecation")
	private void dismissLockScreen() {

		// With AUTO_UNLOCK, the window dismisses the keyguard, turns the screen on, shows over the
		// lock screen and keeps the screen on. Otherwise the window flags stay unchanged.
		if (runICConfig.isAUTO_UNLOCK()) {
			Log.debug("AUTO_UNLOCK is true, bypassing the screen lock");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Log.debug("AUTO_UNLOCK is false, won't bypass the screen lock");
		}
	}

	/**
	 * The page learns the new orientation through uiThreadHandler, as "0" for landscape and "1"
	 * for portrait. Other orientation values send nothing. Every player is then released and the
	 * pool is replaced by an empty map, so the page must start its videos again. launchJsPlayer
	 * starts CheckJSReady only while its isRunning flag is still false.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.debug("RunIC::onConfigurationChanged: " + newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			sendmsg(uiThreadHandler, "jsCodeToRunOnOrientationChanged", "0");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			sendmsg(uiThreadHandler, "jsCodeToRunOnOrientationChanged", "1");
		}

		if (mediaPlayerThreadPool != null)
			for (MediaPlayerThread mp : mediaPlayerThreadPool.values()) {
				mp.releaseMediaPlayer(true, false, false, false);
			}

		mediaPlayerThreadPool = new ConcurrentHashMap<String, MediaPlayerThread>();

		launchJsPlayer();
	}

	/*****************************************************************
	 * start HANDLERS
	 *************************************************************** ******/

	final Handler uiThreadHandler = new Handler() {

		// Dispatches on the first bundle key that matches. sendmsg always puts exactly one key, so
		// each message triggers one page callback, with a video ID, a URL or an orientation as the
		// value. The handler is built during construction, so it runs on the main thread, where
		// WebView calls must be made.
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			if (bundle.containsKey("jsCodeToRunAfterVideoErrorWithID")) {
				String vUniqueID = bundle.getString("jsCodeToRunAfterVideoErrorWithID");
				jsCodeToRunAfterVideoErrorWithID_uiThread(vUniqueID);
			} else if (bundle.containsKey("jsCodeToRunAfterVideoCompletionWithID")) {
				String vUniqueID = bundle.getString("jsCodeToRunAfterVideoCompletionWithID");
				jsCodeToRunAfterVideoCompletionWithID_uiThread(vUniqueID);
			} else if (bundle.containsKey("jsCodeToRunOnOrientationChanged")) {
				String orientation = bundle.getString("jsCodeToRunOnOrientationChanged");
				jsCodeToRunOnOrientationChanged_uiThread(orientation);
			} else if (bundle.containsKey("jsCodeToRunAfterStopVideoErrorWithID")) {
				String vUniqueID = bundle.getString("jsCodeToRunAfterStopVideoErrorWithID");
				jsCodeToRunAfterStopVideoErrorWithID_uiThread(vUniqueID);
			} else if (bundle.containsKey("jsCodeToRunAfterFileDownloadError")) {
				String url = bundle.getString("jsCodeToRunAfterFileDownloadError");
				jsCodeToRunAfterFileDownloadError_uiThread(url);
			} else if (bundle.containsKey("jsCodeToRunAfterFileDownloadCompletion")) {
				String url = bundle.getString("jsCodeToRunAfterFileDownloadCompletion");
				jsCodeToRunAfterFileDownloadCompletion_uiThread(url);
			} else if (bundle.containsKey("jsWsVideoKludge")) {
				String value = bundle.getString("jsWsVideoKludge");
				jsWsVideoKludge_uiThread(value);
			}
		}
	};

	/**
	 * Each _uiThread helper runs from uiThreadHandler. It hands the WebView, its argument and the
	 * current pause flag to the matching WebviewUtils call.
	 */
	private void jsWsVideoKludge_uiThread(String value) {
		WebviewUtils.jsWsVideoKludge(mWebView, mActivityInPause);
	}

	private void jsCodeToRunAfterVideoErrorWithID_uiThread(String vUniqueID) {
		WebviewUtils.jsCodeToRunAfterVideoErrorWithID(mWebView, vUniqueID, mActivityInPause);
	}

	/**
	 * The string comes from onConfigurationChanged as "0" or "1" and is parsed back to an int
	 * here.
	 */
	private void jsCodeToRunOnOrientationChanged_uiThread(String orientation) {
		WebviewUtils.jsCodeToRunOnOrientationChanged(mWebView, Integer.parseInt(orientation), mActivityInPause);
	}

	private void jsCodeToRunAfterStopVideoErrorWithID_uiThread(String vUniqueID) {
		// The stop-error and download-error callbacks carry fixed message texts, alongside the
		// video ID or the URL.
		WebviewUtils.jsCodeToRunAfterStopVideoErrorWithID(mWebView, "Video stop error", vUniqueID, mActivityInPause);
	}

	private void jsCodeToRunAfterFileDownloadError_uiThread(String url) {
		WebviewUtils.jsCodeToRunAfterFileDownloadError(mWebView, url, "Download file error", mActivityInPause);
	}

	private void jsCodeToRunAfterFileDownloadCompletion_uiThread(String url) {
		WebviewUtils.jsCodeToRunAfterFileDownloadCompletion(mWebView, url, mActivityInPause);
	}

	private void jsCodeToRunAfterVideoCompletionWithID_uiThread(String vUniqueID) {
		WebviewUtils.jsCodeToRunAfterVideoCompletionWithID(mWebView, vUniqueID, mActivityInPause);
	}

	/**
	 * Unlike uiThreadHandler, these keys are checked one by one without else, so a single bundle
	 * may both remove a surface and drop a pool entry. Only removeSurfaceFromJsThread reports the
	 * result to the page. removeSurfaceFromCheckVideoHandThread removes the surface without any
	 * page callback.
	 */
	final Handler removeFromVideoThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			if (bundle.containsKey("removeSurfaceFromJsThread")) {
				removeVideoSurfaceView(bundle.getString("removeSurfaceFromJsThread"), true);
			}
			if (bundle.containsKey("removeSurfaceFromCheckVideoHandThread")) {
				removeVideoSurfaceView(bundle.getString("removeSurfaceFromCheckVideoHandThread"), false);
			}
			if (bundle.containsKey("removeFromPool")) {
				removeFromPool(bundle.getString("removeFromPool"));
			}
		}

	};

	/**
	 * Once the last entry is gone, isPlayingVideo turns false, which lets a pending media server
	 * restart go ahead. A pool that onStop set to null is skipped.
	 */
	private void removeFromPool(String uniqueID) {
		try {
			if (mediaPlayerThreadPool != null)
				mediaPlayerThreadPool.remove(uniqueID);
		} catch (Exception e) {
			Log.error("Fail to remove MediaPlayer entry with key=" + uniqueID);
		}
	}

	@SuppressWarnings("deprecation")
	private void removeVideoSurfaceView(String uniqueID, boolean sendJsCallbacks) {
		try {

			Log.debug("Trying to remove SurfaceView associated with MediaPlayer videoID = " + uniqueID);

			if (uniqueID == null) {
				Log.error("Failed to remove MediaPlayer SurfaceView : uniqueID is null");
				if (sendJsCallbacks)
					WebviewUtils.jsCodeToRunAfterStopVideoErrorWithID(mWebView, "Failed to remove MediaPlayer SurfaceView : uniqueID is null", null,
							mActivityInPause);
			} else {

				SurfaceView surfaceView = null;
				SurfaceHolder surfaceHolder = null;

				if (mediaPlayerThreadPool != null) {
					if (mediaPlayerThreadPool.containsKey(uniqueID)) {
						surfaceView = mediaPlayerThreadPool.get(uniqueID).getSurfaceView();
						surfaceHolder = mediaPlayerThreadPool.get(uniqueID).getSurfaceHolder();
					} else
						Log.debug("mediaPlayerThreadPool do not contain " + uniqueID + " ID");
				} else
					Log.debug("mediaPlayerThreadPool is null");

				if (surfaceView != null) {

					try {
						surfaceView.setVisibility(View.GONE);
						topLayoutContainer.removeView(surfaceView);

						// Under reuse the shared holder outlives this player, so the player thread
						// is removed as its callback before another player gets the same surface.
						if (runICConfig.isREUSE_MEDIAPLAYER())
							if (surfaceHolder != null)
								surfaceHolder.removeCallback(mediaPlayerThreadPool.get(uniqueID));

						if (sendJsCallbacks)
							WebviewUtils.jsCodeToRunAfterStopVideoCompletionWithID(mWebView, uniqueID, mActivityInPause);

					} catch (Exception e) {
						Log.error("Failed to remove MediaPlayer SurfaceView : " + e);
						if (sendJsCallbacks)
							WebviewUtils.jsCodeToRunAfterStopVideoErrorWithID(mWebView, e.getMessage(), uniqueID, mActivityInPause);
					}
				} else {
					String msg = "Failed to remove MediaPlayer SurfaceView : mSurfaceView is null. uniqueID=" + uniqueID;
					Log.error(msg);
					if (sendJsCallbacks) {
						WebviewUtils.jsCodeToRunAfterStopVideoErrorWithID(mWebView, msg, uniqueID, mActivityInPause);
					}
				}
			}
		} catch (Exception ee) {
			String msg = "Failed to remove MediaPlayer SurfaceView : uniqueID=" + uniqueID;
			Log.error(msg, ee);
			if (sendJsCallbacks) {
				WebviewUtils.jsCodeToRunAfterStopVideoErrorWithID(mWebView, msg, uniqueID, mActivityInPause);
			}
		}
	}

	/**
	 * Finishes this instance first, then starts a new one from the same intent it was launched
	 * with.
	 */
	public void restart() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	private void disableConnectionReuseIfNecessary() {
		// Disable HTTP keep-alive before Froyo.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideStatusBar() {
		// The flags depend on the API level. API 11–13 only dims the bars with low profile. API
		// 14–15 hides navigation. API 16–18 adds stable and fullscreen layout and hides the status
		// bar too. API 19 and later adds IMMERSIVE on top of that. Below API 11 nothing is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			mWebView.setSystemUiVisibility(uiOptions);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
			}
			mWebView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * The bars are hidden again on every start. For the manufacturer tag checked here, a new media
	 * server checker thread is started as well. onStop interrupts that thread, so each start/stop
	 * pair owns exactly one of them.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onStart() {
		super.onStart();

		hideStatusBar();

		Log.info("Manufacturer is " + installConfig.getMANUFACTURER());
		if (installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_IADEA_TAG)) {
			killMediaServerThread = new CheckIfKillMediaServerNeeded();
			killMediaServerThread.start();
		}

		Log.info("Reuse MediaPlayer = " + runICConfig.isREUSE_MEDIAPLAYER());
	}

	/**
	 * Starts at construction time, so the first periodic restart comes one full interval after the
	 * activity is created.
	 */
	private volatile long lastKillMediaServer = System.currentTimeMillis();

	/**
	 * Set when the interval passes while a video is in the pool. The checker thread, and any later
	 * playVideo call, then restart the media server as soon as the pool is empty.
	 */
	private volatile boolean killMediaServerRequested = false;

	private CheckIfKillMediaServerNeeded killMediaServerThread;

	/**
	 * Polls every 5000 ms until it is interrupted. For example, with
	 * KILL_MEDIASERVER_EVERY_X_MINUTES = 30 the limit is 30*60*1000 = 1,800,000 ms. Once that much
	 * time has passed since lastKillMediaServer, the thread restarts the media server at once if
	 * no video is in the pool; otherwise it sets killMediaServerRequested and retries on each
	 * later poll.
	 */
	private class CheckIfKillMediaServerNeeded extends Thread {
		@Override
		public void run() {
			Log.debug("CheckIfKillMediaServerNeeded Thread started");
			while (true) {
				if (killMediaServerRequested) {
					if (!isPlayingVideo())
						killMediaServer();
				} else {
					if (System.currentTimeMillis() - lastKillMediaServer > (runICConfig.getKILL_MEDIASERVER_EVERY_X_MINUTES() * 60 * 1000)) {

						if (!isPlayingVideo())
							killMediaServer();
						else {
							killMediaServerRequested = true;
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return; // onStop ends it; onStart starts a new one
				}
			}
		}
	}

	/**
	 * Checks playback again, because playVideo calls this without checking first. A successful
	 * pass clears the request and resets the clock, so the next interval counts from this restart.
	 */
	private void killMediaServer() {
		if (!isPlayingVideo()) {
			killMediaServerRequested = false;
			doKillMediaServer();
			lastKillMediaServer = System.currentTimeMillis();
		}
	}

	/**
	 * android.os.SystemProperties is hidden from the SDK, so it is reached by reflection. Setting
	 * ctl.restart to "media" asks init to restart the service named media. Any failure is only
	 * logged, and playback carries on.
	 */
	private void doKillMediaServer() {

		try {
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

			Method set = SystemProperties.getMethod("set", String.class, String.class);

			set.invoke(SystemProperties, "ctl.restart", "media");
			Log.info("Mediaserver process killed.");

		} catch (Exception e1) {
			e1.printStackTrace();
			Log.warn("Failed to kill mediaserver process");
		}
	}

	/**
	 * The thread is created only once and started only while isRunning is false. Calls after the
	 * first start do nothing.
	 */
	private void launchJsPlayer() {
		if (checkJSReadyThread == null) {
			checkJSReadyThread = new CheckJSReady();
		}

		if (!checkJSReadyThread.isRunning) {
			checkJSReadyThread.start();
			Log.debug("Start CheckJSReady Thread");
		}
	}

	/*****************************************************************
	 * start Send MSG Block
	 *************************************************************** ******/
	public void sendmsg(Handler handler, String key, String value) {

		// Wraps one key/value pair in a Bundle and posts it. Each handler picks its action by
		// which key is present, so the key selects the action and the value is its argument. The
		// message runs on the handler's own thread, whatever thread calls this.
		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/*****************************************************************
	 * end Send MSG Block
	 *************************************************************** ******/

	/*****************************************************************
	 * start RunIC Function Block
	 *************************************************************** ******/
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fullscreen() {

		// Only acts when RUNIC_FULLSCREEN is set. For the extras tag checked here, a broadcast
		// asks for the bar to be hidden; otherwise, in rooted mode, a su thread hides it. The
		// second manufacturer tag gets its own broadcast in addition, independent of the first
		// choice.
		if (runICConfig.getRUNIC_FULLSCREEN()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (installConfig.getMANUFACTURER_EXTRAS().equalsIgnoreCase(ScalaConstants.MANUFACTURER_EXTRAS_WS_TAG)) {
				Log.info("Sent Broadcast Intent com.senkatel.hidebar");
				getApplicationContext().sendBroadcast(new Intent("com.senkatel.hidebar"));
			} else if (runICConfig.isROOTED_DEVICE_MODE()) {
				HideStatusBarWithSUThread hideStatusBarWithSUThread = new HideStatusBarWithSUThread();
				hideStatusBarWithSUThread.start();
			}

			if (installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_OUTFORM4_TAG)) {
				getApplicationContext().sendBroadcast(new Intent("com.outform.hidebar"));
			}
		}
	}

	@SuppressLint("InlinedApi")
	private void setPowerManager() {
		// A partial wake lock keeps the CPU running but not the screen. It is created here but not
		// acquired. Being static, it is replaced by each new instance, and wakelockHandler and
		// onResume are the code that releases it.
		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScalaPlayer");
	}

	private void screenAwake() {

		// Keeps the display on for as long as the WebView is visible, without needing a wake lock.
		mWebView.setKeepScreenOn(true);
	}

	// Check if Webview is HW Accelerated
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void checkAccelerated() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Log.info("Webview is HW accelerated = " + mWebView.isHardwareAccelerated());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hwAccelerated() {
		// With the option on, the window gets the hardware-acceleration flag. With it off, the
		// WebView draws into a software layer on API 11 and later, and below that nothing changes.
		if (runICConfig.isRUNIC_HW_ACCELERATED()) {
			Log.debug("Set FLAG_HARDWARE_ACCELERATED");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Log.debug("Set LAYER_TYPE_SOFTWARE");
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setZoomOptions(WebSettings webSettings) {
		webSettings.setSupportZoom(false);
	}

	/**
	 * Try to enable HTML5 localStorage and WebDB
	 * 
	 * @param webSettings
	 *            Current webSettings
	 */
	private void enableHTML5LocalStorageandWebDB(WebSettings webSettings) {
		// Calls are made by reflection, so a method missing on the running API level gives a
		// logged NoSuchMethodException instead of stopping the activity. The database path is the
		// parent of the files directory plus "/databases/".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				Log.debug("Enabling HTML5 LocalStorage and WebDB");

				Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", Boolean.TYPE);
				m1.invoke(webSettings, Boolean.TRUE);

				Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", Boolean.TYPE);
				m2.invoke(webSettings, Boolean.TRUE);

				Method m3 = WebSettings.class.getMethod("setDatabasePath", String.class);
				m3.invoke(webSettings, getFilesDir().getParent() + "/databases/");

				Log.debug("Enabled HTML5 LocalStorage and WebDB");

			} catch (NoSuchMethodException e) {
				Log.error("Enabling HTML5 LocalStorage and WebDB, NoSuchMethodException", e);
			} catch (InvocationTargetException e) {
				Log.error("Enabling HTML5 LocalStorage and WebDB, InvocationTargetException", e);
			} catch (IllegalAccessException e) {
				Log.error("Enabling HTML5 LocalStorage and WebDB, IllegalAccessException", e);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (killMediaServerThread != null)
			killMediaServerThread.interrupt();

		Log.debug("Webview onStop");

		Utils.forceDisableWatchdog();

		try {

			if (anr != null)
				try {
					anr.interrupt();
				} catch (Exception e1) {
					Log.warn("Failed to interrupt ScalaRunIC::AnrWatchdog Thread", e1);
				}

			anr = null;

			mActivityInPause = true;

			// The view is detached from the layout before it is destroyed, so the container never
			// holds a destroyed WebView.
			topLayoutContainer.removeView(mWebView);

			mWebView.removeAllViews();
			mWebView.destroy();

			if (mediaPlayerThreadPool != null) {
				for (MediaPlayerThread m : mediaPlayerThreadPool.values())
					m.releaseMediaPlayer(true, false, false, false);
			}

			// With the pool null, isPlayingVideo reports false and the position and duration
			// getters return -1.
			mediaPlayerThreadPool = null;

			if (downloadFileMap != null) {
				for (AsyncTask<String, Integer, String> task : downloadFileMap.values()) {
					task.cancel(true);
				}
				downloadFileMap = null;
			}

			if (checkJSReadyThread != null) {
				try {
					checkJSReadyThread.interrupt();
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
			Log.error("", e);
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * RELEASE_WAKELOCK is the message code handled by wakelockHandler. The timeout is 5*60*1000 =
	 * 300,000 ms.
	 */
	final static private int RELEASE_WAKELOCK = 108;
	final private static int WAKELOCK_TIMEOUT = 5 * 60 * 1000;
	private static WakeLock mWakeLock;

	/**
	 * Releases the static wake lock only if it is still held, so a release that onResume already
	 * did leaves nothing to do here.
	 */
	private static Handler wakelockHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELEASE_WAKELOCK:
				if (mWakeLock.isHeld())
					mWakeLock.release();
				break;
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		Log.debug("Webview onPause");

		Utils.forceDisableWatchdog();

		if (mActivityInPause) {
			Log.error("RunICActivity is already paused.");
			return;
		}

		mActivityInPause = true;

		if (!pauseWebView()) {
			mWakeLock.acquire();
			wakelockHandler.sendMessageDelayed(wakelockHandler.obtainMessage(RELEASE_WAKELOCK), WAKELOCK_TIMEOUT);
		}

		onStop();
	}

	private boolean pauseWebView() {
		if (mActivityInPause) {
			if (mWebView != null) {
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean resumeWebView() {
		if (!mActivityInPause) {
			if (mWebView != null) {
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.debug("Webview onResume");

		Utils.noForceDisableWatchdog();

		if (!mActivityInPause) {
			Log.error("ScalaRunIC activity is already resumed.");
			return;
		}

		mActivityInPause = false;

		resumeWebView();

		if (mWakeLock.isHeld()) {
			wakelockHandler.removeMessages(RELEASE_WAKELOCK);
			mWakeLock.release();
		}
	}

	/************************************************************
	 * start JS INTERFACE Functions
	 ***********************************************************/

	public String getLocalMacAddress() {
		// Returns the Wi-Fi MAC address with the colons stripped, so "12:34:56:78:9a:bc" becomes
		// "123456789abc". The result is an empty string when no address is available.
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mMac = info.getMacAddress();
		String result = "";

		if (mMac != null) {
			result = mMac.replaceAll(":", "");
		} else {
			Log.error("Enable to get MAC address");
		}

		return result;
	}

	/**
	 * At most one player exists per ID. A duplicate ID sends a video-error callback instead of
	 * starting a second player. A pending media server restart is tried first, and it only happens
	 * if the pool is empty at that moment.
	 */
	@Override
	public void playVideo(String videoUri, final String uniqueID) {

		if (killMediaServerRequested)
			killMediaServer();

		if (!mediaPlayerThreadPool.containsKey(uniqueID)) {
			MediaPlayerThread mediaPlayerThread = new MediaPlayerThread(mMediaPlayer, mSurfaceView, me, videoUri, mWebView, topLayoutContainer, uniqueID);
			mediaPlayerThreadPool.put(uniqueID, mediaPlayerThread);
			videoHandler.post(mediaPlayerThread);
		} else {
			String msg = "Cannot play video with id=" + uniqueID + " : video is already playing";
			Log.error(msg);
			sendmsg(uiThreadHandler, "jsCodeToRunAfterVideoErrorWithID", uniqueID);

		}
	}

	/**
	 * 
	 * @param videoUri
	 *            : the location of the video on the filesystem
	 * @param uniqueID
	 *            : a unique ID to identify the video ( need to identify stop or
	 *            jsCodeToRunAfterVideoCompleted, use the one provided by
	 *            ScalaPlayer)
	 * @param overlayVideoLeftMargin
	 *            overlay video Left (in pixels)
	 * @param overlayVideoTopMargin
	 *            overlay video top (in pixels)
	 * @param overlayVideoWidth
	 *            overlay video width (in pixels)
	 * @param overlayVideoHeight
	 *            overlay video height (in pixels)
	 * @param channelWidth
	 *            width of the current channel (in pixels)
	 * @param channelHeight
	 *            height of the current channel (in pixels)
	 */
	@Override
	public void playVideo(String videoUri, final String uniqueID, int overlayVideoLeftMargin, int overlayVideoTopMargin, int overlayVideoWidth,
			int overlayVideoHeight, int channelWidth, int channelHeight) {

		// Same flow as the two-argument form. The overlay rectangle and the channel size, all in
		// pixels, are passed through to MediaPlayerThread.
		if (killMediaServerRequested)
			killMediaServer();

		if (!mediaPlayerThreadPool.containsKey(uniqueID)) {
			MediaPlayerThread mediaPlayerThread = new MediaPlayerThread(mMediaPlayer, mSurfaceView, me, videoUri, mWebView, topLayoutContainer, uniqueID,
					overlayVideoLeftMargin, overlayVideoTopMargin, overlayVideoWidth, overlayVideoHeight, channelWidth, channelHeight);

			mediaPlayerThreadPool.put(uniqueID, mediaPlayerThread);
			videoHandler.post(mediaPlayerThread);
		} else {
			String msg = "Cannot play video with id=" + uniqueID + " : video is already playing";
			Log.error(msg);
			sendmsg(uiThreadHandler, "jsCodeToRunAfterVideoErrorWithID", uniqueID);
		}
	}

	/**
	 * Stop a currently playing video.
	 * 
	 * @param uniqueID
	 *            : the unique ID associated with the video to stop.
	 */
	@Override
	public void stopVideo(String uniqueID, boolean detachVideoView, boolean ranFromNonUiThread) {

		// Releases the player only when it exists and reports that it is playing. Every other
		// case, whether not playing, null entry, unknown ID or null pool, sends a stop-error
		// callback to the page with the ID.
		Log.debug("stopVideo triggered " + detachVideoView + " " + ranFromNonUiThread);

		MediaPlayerThread mp;
		if (mediaPlayerThreadPool != null) {
			if (mediaPlayerThreadPool.containsKey(uniqueID)) {
				mp = mediaPlayerThreadPool.get(uniqueID);
				if (mp != null) {
					if (mp.getmMediaPlayer() != null && mp.isPlaying()) {
						mediaPlayerThreadPool.get(uniqueID).releaseMediaPlayer(detachVideoView, true, false, true);
					} else {
						String msg = "Don't stop video with id=" + uniqueID + ". Video is not ready to be stopped";
						Log.warn(msg);
						sendmsg(uiThreadHandler, "jsCodeToRunAfterStopVideoErrorWithID", uniqueID);
					}
				} else {
					String msg = "Cannot stop video with id=" + uniqueID + ". MediaPlayer is null";
					Log.warn(msg);
					sendmsg(uiThreadHandler, "jsCodeToRunAfterStopVideoErrorWithID", uniqueID);
				}
			} else {
				String msg = "Failed to stop video with id=" + uniqueID + ". Video does not exists";
				Log.warn(msg);
				sendmsg(uiThreadHandler, "jsCodeToRunAfterStopVideoErrorWithID", uniqueID);
			}
		} else {
			String msg = "Failed to stop video with id=" + uniqueID + ". mediaPlayerThreadPool is null";
			Log.warn(msg);
			sendmsg(uiThreadHandler, "jsCodeToRunAfterStopVideoErrorWithID", uniqueID);
		}
	}

	@Override
	public int getVideoPosition(String uniqueID) {
		if (mediaPlayerThreadPool != null && mediaPlayerThreadPool.containsKey(uniqueID))
			return mediaPlayerThreadPool.get(uniqueID).getVideoPosition();

		return -1;
	}

	@Override
	public int getVideoDuration(String uniqueID) {
		if (mediaPlayerThreadPool != null && mediaPlayerThreadPool.containsKey(uniqueID))
			return mediaPlayerThreadPool.get(uniqueID).getVideoDuration();

		return -1;
	}

	@Override
	public boolean isPlayingVideo() {
		return (mediaPlayerThreadPool != null && !mediaPlayerThreadPool.isEmpty());
	}

	/**
	 * Multiplies the input by the display density and adds 0.5 before truncating, which rounds
	 * non-negative results to the nearest int. For example, 10 at density 1.5 gives 15.5 → 15, and
	 * 7 gives 11.0 → 11.
	 */
	@Override
	public int convertToDp(int input) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (input * scale + 0.5f);
	}

	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked", "unused" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public int getScreenWidth() {

		// Below API 14 the plain display width is used. From API 14 to 16 the hidden raw size is
		// read by reflection, and from API 17 getRealMetrics gives the full panel size including
		// system bars. The width is then matched to the current orientation. In landscape with raw
		// 1080x1920, width becomes 1920; in portrait with raw 1920x1080, it becomes 1080. If
		// either path fails, getSize is used instead.
		int width = 0;
		int height = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			Display displayOld = getWindowManager().getDefaultDisplay();
			width = displayOld.getWidth();

			// getRawWidth and getRawHeight are hidden below API 17, so they
			// are called by reflection
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = getWindowManager().getDefaultDisplay();
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");

				width = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);
				int o = this.getResources().getConfiguration().orientation;
				if (o == Configuration.ORIENTATION_PORTRAIT && (width > height))
					width = height;
				else if (o == Configuration.ORIENTATION_LANDSCAPE && (width < height))
					width = height;

			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Failed to getRawWidth", e);
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			}

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = getWindowManager().getDefaultDisplay();
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
				int o = this.getResources().getConfiguration().orientation;
				if (o == Configuration.ORIENTATION_PORTRAIT && (width > height))
					width = height;
				else if (o == Configuration.ORIENTATION_LANDSCAPE && (width < height))
					width = height;

			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Failed to getRealMetrics", e);
				Point size = new Point();
				display.getSize(size);
				width = size.x;
			}
		}

		return width;
	}

	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked", "unused" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public int getScreenHeight() {

		// Mirrors getScreenWidth for the height. In portrait with raw 1920x1080, height becomes
		// the larger value, 1920. In landscape with raw 1080x1920, it becomes the smaller value,
		// 1080.
		int width = 0;
		int height = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			Display displayOld = getWindowManager().getDefaultDisplay();
			height = displayOld.getHeight();

			// getRawWidth and getRawHeight are hidden below API 17, so they
			// are called by reflection
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = getWindowManager().getDefaultDisplay();
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");

				width = (Integer) mGetRawW.invoke(display);
				height = (Integer) mGetRawH.invoke(display);

				int o = this.getResources().getConfiguration().orientation;
				if (o == Configuration.ORIENTATION_PORTRAIT && (width > height))
					height = width;
				else if (o == Configuration.ORIENTATION_LANDSCAPE && (width < height))
					height = width;

			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Failed to getRawHeight", e);
				Point size = new Point();
				display.getSize(size);
				height = size.y;
			}

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = getWindowManager().getDefaultDisplay();
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				display.getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
				int o = this.getResources().getConfiguration().orientation;
				if (o == Configuration.ORIENTATION_PORTRAIT && (width > height))
					height = width;
				else if (o == Configuration.ORIENTATION_LANDSCAPE && (width < height))
					height = width;

			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Failed to getRealMetrics", e);
				Point size = new Point();
				display.getSize(size);
				height = size.y;
			}
		}

		return height;
	}

	@Override
	public void downloadFile(String url, String filename) {

		// The file name is checked against the cache folder first, and an invalid name sends a
		// download-error callback. Only one task per exact URL string runs at a time; a second
		// request for the same URL also sends the error callback.
		if (downloadFileMap == null)
			downloadFileMap = new ConcurrentHashMap<String, AsyncTask<String, Integer, String>>();

		File destFile = resolveCachedFile(filename);
		if (destFile == null) {
			Log.error("Cannot download " + url + " : invalid file name " + filename);
			((ScalaRunIC) me).sendmsg(uiThreadHandler, "jsCodeToRunAfterFileDownloadError", url);
			return;
		}

		if (!downloadFileMap.containsKey(url)) {
			// Put before execute, so a task that ends at once finds its entry to remove.
			DownloadFile task = new DownloadFile(mWebView);
			downloadFileMap.put(url, task);
			// The two parameters are the URL and the final path. The task writes to that path plus
			// ".tmp" and renames the file only after the body has been fully read.
			task.execute(url, destFile.getPath());
		} else {
			Log.error("Download of " + url + " already in progress");
			((ScalaRunIC) me).sendmsg(uiThreadHandler, "jsCodeToRunAfterFileDownloadError", url);
		}
	}

	/**
	 * A small HTTP/1.0 GET client over a blocking SocketChannel that streams the response body
	 * into a FileChannel. Both channels are fields so that onCancelled can close whatever is still
	 * open.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String> {

		private WebView webView = null;
		private String filePath = null;
		
		SocketChannel socketChannel = null;
		FileChannel destFileChannel = null;

		public DownloadFile(WebView webView) {
			this.webView = webView;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (destFileChannel != null) {
				try {
					destFileChannel.close();
				} catch (IOException e1) {
					// ignore
				}
			}

			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e1) {
					// ignore
				}
			}

			try {
				if (filePath != null)
					Utils.deleteDir(new File(filePath));
			} catch (Exception e) {
				Log.error("Failed to delete " + filePath + " : " + e);
			}

		}

		@Override
		protected String doInBackground(String... url) {

			// 32 * 1024 = 32,768 bytes per read, in a direct buffer reused for the whole download.
			int HTTP_BUFFER_SIZE = 32 * 1024;


			URI downloadUrl = null;
			int responseCode = -1;

			try {

				downloadUrl = new URI(url[0]);

				String scheme = downloadUrl.getScheme();
				if (scheme == null) {
					throw new IllegalArgumentException("Scheme is null");
				}
				// The request goes over plain TCP, so only http is fetched.
				if (!scheme.equalsIgnoreCase("http")) {
					throw new IllegalArgumentException("Unsupported scheme " + scheme);
				}

				String hostname = downloadUrl.getHost();
				int port = downloadUrl.getPort();
				if (port == -1) {
					port = 80;
				}

				String path = downloadUrl.getRawPath();
				if (path == null || path.length() == 0) {
					path = "/";
				}

				String query = downloadUrl.getRawQuery();
				if (query == null) {
					query = "";
				} else {
					query = '?' + query;
				}

				InetSocketAddress addr = new InetSocketAddress(hostname, port);

				socketChannel = SocketChannel.open();
				socketChannel.configureBlocking(true);
				socketChannel.connect(addr);

				filePath = url[1] + ".tmp";

				File destFile = new File(filePath);
				if (!destFile.exists())
					destFile.createNewFile();
				destFileChannel = new FileOutputStream(destFile).getChannel();

				// HTTP/1.0, so that the server sends the body as it is, never in chunks.
				String request = "GET " + path + query + " HTTP/1.0\r\n" + "Host: " + hostname + "\r\n" + "Connection: close\r\n" + "User-Agent: "
						+ "ScalaPlayer" + "\r\n" + "\r\n";
				CharBuffer requestChars = CharBuffer.wrap(request);
				// The raw path and query are already percent-encoded, and ISO-8859-1 writes each
				// character as one byte.
				Charset charset = Charset.forName("ISO-8859-1");
				ByteBuffer requestBytes = charset.encode(requestChars);
				socketChannel.write(requestBytes);

				ByteBuffer bufferNio = ByteBuffer.allocateDirect(HTTP_BUFFER_SIZE);
				boolean skippedHeaders = false;
				// total counts every byte read, headers included. Progress is logged at most once
				// every 30,000 ms.
				long total = 0, lastLog = System.currentTimeMillis();
				while (true) {
					int count = socketChannel.read(bufferNio);
					if (count == -1)
						break;
					bufferNio.flip();

					total += count;
					if (System.currentTimeMillis() - lastLog > 30000) {
						Log.debug("Downloaded " + total + " bytes of " + downloadUrl);
						lastLog = System.currentTimeMillis();
					}

					// Until the headers are done, the status code is parsed once from the first
					// read, and then bytes are consumed up to the CR LF CR LF that ends the header
					// block. The || chain of get calls stops at the first byte that does not
					// match, so the scan moves forward until four matching bytes come in a row.
					// Whatever remains in the buffer after that is body and falls through to the
					// write loop.
					if (!skippedHeaders) {
						if (responseCode == -1) {
							// Bytes 9–11 of the status line hold the three status digits.
							// "HTTP/1.0 206 ..." gives 2*100+0*10+6 = 206 and is accepted, while
							// "404" gives 404 and throws. Only 200–299 passes.
							responseCode = (bufferNio.get(9) - '0') * 100 + (bufferNio.get(10) - '0') * 10 + (bufferNio.get(11) - '0');
							if (responseCode < 200 || responseCode >= 300)
								throw new Exception("HTTP Error=" + responseCode);

							Log.debug("Downloading status of " + downloadUrl + " : HTTP=" + responseCode);

						}

						// skip everything up to the blank line ending the headers
						try {
							while (bufferNio.get() != 13 || bufferNio.get() != 10 || bufferNio.get() != 13 || bufferNio.get() != 10);
							skippedHeaders = true;
						} catch (BufferUnderflowException eof) {
							// When the buffer runs out mid-scan, the position steps back three
							// bytes and compact keeps them. A terminator split across two reads is
							// therefore still found, because the next read appends after those
							// bytes.
							bufferNio.position(bufferNio.position() - 3);
							bufferNio.compact();
							continue;
						}
					}

					// A single write may take only part of the buffer, so it repeats until the
					// buffer is drained, and then clear readies the buffer for the next read.
					while (bufferNio.hasRemaining()) {
						destFileChannel.write(bufferNio);
					}
					bufferNio.clear();
				}

				// The rename is reached only when the server closes the connection (read returns
				// -1) after a 2xx reply. A failed rename is only logged, and the completion
				// callback is still sent.
				boolean b = destFile.renameTo(new File(url[1]));
				if (!b)
					Log.error("Failed to rename " + destFile + " to " + url[1]);
				else
					Log.debug("Succeed to rename " + destFile + " to " + url[1]);

			} catch (MalformedURLException e) {

				Log.error("Failed to download " + downloadUrl + " the url is malformed");
				((ScalaRunIC) me).sendmsg(uiThreadHandler, "jsCodeToRunAfterFileDownloadError", url[0]);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Failed to download " + downloadUrl + " : " + e);
				((ScalaRunIC) me).sendmsg(uiThreadHandler, "jsCodeToRunAfterFileDownloadError", url[0]);
				return null;
			} finally {

				if (destFileChannel != null) {
					try {
						destFileChannel.close();
					} catch (IOException e1) {
						// ignore
					}
				}

				if (socketChannel != null) {
					try {
						socketChannel.close();
					} catch (IOException e1) {
						// ignore
					}
				}

				// The two-argument remove drops the entry only while it still maps to this task.
				// The key matches because URI.toString returns the string the URI was parsed from.
				// If onStop has already set the map to null, the exception is caught and logged.
				try {
					boolean b = downloadFileMap.remove(downloadUrl.toString(), this);
					if (!b)
						Log.error("Failed to remove map object " + downloadUrl);
				} catch (Exception e) {
					Log.error("Failed to remove map object " + downloadUrl);
				}
			}

			Log.debug(downloadUrl + " downloaded");

			((ScalaRunIC) me).sendmsg(uiThreadHandler, "jsCodeToRunAfterFileDownloadCompletion", url[0]);

			return null;
		}
	}

	@Override
	public boolean cachedFileExists(String filename) {

		File f = resolveCachedFile(filename);
		return f != null && f.exists();
	}

	/**
	 * Both paths are made canonical before comparing. "clips/a.mp4" resolves to base/clips/a.mp4
	 * and is accepted. "../x" lands outside the base and yields null. "." resolves to the base
	 * itself and is also rejected, because the check requires a separator after the base path. The
	 * separator also stops a sibling folder such as ContentOld from passing the prefix test.
	 */
	private File resolveCachedFile(String filename) {
		if (filename == null)
			return null;
		try {
			File base = new File(cachedFilePath).getCanonicalFile();
			File f = new File(base, filename).getCanonicalFile();
			if (f.getPath().startsWith(base.getPath() + File.separator))
				return f;
		} catch (IOException e) {
			Log.error("Failed to resolve cached file " + filename + " : " + e);
		}
		return null;
	}


	@Override
	public void interruptDownloadFile(String url, String filename) {
		if (downloadFileMap != null) {
			for (Map.Entry<String, AsyncTask<String, Integer, String>> entry : downloadFileMap.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(url)) {
					entry.getValue().cancel(true);
					break;
				}
			}
		}

	}

	@Override
	public void deleteCachedFile(String filename) {
		// Only names that resolve inside the cache folder are deleted. Anything else is logged and
		// left alone.
		File f = resolveCachedFile(filename);
		if (f == null) {
			Log.error("Cannot delete cached file : invalid file name " + filename);
			return;
		}
		f.delete();
	}

	@Override
	public void deleteAllCachedFiles() {
		File folder = new File(cachedFilePath);
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null)
			return;
		for (int i = 0; i < listOfFiles.length; i++) {
			Utils.deleteDir(listOfFiles[i]);
		}
	}

	/**********************************************************/
	/**
	 * device
	 *************************************************************/

	@Override
	public String getModel() {
		return Build.MODEL;
	}

	@Override
	public String getProduct() {
		return Build.PRODUCT;
	}

	@Override
	public String getDevice() {
		return Build.DEVICE;
	}

	@Override
	public String getOemManufacturer() {
		// getOemManufacturer reports the Build value, while getManufacturer and
		// getManufacturerExtras report the install configuration. The two sources may differ.
		return Build.MANUFACTURER;
	}

	@Override
	public String getManufacturer() {
		return installConfig.getMANUFACTURER();
	}

	@Override
	public String getManufacturerExtras() {
		return installConfig.getMANUFACTURER_EXTRAS();
	}

	@Override
	public boolean isHtml5VideoTagCapable() {
		// True only for the two manufacturer tags tested here, and only when
		// FORCE_LEGACY_VIDEO_MODE is off. Every other device gets false.
		if ((installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_IADEA2_TAG) || installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_PANASONIC_TAG))
				&& !runICConfig.isFORCE_LEGACY_VIDEO_MODE()) {
			return true;
		} else
			return false;

	}

	/**********************************************************/
	/**
	 * maintenance
	 *************************************************************/
	@Override
	public void doReboot(String schedule) {
		// Starts the reboot service through an intent limited to this package, with the schedule
		// string passed through unchanged. The application context is used, so the request does
		// not depend on this activity.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.priroto.player.maintenance.RebootService");
		serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);

		Bundle bundle = new Bundle();
		bundle.putString("schedule", schedule);
		serviceIntent.putExtras(bundle);

		ScriptApplication.getAppContext().startService(serviceIntent);
	}

	/**
	 * All four setTime overloads send the same service intent. A long time is turned into a string
	 * with String.valueOf, so 12345 becomes "12345". The forms without a timezone send an empty
	 * timezone extra.
	 */
	public void setTime(String time) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.priroto.player.maintenance.DateTimeService");
		serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);

		Bundle bundle = new Bundle();
		bundle.putString("time", time);
		bundle.putString("timezone", ""); // by default no timezone is set
		serviceIntent.putExtras(bundle);

		ScriptApplication.getAppContext().startService(serviceIntent);
	}

	public void setTime(long time) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.priroto.player.maintenance.DateTimeService");
		serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);

		Bundle bundle = new Bundle();
		bundle.putString("time", String.valueOf(time));
		bundle.putString("timezone", ""); // by default no timezone is set
		serviceIntent.putExtras(bundle);

		ScriptApplication.getAppContext().startService(serviceIntent);
	}

	public void setTime(String time, String timezone) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.priroto.player.maintenance.DateTimeService");
		serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);

		Bundle bundle = new Bundle();
		bundle.putString("time", time);
		bundle.putString("timezone", timezone);
		serviceIntent.putExtras(bundle);

		ScriptApplication.getAppContext().startService(serviceIntent);
	}

	public void setTime(long time, String timezone) {
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("com.priroto.player.maintenance.DateTimeService");
		serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);

		Bundle bundle = new Bundle();
		bundle.putString("time", String.valueOf(time));
		bundle.putString("timezone", timezone);
		serviceIntent.putExtras(bundle);

		ScriptApplication.getAppContext().startService(serviceIntent);
	}

	/**
	 * Runs one shell command as root through Shell.SU, on its own thread as started by fullscreen.
	 * Any failure is logged at debug level and otherwise ignored.
	 */
	private class HideStatusBarWithSUThread extends Thread {

		@Override
		public void run() {

			String cmd1 = "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/vendor/lib:/system/lib service call activity 42 s16 com.android.systemui";

			Log.info("Trying to kill the status bar with su...");

			try {
				Shell.SU.run(cmd1);
			} catch (Exception e) {
				Log.debug("Kill status bar (SU cmd1)", e);
			}
		}
	}

	/**
	 * Prepares the player folder and then triggers the page load. Every file whose name starts
	 * with "enc_" is decrypted next to itself, without the prefix, so "enc_player.js" becomes
	 * "player.js". The data path is then set to mode 0777 recursively, and jSReadyHandler is
	 * messaged.
	 */
	class CheckJSReady extends Thread {

		public boolean isRunning = false;

		@Override
		public void run() {

			isRunning = true;

			String playerHtml;

			if (runICConfig.getUSE_JS_PLAYER_FROM_SDCARD()) {
				playerHtml = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.RUNIC_RELATIVE_PATH;
			} else {
				playerHtml = getFilesDir().getAbsolutePath() + ScalaConstants.RUNIC_RELATIVE_PATH;
			}

			File src = (new File(playerHtml)).getParentFile();
			String[] files = src.list();
			CryptoJNI crypto = new CryptoJNI();

			ArrayList<File> filesToRemove = new ArrayList<File>();

			// Each decrypted copy is remembered so it can be deleted after the page has had time
			// to load.
			for (String fileStr : files) {
				if (fileStr.startsWith("enc_")) {
					crypto.decryptfile(src.getAbsolutePath() + "/" + fileStr, src.getAbsolutePath() + "/" + fileStr.substring(4));
					filesToRemove.add(new File(src.getAbsolutePath() + "/" + fileStr.substring(4)));
				}
			}

			Utils.chmodRec(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()), 0777);

			// The load request is posted only after decryption has finished, so the page never
			// loads before its decrypted files exist.
			sendmsg(jSReadyHandler, "jSReady", "jSReady");

			try {
				// Waits 10,000 ms, then deletes the decrypted copies. An interrupt during the
				// wait, such as from onStop, skips the deletion.
				Thread.sleep(10000);

				for (File f : filesToRemove) {
					try {
						boolean b = f.delete();
						if (!b)
							Log.warn("Failed to remove " + f);
					} catch (Exception e) {
						Log.warn("Failed to remove " + f, e);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// checkJSReadyThread is this same thread, so this only sets its own interrupt flag
			// before run returns.
			if (checkJSReadyThread != null) {
				try {
					checkJSReadyThread.interrupt();
				} catch (Exception e) {
				}
			}

		}
	}

	final Handler jSReadyHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();

			if (bundle.containsKey("jSReady")) {

				String playerHtml;

				if (runICConfig.getUSE_JS_PLAYER_FROM_SDCARD()) {
					playerHtml = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.RUNIC_RELATIVE_PATH;
				} else {
					playerHtml = getFilesDir().getAbsolutePath() + ScalaConstants.RUNIC_RELATIVE_PATH;
				}

				if (runICConfig.isLOAD_HTML5TEST()) {
					playerHtml = runICConfig.getHTML5TEST_URL();
					Log.debug("Launch Webview: " + playerHtml);
					mWebView.loadUrl(playerHtml);
				} else {
					Log.debug("Launch Webview: " + playerHtml);
					mWebView.loadUrl("file://" + playerHtml);
				}
			}
		}
	};

	/**
	 * Handles only the "mayDisplay" key and forwards its value to the page together with the pause
	 * flag. getFacadeHandler lets other objects post to it.
	 */
	private final Handler facadeHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();

			if (bundle.containsKey("mayDisplay")) {
				WebviewUtils.jsCodeMayDisplay(mWebView, bundle.getString("mayDisplay"), mActivityInPause);
			}
		}
	};

	public Handler getFacadeHandler() {
		return facadeHandler;
	}

}
