/*
 * Keeps the player's configuration values as strings in one instance, created at class load and
 * shared across the process. Values are written by field name through setStringField, which sets
 * the private fields by reflection, and each has its own getter. The values list holds the names
 * of all 32 String fields, each spelled exactly like its field, so any entry from getValues is a
 * valid key for setStringField. Every field starts as an empty string and stays so until it is
 * set.
 */
package com.priroto.player.configui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Net5ConfigSingleton {
	private static final Logger Log = LoggerFactory.getLogger(Net5ConfigSingleton.class);
	/**
	 * Built during class initialization, so the constructor runs once and the name list is filled
	 * before getNet5ConfigSingleton can hand the instance out.
	 */
	private static final Net5ConfigSingleton instance = new Net5ConfigSingleton();
	//file config parameters
    private String LOGIN="";
    private String PASSWORD="";
    private String PLAYER_NAME="";
    private String CM_NETWORKNAME="";
    private String CM_ADDRESS="";
    private String PLAYER_UUID="";
    private String RUNIC_FULLSCREEN="";
    private String APK_AUTOSTART="";
    private String RUNIC_HW_ACCELERATED="";
    private String FORCE_VIDEO_FULLSCREEN="";
    private String FORCE_LEGACY_VIDEO_MODE="";
    private String AUTO_UNLOCK="";
    private String NTP_CHECK_ENABLE="";
    private String NTP_SERVER_URL="";
    private String NTP_CHECK_INTERVAL="";
    private String CONTENT_LIMIT_DISK_SPACE="";  
    private String CACHE_SIZE="";
    private String MAX_CACHE_SIZE="";
    private String ENCRYPTION_KEY="";
    private String NIGHTLY_REBOOT="";
    private String NIGHTLY_REBOOT_TIME="";
    private String ORIENTATION="";
    private String ENABLE_BROWSER_LOG_VIEWER="";
    private String ENABLE_WATCHDOG="";
    private String DUMP_PLAYER_STAT="";
    private String BILLING_LOG_QUEUE_SIZE="";
    private String LOG_QUEUE_SIZE="";
    private String REUSE_MEDIAPLAYER="";
    private String WATCHDOG_NETWORK="";
    private String WATCHDOG_NETWORK_TIME="";
    private String WATCHDOG_NETWORK_REBOOT_TIMES="";
    private String WATCHDOG_NETWORK_ACTION="";

    

    /**
     * Order here is the order callers get from getValues, which differs from the order the fields
     * are declared in; for example NTP_CHECK_ENABLE is the seventh entry.
     */
    private List<String> values;
    
    /**
     * Returns the same instance on every call; creation is not lazy, so the lookup itself needs no
     * locking.
     */
    public static Net5ConfigSingleton getNet5ConfigSingleton(){
    	return instance;
    }
	
	//initialization of the singleton
	private Net5ConfigSingleton(){
		
		
		values = new ArrayList<String>();
		//fill values array
		
        values.add("LOGIN");
        values.add("PASSWORD");
        values.add("PLAYER_NAME");
        values.add("CM_NETWORKNAME");
        values.add("CM_ADDRESS");
        values.add("PLAYER_UUID");
        values.add("NTP_CHECK_ENABLE");
        values.add("NTP_SERVER_URL");
        values.add("NTP_CHECK_INTERVAL");
        values.add("CONTENT_LIMIT_DISK_SPACE");  
        values.add("CACHE_SIZE");
        values.add("MAX_CACHE_SIZE");
        values.add("ENCRYPTION_KEY");
        
        values.add("RUNIC_FULLSCREEN");
        values.add("APK_AUTOSTART");
        values.add("RUNIC_HW_ACCELERATED");
        values.add("FORCE_VIDEO_FULLSCREEN");
        values.add("FORCE_LEGACY_VIDEO_MODE");
        values.add("NIGHTLY_REBOOT");
        values.add("NIGHTLY_REBOOT_TIME");
        values.add("AUTO_UNLOCK");
        values.add("ORIENTATION");
        values.add("ENABLE_BROWSER_LOG_VIEWER");
        values.add("DUMP_PLAYER_STAT");
        values.add("ENABLE_WATCHDOG");
        values.add("BILLING_LOG_QUEUE_SIZE");
        values.add("LOG_QUEUE_SIZE");
        values.add("REUSE_MEDIAPLAYER");
        values.add("WATCHDOG_NETWORK");
        values.add("WATCHDOG_NETWORK_TIME");
        values.add("WATCHDOG_NETWORK_REBOOT_TIMES");
        values.add("WATCHDOG_NETWORK_ACTION");

	}

	
	/**
	 * setAccessible(true) is needed because the fields are private. An unknown name throws
	 * NoSuchFieldException, which is logged and swallowed, leaving all values unchanged. For
	 * example, setStringField("CACHE_SIZE", "500") makes getCACHE_SIZE() return "500". A null
	 * value is stored as null, so that getter then returns null instead of an empty string.
	 */
	public void setStringField(String fieldName,String s){
		try{
			Field field = this.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(this, s);
			// values may hold passwords or keys, so only the field name is logged
			Log.info("Set "+fieldName);
		} catch (Exception e){
			e.printStackTrace();
			Log.error("Failed to set "+fieldName,e);
		}
	}
	
	
	
	/**
	 * Each getter returns the stored string as is, with no parsing; any number or boolean meaning
	 * is left to the caller, and an unset value reads as an empty string.
	 */
	public String getREUSE_MEDIAPLAYER() {
		return REUSE_MEDIAPLAYER;
	}
	
	public String getBILLING_LOG_QUEUE_SIZE(){
		return BILLING_LOG_QUEUE_SIZE;
	}
	
	public String getLOG_QUEUE_SIZE() {
		return LOG_QUEUE_SIZE;
	}

	/**
	 * Returns the list object itself, not a copy, so a change made by a caller is seen by every
	 * other user of the singleton.
	 */
	public List<String> getValues(){
		return values;
	}
	
	public String getENABLE_BROWSER_LOG_VIEWER() {
		return ENABLE_BROWSER_LOG_VIEWER;
	}

	public String getENABLE_WATCHDOG() {
		return ENABLE_WATCHDOG;
	}

	public String getDUMP_PLAYER_STAT() {
		return DUMP_PLAYER_STAT;
	}
	
	public  String getAUTO_UNLOCK() {
		return AUTO_UNLOCK;
	}

	public  String getORIENTATION() {
		return ORIENTATION;
	}

	public  String getLOGIN() {
		return LOGIN;
	}

	public  String getPASSWORD() {
		return PASSWORD;
	}

	public  String getPLAYER_NAME() {
		return PLAYER_NAME;
	}

	public  String getCM_NETWORKNAME() {
		return CM_NETWORKNAME;
	}

	public  String getCM_ADDRESS() {
		return CM_ADDRESS;
	}

	public  String getPLAYER_UUID() {
		return PLAYER_UUID;
	}


	public  String getNTP_CHECK_ENABLE() {
		return NTP_CHECK_ENABLE;
	}

	public  String getNTP_SERVER_URL() {
		return NTP_SERVER_URL;
	}

	public  String getNTP_CHECK_INTERVAL() {
		return NTP_CHECK_INTERVAL;
	}

	public  String getCONTENT_LIMIT_DISK_SPACE() {
		return CONTENT_LIMIT_DISK_SPACE;
	}

	public  String getCACHE_SIZE() {
		return CACHE_SIZE;
	}

	public  String getMAX_CACHE_SIZE() {
		return MAX_CACHE_SIZE;
	}

	public  String getENCRYPTION_KEY() {
		return ENCRYPTION_KEY;
	}

	public  String getRUNIC_FULLSCREEN() {
		return RUNIC_FULLSCREEN;
	}

	public  String getAPK_AUTOSTART() {
		return APK_AUTOSTART;
	}

	public  String getRUNIC_HW_ACCELERATED() {
		return RUNIC_HW_ACCELERATED;
	}

	public  String getFORCE_VIDEO_FULLSCREEN() {
		return FORCE_VIDEO_FULLSCREEN;
	}

	public  String getNIGHTLY_REBOOT() {
		return NIGHTLY_REBOOT;
	}

	public  String getNIGHTLY_REBOOT_TIME() {
		return NIGHTLY_REBOOT_TIME;
	}

	public  String getFORCE_LEGACY_VIDEO_MODE() {
		return FORCE_LEGACY_VIDEO_MODE;
	}

	public String getWATCHDOG_NETWORK() {
		return WATCHDOG_NETWORK;
	}

	public String getWATCHDOG_NETWORK_TIME() {
		return WATCHDOG_NETWORK_TIME;
	}

	public String getWATCHDOG_NETWORK_REBOOT_TIMES() {
		return WATCHDOG_NETWORK_REBOOT_TIMES;
	}

	public String getWATCHDOG_NETWORK_ACTION() {
		return WATCHDOG_NETWORK_ACTION;
	}

}
