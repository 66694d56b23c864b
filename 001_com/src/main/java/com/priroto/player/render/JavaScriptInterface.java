/*
 * Bridges a WebView page to the Android player: each method marked @JavascriptInterface can be
 * called from the page's JavaScript. Most methods only pass their arguments on to the context
 * given at construction, cast to ScalaRunIC. A few answer here: the API levels, the watchdog flag,
 * log writes and the root log level. Settings come from the shared RunICConfig singleton, and log
 * lines go to the same "ScalaRunIC JS" logger as CustomWebChromeClient.
 */
package com.priroto.player.render;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import ch.qos.logback.classic.Level;

import com.priroto.player.config.RunICConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptInterface implements VideoAware, ScreenAware, CacheAware, LogAware, DeviceAware, MaintenanceAware {
	/**
	 * Must be a ScalaRunIC instance: every forwarding method casts it, so any other Context fails
	 * with ClassCastException at the first such call.
	 */
	Context mContext;
	
	/**
	 * Slf4j logger settings
	 */
	private static final Logger Log = LoggerFactory.getLogger("ScalaRunIC JS");
	
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
	long lastLogFromJS =  System.currentTimeMillis();
	
	/** Instantiate the interface and set the context */
	JavaScriptInterface(Context c) {
		mContext = c;
	}  

	
	/**
	 * Set the volume muted on/off.
	 * if true, it will mute the volume, if false, mute off.
	 */
	@JavascriptInterface
	public void volumeMute(boolean set) {
	    AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	    
	    // Only the music stream changes; other audio streams keep their mute state.
	    amanager.setStreamMute(AudioManager.STREAM_MUSIC, set);
	}
	
	/**
	 * @return the Android API level of the device
	 */ 
	@JavascriptInterface
	public int osVersion(){
		// Reports the real level, unlike osVersionCustom.
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * @return a pretended API level that selects the JavaScript video path
	 */ 
	@JavascriptInterface
	public int osVersionCustom(){
		int version;
		
		// The forced flag wins over capability: forced full screen gives GINGERBREAD (9), an
		// HTML5-capable device HONEYCOMB_MR1 (12), and any other device ICE_CREAM_SANDWICH (14),
		// whatever the real SDK_INT is.
		if (runICConfig.isFORCE_VIDEO_FULLSCREEN()){
			// Force a Pre-honeycomb JavaScript path before going full screen.
			version = Build.VERSION_CODES.GINGERBREAD;
		}
		else{
			if (isHtml5VideoTagCapable()){
				version = Build.VERSION_CODES.HONEYCOMB_MR1;
			}
			else{
				version = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			}
		}
		
		return version;
	}
	
	
	/**
	 * playVideo,with the parameter of string:path; string:uniqueID
	 * @param filePath e.g. "/mnt/sdcard/download/1.mp4"
	 */
	@Override
	@JavascriptInterface
	public  void  playVideo(String filePath, String uniqueID){
		String docPath;
		if(filePath.contains("file://")){	
			String token = "file://";
			docPath = filePath.replace(token, "");
		}
		else
			docPath = filePath;
		
		((ScalaRunIC)mContext).playVideo(docPath, uniqueID);
	}
	
	@JavascriptInterface
	public  boolean isWatchdogEnable(){
		return runICConfig.isENABLE_WATCHDOG();
	}	
	
	/**
	 * playVideo,with the parameter of string:path; string:uniqueID; 
	 * overlay margins and size; int:channelWidth; int:channelHeight
	 * @param videoPath e.g. "/mnt/sdcard/download/1.mp4"
	 */
	@Override
	@JavascriptInterface
	public void playVideo (String videoPath, String videoJsId, int overlayVideoLeftMargin, int overlayVideoTopMargin, int overlayVideoWidth, int overlayVideoHeight, int channelWidth, int channelHeight) {
		
		String docPath;
		if(videoPath.contains("file://")){	
			String token = "file://";
			docPath = videoPath.replace(token, "");
		}
		else
			docPath = videoPath;

		((ScalaRunIC)mContext).playVideo(docPath, videoJsId, overlayVideoLeftMargin, overlayVideoTopMargin, overlayVideoWidth, overlayVideoHeight, channelWidth,channelHeight);
	}
	
	/**
	 * getVideoPosition from OVP
	 * @get current position
	 */
	@Override
	@JavascriptInterface
	public int getVideoPosition(String videoJsId) {
		// Returns whatever ScalaRunIC reports for the id; no default is supplied here for an
		// unknown id.
		return ((ScalaRunIC)mContext).getVideoPosition(videoJsId);
	}
	
	/**
	 * getVideoDuration from OVP
	 * @get current duration
	 */
	@Override
	@JavascriptInterface
	public int getVideoDuration(String videoJsId) {
		return ((ScalaRunIC)mContext).getVideoDuration(videoJsId);
	}
	
	/**
	 * stop video from OVP
	 */
	@Override
	@JavascriptInterface
	public void stopVideo(String videoJsId, boolean detachVideoView, boolean ranFromNonUiThread) {
		((ScalaRunIC)mContext).stopVideo(videoJsId, detachVideoView, ranFromNonUiThread);
	}//end of stopVideo
	
	//get the screen width of android OS
	@Override
	@JavascriptInterface
	public  int getScreenWidth (){
		return ((ScalaRunIC)mContext).getScreenWidth();
	}
	
	@Override
	@JavascriptInterface
	public int getScreenHeight (){
		return ((ScalaRunIC)mContext).getScreenHeight();
	}
	
	//download file
	@Override
	@JavascriptInterface
	public void downloadFile (String url,  String targetFileName){
		 ((ScalaRunIC)mContext).downloadFile(url, targetFileName);	
	}
	
	//whether file exists or not
	 @Override
	 @JavascriptInterface
	 public boolean cachedFileExists(String targetFileName){
		return ((ScalaRunIC)mContext).cachedFileExists( targetFileName);
	 }
	 
	//interruptDownloadFile
	 @Override
	 @JavascriptInterface
	 public void interruptDownloadFile(String url, String targetFileName){
			((ScalaRunIC)mContext).interruptDownloadFile(url, targetFileName);
	}
	 
	//deleteFile
	 @Override
	 @JavascriptInterface
	 public void deleteCachedFile(String cachedTargetFileName){
			((ScalaRunIC)mContext).deleteCachedFile(cachedTargetFileName);
	}
	 
	//deleteAllCachedFiles
	 @Override
	 @JavascriptInterface
	 public void deleteAllCachedFiles(){
			((ScalaRunIC)mContext).deleteAllCachedFiles();
	}
	 
	 
	 @Override
	 @JavascriptInterface
	 public int convertToDp (int input){
		return ((ScalaRunIC)mContext).convertToDp(input);
	}

	@Override
	@JavascriptInterface
	public void logInfo(String str) {
		// The four log methods write the page's text as given under the "ScalaRunIC JS" logger,
		// adding no source or line information.
		Log.info(str);
	}
	
	@Override
	@JavascriptInterface
	public void logDebug(String str) {
		Log.debug(str);
	}
	
	@Override
	@JavascriptInterface
	public void logError(String str) {
		Log.error(str);
	}
	
	@Override
	@JavascriptInterface
	public void logWarn(String str) {
		Log.warn(str);
	}
	
	/**
	 * The reason is passed on as given; no confirmation or delay is applied here.
	 */
	@Override
	@JavascriptInterface
	public void doReboot(String reason) {
		((ScalaRunIC)mContext).doReboot(reason);
	}
	
	@Override
	@JavascriptInterface 
	public String getModel() {
		// The DeviceAware methods return ScalaRunIC's answers unchanged, including any null.
		return ((ScalaRunIC)mContext).getModel();
	}
	
	@Override
	@JavascriptInterface
	public String getProduct() {
		return ((ScalaRunIC)mContext).getProduct();
	}
	
	@Override
	@JavascriptInterface
	public String getDevice() {
		return ((ScalaRunIC)mContext).getDevice();
	}
	
	@Override
	@JavascriptInterface
	public String getOemManufacturer() {
		return ((ScalaRunIC)mContext).getOemManufacturer();
	}
	
	@Override
	@JavascriptInterface
	public String getManufacturer() {
		return ((ScalaRunIC)mContext).getManufacturer();
	}
	
	@Override
	@JavascriptInterface
	public String getManufacturerExtras() {
		return ((ScalaRunIC)mContext).getManufacturerExtras();
	}
	
	@Override
	@JavascriptInterface
	public boolean isHtml5VideoTagCapable() {
		return ((ScalaRunIC)mContext).isHtml5VideoTagCapable();
	}
	
	@Override
	@JavascriptInterface
	public void setLoggerLevel(String level) {
		try {
			// The cast assumes Logback backs SLF4J; with another binding it throws and is caught
			// below, leaving the level unchanged.
			ch.qos.logback.classic.Logger logbackLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
			
			// Only the first letter is tested, case-sensitively: d, i, w, e and o select DEBUG,
			// INFO, WARN, ERROR and OFF, so a string such as DEBUG or verbose changes nothing. A
			// null level throws inside the try and is logged as an error.
			if(level.startsWith("d")) {
				logbackLog.setLevel(Level.DEBUG);
				Log.debug("Set APK log level to DEBUG");
			}
			
			if(level.startsWith("i")) {
				logbackLog.setLevel(Level.INFO);
				Log.debug("Set APK log level to INFO");
			}
			
			if(level.startsWith("w")) {
				logbackLog.setLevel(Level.WARN);
				Log.debug("Set APK log level to WARN");
			}
			
			if(level.startsWith("e")) {
				logbackLog.setLevel(Level.ERROR);
				Log.debug("Set APK log level to ERROR");
			}
			
			if(level.startsWith("o")) {
				logbackLog.setLevel(Level.OFF);
				Log.debug("Set APK log level to OFF");
			}
		} catch(Exception e) {
			Log.error("Failed to set root logger level", e);
		}
	}
	
	/**
	 * The time text is passed on unchanged, with no format check here.
	 */
	@JavascriptInterface
	public void setTime(String hhMMssFormat) {
		((ScalaRunIC)mContext).setTime(hhMMssFormat);
	}
	
	@JavascriptInterface
	public void setTime(long millisecondsInUtc) {
		((ScalaRunIC)mContext).setTime(millisecondsInUtc);
	}
	
    /**
     * The timezone string travels with the time text; neither is validated here.
     */
    @JavascriptInterface
    public void setTime(String yyyyMMddHhMMssFormat, String timezone) {
        ((ScalaRunIC)mContext).setTime(yyyyMMddHhMMssFormat, timezone);
    }
    
    @JavascriptInterface
    public void setTime(long millisecondsInUtc, String timezone) {
        ((ScalaRunIC)mContext).setTime(millisecondsInUtc, timezone);
    }
	
	@Override
	@JavascriptInterface
	public boolean isPlayingVideo(){
		return ((ScalaRunIC)mContext).isPlayingVideo();
	}	
}
