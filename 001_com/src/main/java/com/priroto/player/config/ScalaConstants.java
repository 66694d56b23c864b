/*
 * Collects the player's compile-time settings in one interface: feature flags, default setting
 * values, status message strings, file and directory names, loopback service URLs and the schema
 * of the apk database. Every field is implicitly public static final, and the strings built by
 * concatenation are still constant expressions, so the compiler copies each value into every class
 * that reads it and changing one means rebuilding those classes. Several values are built from
 * others, so editing PACKAGE_NAME, a file name, or a table or column name also changes the paths
 * and SQL derived from it.
 */
package com.priroto.player.config;

public interface ScalaConstants {

	// -------------------------------------------------------------
	// Application configuration specific constants
	boolean USE_LOGCAT_PIPE = false;
	boolean FORCE_VIDEO_FULLSCREEN = false;
	boolean AUTO_UNLOCK = true;
	boolean ROOTED_DEVICE_MODE = false;
	String APK_LOG_LEVEL = "DEBUG";
	boolean ANDROID_2X_VIDEO_OVERLAY = false;
	boolean DEFAULT_LOG_JS_CONSOLE_INFO = false;
	boolean FORCE_LEGACY_VIDEO_MODE = false;
	boolean USE_JS_PLAYER_FROM_SDCARD = false;
	boolean USE_ANDROID_BROWSER = false;
	
	boolean ADB_OVER_WIFI = false;
	boolean HTTPS_TRUST_ALL_HOSTS = false;
	boolean STORE_LOGS_ON_CONTENT_PARTITION = false;
	
	boolean SHELL_DEBUG_PRINT = true;
	
	// Runic specific settings
	boolean RUNIC_FULLSCREEN = true;
	boolean RUNIC_HW_ACCELERATED = false;
	/**
	 * Starts with a slash, so it is appended directly to a base directory with no separator added.
	 */
	String RUNIC_RELATIVE_PATH = "/runcore/android/player.html";
	boolean RUNIC_NO_SCREEN_SLEEP = true;
	
	// Default value definitions for settings
	boolean DEFAULT_ENABLE_WATCHDOG = true;
	boolean DEFAULT_REUSE_MEDIAPLAYER = false;
	int DEFAULT_ANR_CHECK_LIMIT = 20000;
	String DEFAULT_ORIENTATION = "sensor";
	boolean DEFAULT_NTP_CHECK_ENABLE = true;
	/**
	 * Holds a bare host name with no scheme or path, despite the name.
	 */
	String DEFAULT_NTP_SERVER_URL = "pool.ntp.org";
	int DEFAULT_LIMIT_DISK_SPACE = 20;
	String DEFAULT_HTML5TEST_URL = "http://beta.html5test.com";
	
	int ENABLE_WATCHDOG_FROM = 14;
	int ENABLE_ANR_CHECK_FROM = 14;
	
	/**
	 * These are the strings "true" and "false" rather than booleans; the watchdog and media player
	 * values match DEFAULT_ENABLE_WATCHDOG and DEFAULT_REUSE_MEDIAPLAYER above.
	 */
	String VIENNA_DEFAULT_ENABLE_WATCHDOG = "true";
	String VIENNA_DEFAULT_REUSE_MEDIAPLAYER = "false";
	String VIENNA_DEFAULT_ENABLE_PLAYER_STAT = "false";

	// External Variables
	String LOGGER_NAME = "ScalaPlayer";
	String PACKAGE_NAME = "com.priroto.player";
	String SEND_RETRY_MAINTENANCE_JOB_STATUS_FAILED = "Send job status failed, allow job flag file removal";
	String ANDROID_REBOOT_SUCCEED = "ANDROID_REBOOT_SUCCEED";
	String ANDROID_REBOOT_FAILED = "ANDROID_REBOOT_FAILED";
	String ANDROID_WS_FIRMWARE_UPDATE_SUCCEED = "ANDROID_WS_FIRMWARE_UPDATE_SUCCEED";
	String ANDROID_WS_FIRMWARE_UPDATE_FAILED = "ANDROID_WS_FIRMWARE_UPDATE_FAILED";
	String ANDROID_IADEA_FIRMWARE_UPDATE_SUCCEED = "ANDROID_IADEA_FIRMWARE_UPDATE_SUCCEED";
	String ANDROID_IADEA_FIRMWARE_UPDATE_FAILED = "ANDROID_IADEA_FIRMWARE_UPDATE_FAILED";
	String ANDROID_APK_UPDATE_SUCCEED = "ANDROID_APK_UPDATE_SUCCEED";
	String ANDROID_APK_UPDATE_FAILED = "ANDROID_APK_UPDATE_FAILED";
	String PYTHON_NICE_NAME = "Python 2.x";
	String ARMEABI_V7A_CPU_STRING_NAME = "armeabi-v7a";
	
	// File name definitions
	String INFO_FILE_NAME = "build_info.ini";
	String REBOOT_FILE_NAME = "reboot";
	String APK_UPDATE_FILE_NAME = "apk_update";
	String FIRMWARE_UPDATE_NAME = "firmware_update";
	String PYTHON_ZIP_NAME = "python.zip";
	String PYTHON_EXTRAS_ZIP_NAME = "python_extras.zip";
	String SCALA_EXTRAS_APK_NAME = "scala_extras.apk";
	String CONFIG_APK_NAME = "config.apk";
	String UNINSTALLER_APK_NAME = "uninstaller.apk";
	String NATIVE_LIBS_ARMEABI_ZIP = "armeabi.zip";
	String NATIVE_LIBS_ARMEABI_V7A_ZIP = "armeabi_v7a.zip";
	String WATCHDOG_APK_NAME = "watchdog.apk";
	String UPDATER_APK_NAME = "updater.apk";
	String PLAYER_ZIP_NAME = "player_android.zip";
	String CUSTOM_CACERTS_SUB_PATH = "/cacerts.pem";
	
	// Files / Directories define
	String INSTALL_INI = "install.ini";
	String PROVISIONING_NAME = "provisioning.ini";
	String NO_AUTO_START_FILE = "no_autostart";
	String ANDROID_PROVISIONING_LOCATION = "/etc/scala";
	String INTERNAL_STORAGE_PLAYER_SUBPATH ="/player_data";
	/**
	 * Resolves to "/data/data/com.priroto.player/files/player_data", so changing PACKAGE_NAME or the
	 * subpath moves it.
	 */
	String PLAYER_PACKAGE_FILES_PATH = "/data/data/" + PACKAGE_NAME + "/files" + INTERNAL_STORAGE_PLAYER_SUBPATH;
	/**
	 * Each of these three is a slash plus the file name defined above, for example "/apk_update",
	 * so it can be appended to a directory path as it stands.
	 */
	String APK_UPDATE_FILE_RELATIVE_PATH = "/"+ APK_UPDATE_FILE_NAME;
	String FIRMWARE_UPDATE_FILE_RELATIVE_PATH = "/"+ FIRMWARE_UPDATE_NAME;
	String REBOOT_FILE_RELATIVE_PATH = "/"+ REBOOT_FILE_NAME;
	String NETIC_SCRIPT_NAME = "netic.pyc";
	String NETIC_LOG_RELATIVE_PATH = "/Log";
	String NETIC_DB_RELATIVE_PATH = "/Internal/netic.db3";
	/**
	 * MySQLiteHelper appends this to the install player data path to name its database file,
	 * giving a file inside that path's Internal folder.
	 */
	String APK_DATABASE_RELATIVE_NAME = "/Internal/apk_db.db3";
	String BILLING_LOGS_DATABASE_RELATIVE_NAME = "/Internal/billing.db3";
	String NET5_INI = "net5.ini";
	String AVNET_FILE = "/etc/scala/avnet";
	String NATIVE_LIBS_RELATIVE_PATH = "/native_libs";
	String NATIVE_LIB_EXEC_NAME = "libcom_googlecode_jalberel_Exec.so";
	String NATIVE_LIB_CRYPTO_NAME = "libcryptoJNI.so";
	String IADEA2_FW_UPDATE_FILENAME = "fw_update_file";
	/**
	 * Both IADEA URLs point at a service on the loopback address, port 8080, so it must run on the
	 * same device.
	 */
	String IADEA_GET_ACCESS_TOKEN_URL = "http://127.0.0.1:8080/v2/oauth2/token";
	/**
	 * Ends with an empty access_token parameter, so the token value has to be appended to the end
	 * of this string.
	 */
	String IADEA_GET_FIRMWARE_INFO_URL = "http://127.0.0.1:8080/v2/system/firmwareInfo?access_token=";
	
	String CUSTOM_INSTALL_TAG = "Enter path manually";
	
	// Local service URLs
	String WATCHDOG_HEARTBEAT_URL = "http://127.0.0.1:9002/apk_heartbeat";
	/**
	 * The three watchdog URLs share loopback port 9002, and the four NETIC_REST URLs below share
	 * port 9090; moving a service to another port means editing every URL that names it.
	 */
	String WATCHDOG_NO_FORCE_DISABLE_URL = "http://127.0.0.1:9002/no_force_disable_watchdog";
	String WATCHDOG_FORCE_DISABLE_URL = "http://127.0.0.1:9002/force_disable_watchdog";
	String NETIC_REST_GET_NETIC_SETTINGS_URI = "http://127.0.0.1:9090/pynetic_settings";
	String NETIC_REST_UPLOAD_LOGCAT = "http://127.0.0.1:9090/upload_logcat";
	String NETIC_REST_SET_JOB_STATUS_URI = "http://127.0.0.1:9090/set_job_status";
	String NETIC_REST_LOG_ERROR_URI = "http://127.0.0.1:9090/log_error";
	int WATCHDOG_HB_RATE = 60000;
	
	String NO_NIGHTLY_REBOOT_FILE = "no_nightly_reboot";
	
	int PORT_TO_PUSH_LOGCAT = 15987;
	int NB_SEND_RETRY_MAINTENANCE_JOB_STATUS = 40;
	int CHECK_LOG_SPACE_LEFT_INTERVAL = 100;
	int MAX_CACHE_SIZE = 512;
	int CACHE_SIZE = 8;
	
	int WAIT_RUNIC_LAUNCH = 5000;
	
	int PLAYER_DATA_PERMISSION = 0x1ff; // octal 0777 to create all files in the internal player
	
	int KILL_MEDIASERVER_EVERY_X_MINUTES = 3 * 60; // kill media service every 3 hours
	int NTP_DNS_TIMEOUT = 10000; // 10 Seconds
	
	// Databases specific parameters
	int APK_DATABASE_VERSION = 1;
	/**
	 * APK_DATABASE_VERSION above is the schema version MySQLiteHelper passes to SQLite; raising it
	 * runs onUpgrade, which drops the apk table and its stored row.
	 */
	String APK_DATABASE_NAME = "apk_db.db3";
	String TABLE_APK_NAME = "apk";
	/**
	 * _id is the first column and pypid the second in DATABASE_CREATE below; ApkDao reads rows
	 * with SELECT * and takes them by index 0 and 1, so reordering or adding columns here changes
	 * what it reads.
	 */
	String COLUMN_APK_ID = "_id";
	String COLUMN_APK_PYPID = "pypid";
	// Database creation sql statement
	String DATABASE_CREATE = "create table if not exists "
			+ TABLE_APK_NAME + " (" +
			COLUMN_APK_ID + " integer primary key not null, " +
			COLUMN_APK_PYPID + " INTEGER);";

	
	// Manufacturers list
	String MANUFACTURER_IADEA_TAG = "iadea";
	/**
	 * The tags are plain lowercase strings, and two of them extend others, such as "iadea" and
	 * "iadea2", so a prefix match would not tell them apart.
	 */
	String MANUFACTURER_IADEA2_TAG = "iadea2";
	String MANUFACTURER_AVNET_TAG = "avnet";
	String MANUFACTURER_PANASONIC_TAG = "panasonic";
	String MANUFACTURER_EXTRAS_WS_TAG = "ws_m4302c";
	String MANUFACTURER_OUTFORM_TAG = "outform";
	String MANUFACTURER_OUTFORM4_TAG = "outform4";
	
	// Vienna specifics
	int VIENNA_10_2_4_REVISION = 28772;

}
