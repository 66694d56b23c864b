/*
 * Hosts a full-screen WebView that loads a local configuration page, and runs a loopback HTTP
 * server that the page calls to read and save the player's net5.ini. onCreate starts the server,
 * builds and tunes the WebView, and only then loads the page from this app's files directory.
 * MyHTTPD.serve runs on the server's own threads. It fills the shared Net5ConfigSingleton from
 * net5.ini for get requests, and rewrites the file from posted JSON for save requests. After a
 * save it asks the watchdog to reload and may stop or launch the player. UI feedback from those
 * threads goes through nanoHttpdHandler and the static `me`, which onCreate sets. onPause and
 * onResume toggle mActivityInPause around a partial wake lock, and onStop stops the server,
 * destroys the WebView and finishes the activity.
 */
package com.priroto.player.configui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priroto.player.configui.config.InstallConfig;
import com.priroto.player.configui.config.ScalaConstants;
import com.priroto.player.configui.jni.CryptoJNI;
import com.priroto.player.configui.support.HttpCallback;
import com.priroto.player.configui.support.HttpPostString;
import com.priroto.player.configui.support.HttpWs;
import com.priroto.player.configui.support.NanoHTTPD;
import com.priroto.player.configui.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigicWebview extends Activity { 
	
	private static Logger Log = LoggerFactory.getLogger(ConfigicWebview.class); 
	
	
	/**
	 * Static handle to the current instance, set in onCreate; the static handlers use it as the
	 * Context for toasts and dialogs and to finish the activity, so it is null until the first
	 * onCreate.
	 */
	public static Activity me = null;
	private WebView mWebView;
	private RelativeLayout topLayoutContainer;
	/**
	 * Loopback REST server, created and started in onCreate and stopped in onStop; stays null if
	 * its constructor throws.
	 */
	private MyHTTPD server;
	
	/**
	 * Encrypts the login, password and custom key when saving and decrypts them when serving the
	 * stored config.
	 */
	private CryptoJNI cryptoObj;
	
	// mark if Runic is in process of launching up
	private boolean isLaunching = false; 
	
	
	/**
	 * Partial wake lock created by setPowerManager during onCreate; static, so every instance
	 * shares it and the static wakelockHandler can release it.
	 */
	private static PowerManager.WakeLock mWakeLock;    

	// volatile - cross thread communication marker for this variable
	private volatile boolean mActivityInPause = true;
			
	/**
	 * The Message.what code that wakelockHandler acts on; any other code is ignored.
	 */
	private static final int RELEASE_WAKELOCK = 108;
    /**
     * 5 * 60 * 1000 = 300000 ms, the delay before a queued RELEASE_WAKELOCK message fires.
     */
    private static final int WAKELOCK_TIMEOUT = 5 * 60 * 1000; // 300 second for releasing lock
    /**
     * Fallback location of the player's files; onCreate replaces it with a path derived from this
     * app's own data directory.
     */
    private static String playerFilesDir = "/data/data/com.priroto.player/files";
	
	/**
	 * Returns the fallback path until onCreate has run and derived the real one.
	 */
	public static String getPlayerFilesDir(){
		return playerFilesDir;
	}
	
	/**
	 * Dispatches UI feedback posted by sendmsg from the server threads; only the first key found
	 * is handled, checked in the order toast, alert, alert-quit, and each needs `me` to be
	 * non-null.
	 */
	private static Handler nanoHttpdHandler = new Handler(){
		@Override
    	public void handleMessage(Message msg) {
    		Bundle b = msg.getData();
    		
    		if(b.containsKey("toast")){			    			
    			Toast.makeText(ConfigicWebview.me, b.getString("toast"), Toast.LENGTH_LONG).show(); 
    		}
    		else if(b.containsKey("alert")){
    			showAlertDialog(b.getString("alert"), false);
    		}
    		else if(b.containsKey("alert-quit")){
    			showAlertDialog(b.getString("alert-quit"), true);
    		}
    	}
    }; 

	
	/**
	 * Builds a dialog that cannot be cancelled, so it closes only through Ok; with finishActivity
	 * true, pressing Ok also finishes `me`, which is how the "alert-quit" message ends the
	 * activity.
	 */
	private static void showAlertDialog(String msg, final boolean finishActivity) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(me);
    	
    	// set dialog message
    	alertDialogBuilder
    		.setMessage(msg)
    		.setCancelable(false)
    		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog,int id) {
    				if(finishActivity)
    					me.finish();
    			}
    		});
    	
    	// create alert dialog
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	    	
    	// show it
    	alertDialog.show();
	}
	
    /**
     * Releases the shared wake lock when the delayed RELEASE_WAKELOCK message arrives; the isHeld
     * check makes a message that arrives after the lock is gone do nothing.
     */
    private static Handler wakelockHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case RELEASE_WAKELOCK: 
    			if(mWakeLock.isHeld())
    				mWakeLock.release();
    			break;
    		default: 
    			break;
    		}
    	}
    };	
	
    /**
     * Supplies the player data path where net5.ini lives and the manufacturer value reported by
     * get_config.
     */
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void killPlayer(int processId){
    	try {
    		String msg = "caller=configui";
    		HttpPostString post = new HttpPostString(killPlayerCallback, msg, ScalaConstants.NETIC_REST_SHUTDOWN_PLAYER_URI);
    		
    		// From HONEYCOMB_MR2 on the task runs on the shared thread pool, so it does not queue
    		// behind other AsyncTasks on the default serial executor.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    			post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    		} else {
    			post.execute();
    		}
    	} catch (Exception ee){
    		ee.printStackTrace();
    		Log.error("Failed to stop ScalaPlayer", ee);
    	}
    	
    }
    
    // callback for killPlayer method
    HttpCallback killPlayerCallback = new HttpCallback(){

    	// A successful shutdown request is only logged; nothing here starts the player again
    	// afterwards.
    	@Override
    	public void onSuccess(String result) {
    		Log.debug("ScalaPlayer ScalaPlayer process terminated.");
    	}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onFailure(Exception ex) {
			// If the shutdown request fails, the player is launched directly instead.
			ConfigicWebview.this.launchScalaPlayer();
		}
    	
    };
    
	private int killPlayerRetries = 0;

	/**
	 * Starts the player through its package launcher intent. The intent is null when the package
	 * has no launch activity, and that case is turned into an exception so that it takes the same
	 * error path as a failed start.
	 */
	private void launchScalaPlayer(){
		PackageManager pm = this.getPackageManager();
		try{
			Intent i = pm.getLaunchIntentForPackage(ScalaConstants.PLAYER_PACKAGE_NAME);
			if(i == null)
				throw new Exception("intent is null");
			
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			this.startActivity(i);
		} catch (Exception e){
			e.printStackTrace();
			String msg = "Failed to launch ScalaPlayer" + e.getMessage();
			Log.error(msg, e);
			// This can run off the UI thread (from serve or an HTTP callback), so the toast is
			// posted with runOnUiThread.
			runOnUiThread(new Runnable() { public void run() { Toast.makeText(ConfigicWebview.this, msg, Toast.LENGTH_LONG).show(); } });
			// Allow user to read the toast
			pauseForSec(3);
		}
	}
	private boolean validTextEntry(String t){
		// The null check runs first, so Utils.isEmpty never receives null.
		return ((t != null) && (!Utils.isEmpty(t)));
	}
	
	private void pauseForSec(int sec){
		try {
			Thread.sleep(1000 * sec);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag that sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}
	// If player is running, return process id
	// Otherwise return -1
	private int getPlayerPid(){
		// Stays -1 when no process matches; if several match, the loop keeps the pid of the last
		// one listed.
		int pid = -1;
		ActivityManager am = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		for(int i = 0; i < processes.size(); i++){
			ActivityManager.RunningAppProcessInfo process = processes.get(i);
			// The process name is compared to the player package name without regard to case.
			if(process.processName.equalsIgnoreCase(ScalaConstants.PLAYER_PACKAGE_NAME)){
				pid = process.pid;
			}
		}
		return pid;
	}
	
	private String decryptString(String enc_str){
		// Only values wrapped as enc(...) are decrypted; for "enc(ABC)", substring(4, 7) passes
		// "ABC" to decrypt, while any other value, such as a plain-text login, is returned
		// unchanged.
		return (enc_str.startsWith("enc(") && enc_str.endsWith(")")) ? (cryptoObj.decrypt(enc_str.substring(4, enc_str.length()-1))) : enc_str;  
	}

	private String safeGet(JSONObject configic, String var){
		// Defaults to "" when the key is missing or cannot be read as a string, so optional fields
		// never abort a save the way getString would.
		String value = "";
		try{
			value = configic.getString(var);
		}catch(Exception ex){
		}
		
		return value;
	}

	private void finishTheActivity(){		
		finish();
	}

	// net5.ini holds one setting per line
	private static String singleLine(String v){
		// Removes CR and LF characters so that a value cannot start an extra key line in the ini
		// file; for example "a\r\nb" becomes "ab".
		return (v == null) ? null : v.replaceAll("[\\r\\n]", "");
	}
	
	/**
	 * Shared holder of the known net5.ini fields; getValues lists the field names that
	 * readNet5FileAndSetNet5Config fills and that save_config treats as edited by the form.
	 */
	Net5ConfigSingleton net5Config = Net5ConfigSingleton.getNet5ConfigSingleton();
	
	/**
	 * Returns true only when the file exists and loads without an exception. Fields missing from
	 * the file keep whatever value the singleton already held from an earlier read.
	 */
	private boolean readNet5FileAndSetNet5Config(String net5FileName){
		boolean ret = false;
		try{
			File f = new File(net5FileName);
			if(f.exists()){
				Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(f)) { pro.load(in); }
				for(String var : net5Config.getValues()){
					if(pro.getProperty(var) != null)
						try{
							String v = pro.getProperty(var);
							try{
								// Properties.load reads the stream as ISO-8859-1, while
								// save_config writes UTF-8. Re-encoding the value to ISO-8859-1
								// bytes and decoding them as UTF-8 recovers the text: "é" saved as
								// bytes C3 A9 loads as two characters, which map back to C3 A9 and
								// decode to "é".
								net5Config.setStringField(var, new String(v.getBytes("ISO-8859-1"),"UTF-8"));
							}
							catch(Exception ex){
								// If the byte conversion throws, the value is stored exactly as
								// Properties read it.
								net5Config.setStringField(var, v);
							}
						}catch(Exception ex){
							Log.error("Fail to set " + var + " value, error: " + ex);
						}
				}		
				ret = true;
			} else{
				Log.info("net5.ini does not exist on " + net5FileName);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.error("", e);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Volatile read of the pause flag, so callers on other threads see the latest lifecycle state.
	 */
	public boolean getmActivityInPause(){
		return mActivityInPause;
	}
	
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate(Bundle savedInstanceState) {
    	Log = LoggerFactory.getLogger(ConfigicWebview.class);
    	Log.debug("ConfigicWebview::onCreate");
        super.onCreate(savedInstanceState);        
        // Must be set before the server starts, because requests can post toasts and dialogs that
        // use `me`.
        me = this;
		
		try{
			// Derives the player's path from this app's own data directory: if getFilesDir() is
			// /data/data/<app>/files, going up two levels gives /data/data, and the player path is
			// appended to that.
			playerFilesDir = getFilesDir().getParentFile().getParent() + "/com.priroto.player/files";
		}catch(Exception e){
			playerFilesDir = "/data/data/com.priroto.player/files";
		}
		
        try {
        	server = new MyHTTPD();
		} catch (IOException e) {
			Log.error("Failed to create http server", e);
		}
        
        try {
			server.start();
		} catch (IOException e) {
			Log.error("Failed to start http server", e);
		}

        cryptoObj = new CryptoJNI();
        
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        fullscreen();
        
        topLayoutContainer = new RelativeLayout(this);
    	RelativeLayout.LayoutParams topL = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	topLayoutContainer.setLayoutParams(topL);
        setContentView(topLayoutContainer);

        mWebView = new WebView(this);
        RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(rparam);
        
        topLayoutContainer.addView(mWebView);      
        
        // Creates the wake lock early so that onPause and onResume always find it non-null.
        setPowerManager();
        
        screenAwake();
        
		// hardware rendering disabled
		
        hwAccelerated(false);
        dismissLockScreen();        
        
		// BEGIN - properties for webview content scaling / scrollbars - for scaling the web content to device dimension , in runtime (not screen width)
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setScrollContainer(false);
		// END - scaling the web content - properties
		
    	WebSettings webSettings = mWebView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);    	
    	webSettings.setSavePassword(false);
    	webSettings.setSaveFormData(false);
    	webSettings.setJavaScriptEnabled(true);
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // access local file 
    		webSettings.setAllowUniversalAccessFromFileURLs(true);
    	}
    	
    	// Webview scaling
    	setZoomOptions(webSettings);	
    	
    	// HTML5 local storage
    	enableHTML5LocalStorageandWebDB(webSettings);
    	
    	// The zoom density and scale are read only to be logged.
    	WebSettings.ZoomDensity zoomDensity = webSettings.getDefaultZoom();
		Log.debug("Webview ZoomDensity=" + zoomDensity);
		
		float sf = mWebView.getScale();
		Log.debug("Webview ScaleFactor=" + sf);
    	
    	// Do not use cached content
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // Local storage support
        webSettings.setDomStorageEnabled(true);
        
        String appCachePath = this.getApplicationContext().getCacheDir().getAbsolutePath(); 
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(false);
        
        forceShowKeyboard();
        
        // Disable HTTP keep-alive on old platforms
        disableConnectionReuseIfNecessary();
        
        // Called last, so the page loads only after every WebView setting above is in place.
        launchJs();
    }
    
    private void forceShowKeyboard(){
		// Making the WebView focusable in touch mode, together with requestFocus in launchJs, lets
		// the page's inputs bring up the soft keyboard.
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
    }
    
    private void launchJs(){

    	// local files are placed under the application's files directory
        String playerHtml = getFilesDir().getAbsolutePath()+ScalaConstants.CONFIGIC_PATH;
        Log.debug("Launch Webview: " + playerHtml);
        mWebView.loadUrl("file://" + playerHtml);
        mWebView.requestFocus();
        
    }

    private void dismissLockScreen(){
       	Log.debug("AUTO_UNLOCK is true, bypassing the screen lock");
    	// These flags dismiss the keyguard, show the window over the lock screen, turn the screen
    	// on and keep it on; the log line above is written every time, whatever any setting says.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.debug("RunIC::onConfigurationChanged: " + newConfig);
    }
    
	/**
	 * Only platforms before FROYO get keep-alive turned off, through the process-wide
	 * http.keepAlive system property.
	 */
	private void disableConnectionReuseIfNecessary() {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onStart() {
		super.onStart();
		
		// API 11–13 only dim the system bar to low profile; from API 14 the navigation bar is
		// hidden.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	public boolean isOnline() {
		// Returns true whenever the active network is connected, whatever its type; only Wi-Fi and
		// mobile connections are logged by name.
		boolean ret = true;
		
	    ConnectivityManager cm =
	        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
            if(netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.info("Connectivity = WIFI");
            } else if(netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
 	            Log.info("Connectivity = MOBILE");
            }
	    } else {
	        Log.warn("No WIFI or MOBILE connectivity");
	        ret = false;
	    }
	    
	    return ret;
	}
	
	
	/**
	 * The type string becomes the only bundle key ("toast", "alert" or "alert-quit"), which
	 * decides how nanoHttpdHandler shows the text; Handler.sendMessage can be called from any
	 * thread.
	 */
	public void sendmsg(Handler handler, String type, String msg){
		Message myMessage=handler.obtainMessage();
		Bundle myBundle=new Bundle();
		myBundle.putString(type, msg);
		myMessage.setData(myBundle);
		handler.sendMessage(myMessage);
	}
	
	private void fullscreen(){

	       // The title bar is removed and the window flagged fullscreen, so the page gets the
	       // whole display.
	       requestWindowFeature(Window.FEATURE_NO_TITLE);
	       
	       getWindow().setFlags(
	    		   WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		   WindowManager.LayoutParams.FLAG_FULLSCREEN
	    		   );
	}
	
	private void setPowerManager(){
    	PowerManager pManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running but not the screen; screenAwake and
        // dismissLockScreen keep the screen on.
        mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScalaPlayer");	
	}
	
	private void screenAwake(){
		 // Keeps the screen on only while the WebView is visible.
		 mWebView.setKeepScreenOn(true);
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void hwAccelerated(boolean enable){
		// Hardware rendering
        if(enable) {
	       getWindow().setFlags(
	    		   WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	    		   WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	       
	        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	;
        }
        else {
        	// Software rendering
        	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }    
	}
	
	private void setZoomOptions(WebSettings webSettings){
		// Turns off page zoom so the configuration page stays at its layout size.
		webSettings.setSupportZoom(false);		
	}
	
	
	/**
	 * The setters are looked up by reflection and invoked one after another in a single try, so a
	 * missing method is logged and the setters after it are skipped. The database path is the app
	 * data directory plus /databases/.
	 */
	private void enableHTML5LocalStorageandWebDB(WebSettings webSettings){
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR){
	        try {
	            Log.debug("Enabling HTML5 LocalStorage and WebDB");
	            
	            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
	            m1.invoke(webSettings, Boolean.TRUE);
	            
	            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
	            m2.invoke(webSettings, Boolean.TRUE);
	            
	            Method m3 = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
	            m3.invoke(webSettings, this.getFilesDir().getParent() + "/databases/");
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
		Log.debug("Webview::onStop");
		super.onStop();
        // Stops the server before the WebView is destroyed, so the page cannot issue new requests
        // to an activity that is going away.
        try {
			if (server !=null )
				server.stop();
		} catch (Exception e) {
			Log.warn("Failed to stop http server", e);
		}
        try {
        	mActivityInPause = true;
        	// The WebView is detached from its container before it is destroyed.
        	topLayoutContainer.removeView(mWebView);
    	    mWebView.removeAllViews();
    	    mWebView.destroy();
        } catch(Exception e) {
        	Log.error("", e);
        	e.printStackTrace();
        }
		// The activity always finishes when it stops, so the next launch goes through onCreate
		// again and starts a fresh server.
		finish();
	}
		
    @Override
	protected void onPause() {
		Log.debug("Webview::onPause");
        super.onPause();
        // mActivityInPause starts true, so a pause before the first onResume, or a second pause in
        // a row, is only logged.
        if(mActivityInPause) {
        	Log.error("RunICActivity is already paused.");        	
        } else {
            mActivityInPause = true;
            if(!pauseWebView()) {
    	        mWakeLock.acquire();
    	        wakelockHandler.sendMessageDelayed(
    	        		wakelockHandler.obtainMessage(
    	        				RELEASE_WAKELOCK), WAKELOCK_TIMEOUT);
            }
        }
	}
	
    private boolean pauseWebView() {
    	// Returns true when mActivityInPause is set and false otherwise.
    	boolean requireWakeLock = false;
    	if(mActivityInPause) {
	    		if(mWebView != null) {
	    		}
    	} else {
	    		requireWakeLock = true;
    	}
    	return !requireWakeLock; 
    }
    
    private boolean resumeWebView() {
    	// Returns true when mActivityInPause is clear and false otherwise; onResume ignores the
    	// result.
    	boolean requireWakeLock = false;
    	if(mActivityInPause) {
    		requireWakeLock = true;
    	} else {
    		if(mWebView != null) {
    		}
    	}
    	return !requireWakeLock; 
    }
    
	@Override
	protected void onResume() {
		Log.debug("onResume start");
		super.onResume();
		// A second resume without a pause in between is logged and otherwise ignored.
		if(!mActivityInPause) {
			Log.error("ConfigicWebview activity is already resumed.");
			return;
		}		
		mActivityInPause = false;
		resumeWebView();
	    // The pending release message is removed before the lock is released, so the handler does
	    // not try to release it again later.
	    if(mWakeLock.isHeld())
	    {
	    	wakelockHandler.removeMessages(RELEASE_WAKELOCK);
	        mWakeLock.release(); 
	    }
	}

	public String getLocalMacAddress(){
		String mac_address = null;
		 
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		// Colons are stripped from the Wi-Fi MAC, leaving only the hex digits; a null value
		// becomes "" after the error is logged.
		mac_address = wifiManager.getConnectionInfo().getMacAddress();
		if (mac_address != null) {
			mac_address = mac_address.replaceAll(":", "");
		} else {
			Log.error("Enable to get MAC address");
			mac_address = "";
		}
		
		return mac_address;
	}
	

    public int convertToDp(int in){        
        // Multiplies by the display density and rounds half up: with density 1.5, an input of 11
        // gives 16.5 + 0.5 = 17.
        float scale = this.getResources().getDisplayMetrics().density;
        return (int)(in * scale + 0.5f);
    }  
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public int getScreenWidth() {
        int width = 0;
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
        } else {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            		android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = getWindowManager().getDefaultDisplay();
                // Android docs doesn't mention these methods but they do exist
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    width = (Integer) mGetRawW.invoke(display);
                    int height = (Integer) mGetRawH.invoke(display);
                    int orientation = getResources().getConfiguration().orientation;
                    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    	if (width > height) {
                            width = height;
                    	}
                    } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    	if (width < height) {
                            width = height;
                    	}                    	
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                	Log.error("Failed to getRawWidth", e);
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = getWindowManager().getDefaultDisplay();
            	try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getRealMetrics(metrics);                                        
                    width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    int orientation = getResources().getConfiguration().orientation;
                    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    	if (width > height) {
                            width = height;
                    	}
                    } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    	if (width < height) {
                            width = height;
                    	}                    	
                    }
	        	} catch (Exception e) {
                	e.printStackTrace();
                	Log.error("Failed to getRealMetrics", e);
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
	        	}
            }
        }

        return width;
    }

     @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public int getScreenHeight() {
        int height = 0;
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = getWindowManager().getDefaultDisplay();
            height = display.getHeight();
        } else {
        	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
        			android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		Display display = getWindowManager().getDefaultDisplay();
                // Android docs doesn't mention these methods but they do exist
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    int width = (Integer) mGetRawW.invoke(display);
                    height = (Integer) mGetRawH.invoke(display);
                    int orientation = getResources().getConfiguration().orientation;
                    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    	if (width > height) {
                            height = width;
                    	}
                    } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    	if (width < height) {
                            height = width;
                    	}                    	
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                	Log.error("Failed to getRawHeight", e);
                    Point size = new Point();
                    display.getSize(size);
                    height = size.y;
                }
            } else if  (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Display display = getWindowManager().getDefaultDisplay();
            	try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getRealMetrics(metrics);                    
                    int width = metrics.widthPixels;
                    height = metrics.heightPixels;
                    int orientation = getResources().getConfiguration().orientation;
                    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                    	if (width > height) {
                            height = width;
                    	}
                    } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    	if (width < height) {
                            height = width;
                    	}                    	
                    }
				} catch (Exception e) {
                	e.printStackTrace();
                	Log.error("Failed to getRealMetrics", e);
                    Point size = new Point();
                    display.getSize(size);
                    height = size.y;
				}                
            }
        }

        return height;
    }

    public String getModel() {
    	return Build.MODEL;
    }

    public String getProduct() {
    	return Build.PRODUCT;
    }

    public String getDevice() {
    	return Build.DEVICE;
    }

    public String getManufacturer() {
    	return Build.MANUFACTURER;
    }

 
    /**
     * NanoHTTPD subclass that serves save_config, get_config and cancel to the page; it calls the
     * outer activity's methods and shared state directly.
     */
    private class MyHTTPD extends NanoHTTPD {
    	private final static int PORT = ScalaConstants.HTTP_SERVER_PORT;

    	/**
    	 * These are fields, not locals, so the restart and quit checks can read them in the
    	 * finally block. If parsing fails before they are reassigned, those checks see the values
    	 * from the previous save or the initial empty strings.
    	 */
    	private String cm_url ="";
    	private String password ="";
    	private String network_name = "";
    	private String player_name = "";
    	public static final String MIME_JSON = "application/json";
    	

        public MyHTTPD() throws IOException {
            // Binds only to the loopback address, so only processes on the device can reach the
            // server.
            super("127.0.0.1", PORT);
        }

        /**
         * Routes by case-insensitive URI match. save_config writes net5.ini, get_config returns
         * the stored settings as JSON, and cancel finishes the activity. Any other URI, and any
         * path that sets no reply, gets the default "success" text reply.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)

        @Override
        public NanoHTTPD.Response serve(String uri, NanoHTTPD.Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) {

        	Response reply = null; 
        	
			String username;
			String player_uuid;
			String runic_hw_accelerated;
			String reuse_mediaplayer;
			String runic_fullscreen;
			String ntp_check_enable;
			String apk_autostart;
			String auto_unlock;
			String force_video_fullscreen;
			String force_legacy_video_mode;
			String nightly_reboot;
			String nightly_reboot_time;
			String player_admin_panel;
			String player_stat;
			String player_watchdog;
			String orientation;
			String ntp_server_url;
			String ntp_check_interval;
			String content_limit_disk_space;
			String cache_size; 
			String max_cache_size; 
			String billing_log_queue_size; 
			String log_queue_size; 
			String encryption_key;
			// Set to null first because the finally block reads them even when parsing threw
			// before they were assigned.
			String restart = null; 
			String quit = null;
			String watchdog_network;
			String watchdog_network_time;
			String watchdog_network_reboot_times;
			String watchdog_network_action;
			
        	if(uri.equalsIgnoreCase(ScalaConstants.REST_SERVER_SAVE_CONFIG_URL)){
            	// Once a save has started launching the player, later save calls just return
            	// success and write nothing.
            	if(!isLaunching) {
	        		Log.debug("HTTP rest: /save_config");
	        		Writer writer = null;
	        		
        			// Collects keys already in net5.ini that are neither form fields nor the
        			// "[Scala]" header, compared without regard to case, so a line such as FOO=1
        			// that the form does not know survives the rewrite.
        			Map<String, String> customNet5Fields = new HashMap<String, String>();
        			try {        				
        				String net5FileName = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/net5.ini";
        				File f = new File(net5FileName);
        				if(f.exists()){
        					Properties pro = new Properties();
        					try (FileInputStream in = new FileInputStream(f)) { pro.load(in); }
        					for(String k : pro.stringPropertyNames()){
        						boolean inEditForm = false;
        						for(String var : net5Config.getValues()){
        							if(k.equalsIgnoreCase(var) || k.equalsIgnoreCase("[Scala]")){
        								inEditForm = true;
        								break;
        							}
        						}
        						if(!inEditForm){
        							Log.debug("Custom field found: " + k + "=" + pro.getProperty(k));
        							customNet5Fields.put(k, pro.getProperty(k));
        						}
        					}
        				}
					} catch (Exception e) {
						Log.error("Failed to extract custom net5.ini fields", e);
					}        			
	        		try{

	        			// The request's JSON body is read from this parameter. Every field read
	        			// with getString is required, and a missing one throws JSONException,
	        			// which produces a 500 reply before the file is opened.
	        			JSONObject jObj = new JSONObject(parms.get("NanoHttpd.QUERY_STRING")); 
	        			JSONObject dataJson = jObj.getJSONObject("config");
	        			
	        			cm_url = dataJson.getString("cm_url");
	    				username = dataJson.getString("username");
	    				password = dataJson.getString("password");
	    				network_name = dataJson.getString("network_name");
	    				player_name = dataJson.getString("player_name");
	    				player_uuid = dataJson.getString("player_uuid");
	    				runic_hw_accelerated = dataJson.getString("runic_hw_accelerated");
	    				reuse_mediaplayer = dataJson.getString("reuse_mediaplayer");
	    				runic_fullscreen = dataJson.getString("runic_fullscreen");
	    				ntp_check_enable = dataJson.getString("ntp_check_enable");
	    				apk_autostart = dataJson.getString("apk_autostart");
	    				auto_unlock = dataJson.getString("auto_unlock");
	    				force_video_fullscreen = dataJson.getString("force_video_fullscreen");
	    				force_legacy_video_mode = dataJson.getString("force_legacy_video_mode");
	    				nightly_reboot = dataJson.getString("nightly_reboot");
	    				nightly_reboot_time = dataJson.getString("nightly_reboot_time");
	    				player_admin_panel = dataJson.getString("player_admin_panel");
	    				player_stat = dataJson.getString("player_stat");
	    				player_watchdog = dataJson.getString("player_watchdog");
	    				orientation = dataJson.getString("orientation");
	
	    				watchdog_network = dataJson.getString("watchdog_network");
	    				watchdog_network_time = dataJson.getString("watchdog_network_time");
	    				watchdog_network_reboot_times = dataJson.getString("watchdog_network_reboot_times");
	    				watchdog_network_action = dataJson.getString("watchdog_network_action");
	    				
	    				ntp_server_url = safeGet(dataJson, "ntp_server_url");		
	    				ntp_check_interval = safeGet(dataJson, "ntp_check_interval");
	    				
	    				// Advanced settings
	    				content_limit_disk_space = safeGet(dataJson, "content_limit_disk_space");		
	    				cache_size = safeGet(dataJson, "cache_size"); 
	    				max_cache_size = safeGet(dataJson, "max_cache_size"); 
	    				billing_log_queue_size = safeGet(dataJson, "billing_log_queue_size"); 
	    				log_queue_size = safeGet(dataJson, "log_queue_size"); 
	    				encryption_key = safeGet(dataJson, "encryption_key"); 
	    				
	    				restart = dataJson.getString("restart"); 
	    		        quit = dataJson.getString("quit"); 
	    		        
	    				String net5FileName = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/net5.ini"; 		        
		    			// Opening the file here replaces the existing net5.ini, so it happens only
		    			// after all the required fields have been read.
		    			writer = new OutputStreamWriter(new FileOutputStream(net5FileName),"UTF-8"); 
	    	            
	    	            // The file always begins with the section header, which is also why the
	    	            // custom-field scan above skips the "[Scala]" key.
	    	            String s = "[Scala]\n"; 
	    	            
	    				// Login and password are written, encrypted, only when both are non-empty;
	    				// otherwise neither line appears.
	    				if(username != null && password != null 
	    						&& !Utils.isEmpty(username) && !Utils.isEmpty(password)){    					
	    	    			s += "LOGIN=enc(" + cryptoObj.encrypt(username) + ")\n"; 
	    	    			s += "PASSWORD=enc(" + cryptoObj.encrypt(password) + ")\n"; 
	    				}
	    				s += "PLAYER_NAME=" + singleLine(player_name) + "\n"; 
	    				s += "CM_NETWORKNAME=" + singleLine(network_name) + "\n"; 
	    				s += "CM_ADDRESS=" + singleLine(cm_url) + "\n"; 
	    				s += "PLAYER_UUID=" + singleLine(player_uuid) + "\n"; 
	    				s += "RUNIC_FULLSCREEN=" + singleLine(runic_fullscreen) + "\n"; 
	    				s += "NTP_CHECK_ENABLE=" + singleLine(ntp_check_enable) + "\n"; 
	    				s += "AUTO_UNLOCK=" + singleLine(auto_unlock) + "\n"; 
	    				s += "APK_AUTOSTART=" + singleLine(apk_autostart) + "\n"; 
	    				s += "RUNIC_HW_ACCELERATED=" + singleLine(runic_hw_accelerated) + "\n"; 
	    				s += "REUSE_MEDIAPLAYER=" + singleLine(reuse_mediaplayer) + "\n"; 
	    				s += "FORCE_VIDEO_FULLSCREEN=" + singleLine(force_video_fullscreen) + "\n"; 
	    				s += "FORCE_LEGACY_VIDEO_MODE=" + singleLine(force_legacy_video_mode) + "\n"; 
	    				s += "NIGHTLY_REBOOT=" + singleLine(nightly_reboot) + "\n"; 
	    				s += "NIGHTLY_REBOOT_TIME=" + singleLine(nightly_reboot_time) + "\n"; 
	    				s += "ORIENTATION=" + singleLine(orientation) + "\n"; 
	    				s += "WATCHDOG_NETWORK=" + singleLine(watchdog_network) + "\n"; 
	    				s += "WATCHDOG_NETWORK_TIME=" + singleLine(watchdog_network_time) + "\n"; 
	    				s += "WATCHDOG_NETWORK_REBOOT_TIMES=" + singleLine(watchdog_network_reboot_times) + "\n"; 
	    				s += "WATCHDOG_NETWORK_ACTION=" + singleLine(watchdog_network_action) + "\n"; 
	    				s += "ENABLE_BROWSER_LOG_VIEWER=" + singleLine(player_admin_panel) + "\n"; 
	    				s += "DUMP_PLAYER_STAT=" + singleLine(player_stat) + "\n"; 
	    				s += "ENABLE_WATCHDOG=" + singleLine(player_watchdog) + "\n"; 

	    				// optional settings are only written when set
	    				if (!Utils.isEmpty(content_limit_disk_space)) { 
	    					s += "CONTENT_LIMIT_DISK_SPACE=" + singleLine(content_limit_disk_space) + "\n";
	    				}
	    				if (!Utils.isEmpty(cache_size)) { 
	    					s += "CACHE_SIZE=" + singleLine(cache_size) + "\n";
	    				}
	    				if (!Utils.isEmpty(max_cache_size)) { 
	    					s += "MAX_CACHE_SIZE=" + singleLine(max_cache_size) + "\n";
	    				}
	    				if (!Utils.isEmpty(billing_log_queue_size)) { 
	    					s += "BILLING_LOG_QUEUE_SIZE=" + singleLine(billing_log_queue_size) + "\n";
	    				}
	    				if (!Utils.isEmpty(log_queue_size)) { 
	    					s += "LOG_QUEUE_SIZE=" + singleLine(log_queue_size) + "\n";
	    				}
	    				if (!Utils.isEmpty(encryption_key)) { 
	    					// The custom key uses encryptcustom rather than encrypt; get_config
	    					// reverses it with decryptcustom.
	    					s += "ENCRYPTION_KEY=enc(" + cryptoObj.encryptcustom(encryption_key) + ")\n";
	    				}
	    	            
	    	            // The NTP interval is written only together with a server URL, and
	    	            // defaults to 300 when the form leaves it empty.
	    	            if(!Utils.isEmpty(ntp_server_url)) {
	    	            	s += "NTP_SERVER_URL=" + singleLine(ntp_server_url) + "\n"; 
		    				if(!Utils.isEmpty(ntp_check_interval)) {
		    	            	s += "NTP_CHECK_INTERVAL=" + singleLine(ntp_check_interval) + "\n"; 
		    				} else {
		    	            	s += "NTP_CHECK_INTERVAL=300\n";
		    				}	  	    	            		    				
	    	            }
	    				
    	                // custom section add fields
    	                try {
    	                    // Custom lines are written with upper-cased keys and in HashMap
    	                    // iteration order, not file order; entries with an empty value are
    	                    // dropped.
    	                    for(Map.Entry<String, String> entry : customNet5Fields.entrySet()) {
    	                        String k = entry.getKey();
    	                        String v = entry.getValue();
    	                        if(k != null && v != null && !k.isEmpty() && !v.isEmpty()) {
    	                        	// custom field names are written in upper case, their values as they are
    	                    		s += singleLine(k.toUpperCase()) + "=" + singleLine(v) + "\n"; 
    	                        }
    	                    }
    	                } catch (Exception e) {
    	                    Log.info("Failed to add custom fields to net5.ini", e);        	                    
    	                }									    	            
	    		        
	    	            // The whole file is built as one string and written in a single call.
	    	            writer.write(s);
	    	            writer.flush();
	    	            Log.info("Succeed to create " + net5FileName);
	    	            Log.debug("net5.ini= " + s);	
	    		        try {
							Utils.chmod(new File(net5FileName), 0777);
							Log.info("Succeed to chmod to 0777 " + net5FileName);
						} catch (Exception e) {
							Log.warn("Failed to chmod to 0777 " + net5FileName);
						}
	    	            // A success reply is set only when the write completes; the catch below
	    	            // turns any failure into a 500 reply that carries the exception message.
	    	            reply = new Response(NanoHTTPD.Response.Status.OK,"text/plain", "success");
	    			} catch (Exception e){
	    				Log.error("/save_config failed", e);
	    	    		reply = new Response(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Failed:" + e.getMessage());
	    			}
	    			finally {
	    				if(writer != null)
	    					try {
	    						writer.close(); 
	    					} catch (IOException e) {
	    					}
	        	    	// The finally block runs whether the save succeeded or failed: the
	        	    	// watchdog is always told to reload, and the restart and quit requests are
	        	    	// always evaluated.
	        	    	String rest_url = ScalaConstants.REST_RELOAD_CONFIG_WATCHDOG; 
	        	    	// Call ScalaWatchdog REST API
	    	    		Log.debug("Rest post watchdog " + rest_url);   	    	    		
	    	    		// The GET to the watchdog is fire-and-forget; its result is not checked.
	    	    		HttpWs http = new HttpWs("GET", null, rest_url, null, "text/plain"); 
	    	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	    			http.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	    	    		} else {
	    	    			http.execute();
	    	    		}	    	    		
	    	    		
	    	    		// A value counts as set when its first character is T, t, 1, o or O, so
	    	    		// "true", "1" and "On" all trigger the restart.
	    	    		if(restart != null &&
	        					( restart.startsWith("T") || restart.startsWith("t") || restart.startsWith("1") || restart.startsWith("o") || restart.startsWith("O")) ) {
	        	    	Log.debug("Rest restart");
	        				// The player is launched only when address, password, network name and
	        				// player name are all non-empty; the username is not checked.
	        				if(validTextEntry(cm_url) && validTextEntry(password) 
	        						&& validTextEntry(network_name) && validTextEntry(player_name)){
	        					// Set before the kill or launch starts, so that further saves are
	        					// ignored from this point on.
	        					isLaunching = true;
	        					// kill existing Runic process
	        					int pid = getPlayerPid();
	        					if(pid != -1){
	        						Log.debug("ScalaPlayer is running, pid = " + pid + ". Terminating ScalaPlayer process...");
	        						// Only requests the shutdown; the player is launched again
	        						// only if that request fails, through killPlayerCallback.
	        						killPlayer(pid);
	        						sendmsg(nanoHttpdHandler, "toast", "Launching ScalaPlayer...");	        						
	        					}					
	        					else{
	        						Log.debug("ScalaPlayer is not running, launching it...");
	        						sendmsg(nanoHttpdHandler, "toast", "Launching ScalaPlayer..."); 	        			   
	        						launchScalaPlayer();
	        					}
      							// Finishes the activity whether the player was running or not;
      							// onStop then stops this server.
      							finishTheActivity();
	        				} else {
	        					String str = "Some fields are missing in your configuration, player not launched. Please quit or fix your settings.";
	        					// With fields missing, the activity stays open and only shows the
	        					// alert, so the user can correct the form.
	        					sendmsg(nanoHttpdHandler, "alert", str);	        		
	        				}
	 	    			}
	        		
	        			// Quit is checked separately from restart and uses the same
	        			// first-character rule.
	        			if( quit != null && ( quit.startsWith("T") || quit.startsWith("t") || quit.startsWith("1") || quit.startsWith("o") || quit.startsWith("O")) ){
	        	    	Log.debug("Rest quit");	
	        				if(validTextEntry(cm_url) && validTextEntry(password) 
	        						&& validTextEntry(network_name) && validTextEntry(player_name)){
	        					finishTheActivity();
	        				} else {
	        					String str = "Configuration file 'net5.ini' has been created but some fields are missing, take care to fix your settings before launching the player";
	        					// The alert-quit dialog finishes the activity once Ok is pressed,
	        					// so the file is kept even though it is incomplete.
	        					sendmsg(nanoHttpdHandler, "alert-quit", str);
	        				}
	    	    		}
	    	    		
	    			}
        		} else {
            		// Reply given while the player is launching.
            		reply = new Response(NanoHTTPD.Response.Status.OK,"text/plain", "success");        		
            	}
        	} else if(uri.equalsIgnoreCase(ScalaConstants.REST_SERVER_GET_CONFIG_URL)) {
        		Log.debug("HTTP rest: /get_config");		
				
				String net5FileName = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/net5.ini"; 
        		// Loads net5.ini into the shared singleton; the JSON below is built from the
        		// singleton, not from the raw file.
        		boolean net5Exists = readNet5FileAndSetNet5Config(net5FileName);				
				if(net5Exists){
					JSONObject jObj = new JSONObject();	
					JSONObject configObj = new JSONObject();
					
				    try {
				    	configObj.put("cm_url", net5Config.getCM_ADDRESS());
				    	// Login and password are decrypted only when stored in enc(...) form;
				    	// plain values are returned as they are.
				    	configObj.put("username", decryptString(net5Config.getLOGIN())); 
				    	configObj.put("password", decryptString(net5Config.getPASSWORD())); 
				    	configObj.put("network_name", net5Config.getCM_NETWORKNAME());		    
				    	configObj.put("player_name", net5Config.getPLAYER_NAME());				    	 
				    	configObj.put("player_uuid", net5Config.getPLAYER_UUID());		    	
				    	configObj.put("manufacturer", installConfig.getMANUFACTURER());			    
				    	configObj.put("reuse_mediaplayer", net5Config.getREUSE_MEDIAPLAYER());	
				    	configObj.put("runic_hw_accelerated", net5Config.getRUNIC_HW_ACCELERATED());	
				    	configObj.put("runic_fullscreen", net5Config.getRUNIC_FULLSCREEN());	
				    	configObj.put("ntp_check_enable", net5Config.getNTP_CHECK_ENABLE());	
				    	configObj.put("apk_autostart", net5Config.getAPK_AUTOSTART());		    	
				    	configObj.put("auto_unlock", net5Config.getAUTO_UNLOCK()); 
				    	configObj.put("force_video_fullscreen", net5Config.getFORCE_VIDEO_FULLSCREEN()); 
				    	configObj.put("force_legacy_video_mode", net5Config.getFORCE_LEGACY_VIDEO_MODE()); 
				    	configObj.put("nightly_reboot", net5Config.getNIGHTLY_REBOOT()); 
				    	configObj.put("nightly_reboot_time", net5Config.getNIGHTLY_REBOOT_TIME()); 
				    	configObj.put("player_admin_panel", net5Config.getENABLE_BROWSER_LOG_VIEWER()); 
				    	configObj.put("player_stat", net5Config.getDUMP_PLAYER_STAT()); 
				    	configObj.put("player_watchdog", net5Config.getENABLE_WATCHDOG()); 
				    	configObj.put("orientation", net5Config.getORIENTATION());   
				    	configObj.put("ntp_server_url", net5Config.getNTP_SERVER_URL());    				    		
				    	configObj.put("ntp_check_interval", net5Config.getNTP_CHECK_INTERVAL());
				    	
				    	configObj.put("content_limit_disk_space", net5Config.getCONTENT_LIMIT_DISK_SPACE());  
	    				configObj.put("cache_size", net5Config.getCACHE_SIZE());  
	    				configObj.put("max_cache_size", net5Config.getMAX_CACHE_SIZE()); 
	    				configObj.put("billing_log_queue_size", net5Config.getBILLING_LOG_QUEUE_SIZE()); 
	    				configObj.put("log_queue_size", net5Config.getLOG_QUEUE_SIZE()); 
	    				String key = net5Config.getENCRYPTION_KEY();
	    				// Same enc(...) unwrapping as decryptString, except that the key goes
	    				// through decryptcustom to match how save_config encrypted it.
	    				configObj.put("encryption_key", (key.startsWith("enc(") && key.endsWith(")")) ? cryptoObj.decryptcustom(key.substring(4, key.length()-1)) : key);
	    				
	    				configObj.put("watchdog_network", net5Config.getWATCHDOG_NETWORK()); 
	    				configObj.put("watchdog_network_time", net5Config.getWATCHDOG_NETWORK_TIME()); 
	    				configObj.put("watchdog_network_reboot_times", net5Config.getWATCHDOG_NETWORK_REBOOT_TIMES()); 
	    				configObj.put("watchdog_network_action", net5Config.getWATCHDOG_NETWORK_ACTION()); 
	   			    				    	
						jObj.put("config", configObj);
					 } catch (JSONException e) {
						 Log.error("Failed to generate json output for /get_config");
					 }
					 // "config" is added only after every field has been put, so a JSONException
					 // above yields an empty JSON object.
					 reply = new Response(NanoHTTPD.Response.Status.OK,MIME_JSON, jObj.toString());
				} else {
					// With no net5.ini, only the manufacturer is returned, so the page starts from
					// its own defaults.
					JSONObject jObj = new JSONObject();	
					JSONObject configObj = new JSONObject();
					
				    try {
				    	configObj.put("manufacturer", installConfig.getMANUFACTURER());			    
						jObj.put("config", configObj);
					 } catch (Exception e) {
						 Log.error("Failed to generate json output (no net5.ini) for /get_config");
					 }		     					
					 reply = new Response(NanoHTTPD.Response.Status.OK,MIME_JSON, jObj.toString());
				}	
    		} else if(uri.equalsIgnoreCase(ScalaConstants.REST_SERVER_CANCEL_URL)){
        		Log.debug("HTTP rest: /cancel");
        		// Cancel finishes the activity and still gets the default success reply below.
        		finishTheActivity(); 
        	} 
        	
        	// Covers unknown URIs and the cancel path, both of which leave reply unset.
        	if (reply == null) {
        		reply = new Response(NanoHTTPD.Response.Status.OK,"text/plain", "success");
        	}
        
            return reply;
        }
        
    }
    
}
