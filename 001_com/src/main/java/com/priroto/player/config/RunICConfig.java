/*
 * Holds the player's runtime options in one instance built at class load. The options are
 * booleans, strings and ints seeded from ScalaConstants or literal defaults and exposed through
 * getters and setters. Two checks combine a stored flag with the Android API level.
 * isANRCheckEnabled needs the SDK to be at least ENABLE_ANR_CHECK_FROM and no reboot or update in
 * progress. isENABLE_WATCHDOG needs the stored flag and an SDK of at least ENABLE_WATCHDOG_FROM.
 */
package com.priroto.player.config;

import android.os.Build;

public class RunICConfig {
	private static final RunICConfig instance = new RunICConfig();
	public static RunICConfig getRunICConfigSingleton() {return instance;}
	
	private RunICConfig() {
	    
	}
	
	private boolean LOAD_HTML5TEST = false;
	private String HTML5TEST_URL = ScalaConstants.DEFAULT_HTML5TEST_URL;
	private boolean USE_JS_PLAYER_FROM_SDCARD = false;
	
	private boolean RUNIC_FULLSCREEN = true;
	private boolean FORCE_VIDEO_FULLSCREEN = false;
	private boolean FORCE_LEGACY_VIDEO_MODE = false;
	
	/**
	 * Held as a plain string; nothing in this class compares it with any list of level names.
	 */
	private String APK_LOG_LEVEL = "DEBUG";
	/**
	 * Both sizes are copied from ScalaConstants once, when the instance is created. Setters change
	 * only this instance's copies, and no relation between the two values is enforced here.
	 */
	private int CACHE_SIZE = ScalaConstants.CACHE_SIZE;
	private int MAX_CACHE_SIZE = ScalaConstants.MAX_CACHE_SIZE;
	
	/**
	 * From here down, several fields are public, so other classes can assign them directly. The
	 * matching setters below write the same fields, so both routes change the same state.
	 */
	public boolean USE_LOGCAT_PIPE = false;
	public String IP_TO_PUSH_LOGCAT = "";
	
	public boolean ROOTED_DEVICE_MODE = false;
	public boolean RUNIC_HW_ACCELERATED = false;
	public boolean AUTO_UNLOCK = true;
	
	
	public int KILL_MEDIASERVER_EVERY_X_MINUTES = ScalaConstants.KILL_MEDIASERVER_EVERY_X_MINUTES;
	public String ORIENTATION = ScalaConstants.DEFAULT_ORIENTATION;
	
	private boolean ENABLE_WATCHDOG = true;
	/**
	 * Starts false. While it is set true, isANRCheckEnabled returns false whatever the API level.
	 */
	private boolean PLAYER_REBOOTING_OR_UPDATING = false;
	
	public boolean REUSE_MEDIAPLAYER = false;
	
	private boolean NTP_CHECK_ENABLE = true;
	private String NTP_SERVER_URL = ScalaConstants.DEFAULT_NTP_SERVER_URL;
	
	private boolean LOG_JS_CONSOLE_INFO = false;
	
	public boolean isLOG_JS_CONSOLE_INFO() {
		return LOG_JS_CONSOLE_INFO;
	}
	
	public void setLOG_JS_CONSOLE_INFO(boolean lOG_JS_CONSOLE_INFO) {
		LOG_JS_CONSOLE_INFO = lOG_JS_CONSOLE_INFO;
	}

	public boolean isNTP_CHECK_ENABLE() {
		return NTP_CHECK_ENABLE;
	}

	public void setNTP_CHECK_ENABLE(boolean nTP_CHECK_ENABLE) {
		NTP_CHECK_ENABLE = nTP_CHECK_ENABLE;
	}

	public String getNTP_SERVER_URL() {
		return NTP_SERVER_URL;
	}

	public void setNTP_SERVER_URL(String nTP_SERVER_URL) {
		NTP_SERVER_URL = nTP_SERVER_URL;
	}

	public boolean isREUSE_MEDIAPLAYER() {
		return REUSE_MEDIAPLAYER;
	}

	public void setREUSE_MEDIAPLAYER(boolean rEUSE_MEDIAPLAYER) {
		REUSE_MEDIAPLAYER = rEUSE_MEDIAPLAYER;
	}

	public boolean isANRCheckEnabled(){
		// Both conditions must hold. For example, with a threshold of 16, an API 19 device reports
		// true unless PLAYER_REBOOTING_OR_UPDATING is set, and an API 15 device reports false
		// whatever that flag holds.
		return Build.VERSION.SDK_INT >= ScalaConstants.ENABLE_ANR_CHECK_FROM && !PLAYER_REBOOTING_OR_UPDATING;
	}
	public boolean isENABLE_WATCHDOG() {
		// Below ENABLE_WATCHDOG_FROM this returns false even after setENABLE_WATCHDOG(true). At or
		// above it, the stored flag decides.
		return ENABLE_WATCHDOG && Build.VERSION.SDK_INT >= ScalaConstants.ENABLE_WATCHDOG_FROM;
	}

	public void setENABLE_WATCHDOG(boolean eNABLE_WATCHDOG) {
		ENABLE_WATCHDOG = eNABLE_WATCHDOG;
	}


	public boolean isROOTED_DEVICE_MODE() {
		return ROOTED_DEVICE_MODE;
	}

	public void setROOTED_DEVICE_MODE(boolean rOOTED_DEVICE_MODE) {
		ROOTED_DEVICE_MODE = rOOTED_DEVICE_MODE;
	}

	public String getORIENTATION() {
		return ORIENTATION;
	}

	public void setORIENTATION(String oRIENTATION) {
		ORIENTATION = oRIENTATION;
	}

	public int getKILL_MEDIASERVER_EVERY_X_MINUTES() {
		return KILL_MEDIASERVER_EVERY_X_MINUTES;
	}

	public void setKILL_MEDIASERVER_EVERY_X_MINUTES(
			int kILL_MEDIASERVER_EVERY_X_MINUTES) {
		KILL_MEDIASERVER_EVERY_X_MINUTES = kILL_MEDIASERVER_EVERY_X_MINUTES;
	}

	public boolean isAUTO_UNLOCK() {
		return AUTO_UNLOCK;
	}

	public void setAUTO_UNLOCK(boolean aUTO_UNLOCK) {
		AUTO_UNLOCK = aUTO_UNLOCK;
	}

	public boolean isLOAD_HTML5TEST() {
		return LOAD_HTML5TEST;
	}

	public void setLOAD_HTML5TEST(boolean lOAD_HTML5TEST) {
		LOAD_HTML5TEST = lOAD_HTML5TEST;
	}
	
	
	public String getHTML5TEST_URL() {
		return HTML5TEST_URL;
	}

	public void setHTML5TEST_URL(String hTML5TEST_URL) {
		HTML5TEST_URL = hTML5TEST_URL;
	}

	public boolean isRUNIC_HW_ACCELERATED() {
		return RUNIC_HW_ACCELERATED;
	}

	public void setRUNIC_HW_ACCELERATED(boolean rUNIC_HW_ACCELERATED) {
		RUNIC_HW_ACCELERATED = rUNIC_HW_ACCELERATED;
	}

	public void setIP_TO_PUSH_LOGCAT(String iP_TO_PUSH_LOGCAT) {
		IP_TO_PUSH_LOGCAT = iP_TO_PUSH_LOGCAT;
	}

	public boolean isUSE_LOGCAT_PIPE() {
		return USE_LOGCAT_PIPE;
	}

	public void setUSE_LOGCAT_PIPE(boolean uSE_LOGCAT_PIPE) {
		USE_LOGCAT_PIPE = uSE_LOGCAT_PIPE;
	}

	public String getIP_TO_PUSH_LOGCAT() {
		return IP_TO_PUSH_LOGCAT;
	}

	public int getMAX_CACHE_SIZE() {
		return MAX_CACHE_SIZE;
	}

	public void setMAX_CACHE_SIZE(int mAX_CACHE_SIZE) {
		MAX_CACHE_SIZE = mAX_CACHE_SIZE;
	}

	public int getCACHE_SIZE() {
		return CACHE_SIZE;
	}

	public void setCACHE_SIZE(int cACHE_SIZE) {
		CACHE_SIZE = cACHE_SIZE;
	}

	public String getAPK_LOG_LEVEL() {
		return APK_LOG_LEVEL;
	}

	public void setAPK_LOG_LEVEL(String aPK_LOG_LEVEL) {
		APK_LOG_LEVEL = aPK_LOG_LEVEL;
	}

	/**
	 * Uses get rather than is for a boolean, as getRUNIC_FULLSCREEN does, so callers must use
	 * these exact names.
	 */
	public boolean getUSE_JS_PLAYER_FROM_SDCARD() {
		return USE_JS_PLAYER_FROM_SDCARD;
	}

	public void setUSE_JS_PLAYER_FROM_SDCARD(boolean uSE_JS_PLAYER_FROM_SDCARD) {
		USE_JS_PLAYER_FROM_SDCARD = uSE_JS_PLAYER_FROM_SDCARD;
	}

	public boolean getRUNIC_FULLSCREEN() {
		return RUNIC_FULLSCREEN;
	}

	public void setRUNIC_FULLSCREEN(boolean rUNIC_FULLSCREEN) {
		RUNIC_FULLSCREEN = rUNIC_FULLSCREEN;
	}

	public boolean isFORCE_VIDEO_FULLSCREEN() {
		return FORCE_VIDEO_FULLSCREEN;
	}

	public void setFORCE_VIDEO_FULLSCREEN(boolean fORCE_VIDEO_FULLSCREEN) {
		FORCE_VIDEO_FULLSCREEN = fORCE_VIDEO_FULLSCREEN;
	}

	public boolean isFORCE_LEGACY_VIDEO_MODE() {
		return FORCE_LEGACY_VIDEO_MODE;
	}

	public void setFORCE_LEGACY_VIDEO_MODE(boolean fORCE_LEGACY_VIDEO_MODE) {
		FORCE_LEGACY_VIDEO_MODE = fORCE_LEGACY_VIDEO_MODE;
	}

	/**
	 * Besides being read here, this flag is the second condition in isANRCheckEnabled, so setting
	 * it true also turns that check off.
	 */
	public boolean isPLAYER_REBOOTING_OR_UPDATING() {
		return PLAYER_REBOOTING_OR_UPDATING;
	}

	public void setPLAYER_REBOOTING_OR_UPDATING(boolean pLAYER_REBOOTING_OR_UPDATING) {
		PLAYER_REBOOTING_OR_UPDATING = pLAYER_REBOOTING_OR_UPDATING;
	}
	
}
