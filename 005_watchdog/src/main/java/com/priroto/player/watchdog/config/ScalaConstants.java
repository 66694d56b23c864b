/*
 * Collects the watchdog's shared constants: local paths and file names, the single-table SQLite
 * schema and its column names, and the port and request paths used for the REST heartbeats. It
 * also holds a loopback URI and the lowest SDK level at which the watchdog may run. Interface
 * fields are implicitly public, static and final, so each value here is a compile-time constant
 * shared by every class that names it.
 */
package com.priroto.player.watchdog.config;

import android.os.Build;

public interface ScalaConstants  {

    public static final String APK_UPDATE_FILE_RELATIVE_PATH = "/apk_update";
    public static final String DO_LOGCAT_DUMP_FILE_RELATIVE_PATH = "/do_logcat_dump";

    public static final boolean DEFAULT_ENABLE_WATCHDOG = true;

    public static final String PLAYER_PACKAGE_NAME           = "com.priroto.player";
    public static final String NETIC_REST_LOG_ERROR_URI      = "http://127.0.0.1:9090/log_error";
    /**
     * Default for InstallConfig's player-data path. MySQLiteHelper appends
     * WATCHDOG_DATABASE_RELATIVE_NAME to whatever that path currently holds.
     */
    public static final String PLAYER_DATA_FILES_PATH        = "/data/data/com.priroto.player/files/player_data";
    public static final String PLAYER_PACKAGE_FILES_PATH     = "/data/data/com.priroto.player/files";
    public static final String INTERNAL_STORAGE_PLAYER_SUBPATH = "/player_data";
    public static final String NETIC_LOG_RELATIVE_PATH = "/Log";

    public static final boolean STORE_LOGS_ON_CONTENT_PARTITION = false;
    public static final String INSTALL_INI = "install.ini";
    public static final String NET5_INI = "net5.ini";

    public static final boolean SHELL_DEBUG_PRINT = true; //debugging

    /**
     * Appended to the install player-data path. With the default path this gives
     * /data/data/com.priroto.player/files/player_data/Internal/watchdog_db.db3.
     */
    public static final String WATCHDOG_DATABASE_RELATIVE_NAME = "/Internal/watchdog_db.db3";
    /**
     * Passed to SQLiteOpenHelper as the schema version. Raising it makes MySQLiteHelper.onUpgrade
     * drop and recreate the table, which loses the stored heartbeats.
     */
    public static final int WATCHDOG_DATABASE_VERSION = 1;
    /**
     * A bare file name, separate from WATCHDOG_DATABASE_RELATIVE_NAME, which is the name
     * MySQLiteHelper actually opens.
     */
    public static final String WATCHDOG_DATABASE_NAME = "watchdog_db.db3";

    public static final String TABLE_WATCHDOG_NAME = "watchdog";

    /**
     * DATABASE_CREATE lists the columns as _id, apk_heartbeat, netic_heartbeat, runic_heartbeat.
     * That order fixes the indexes 0 to 3 that WatchdogDao.cursorToWdObj reads after SELECT *, so
     * reordering them there changes what each index returns.
     */
    public static final String COLUMN_WATCHDOG_ID = "_id";
    public static final String COLUMN_WATCHDOG_APK_HEARTBEAT = "apk_heartbeat";
    public static final String COLUMN_WATCHDOG_NETIC_HEARTBEAT = "netic_heartbeat";
    public static final String COLUMN_WATCHDOG_RUNIC_HEARTBEAT = "runic_heartbeat";

    /**
     * Port paired with the REST_ request paths below.
     */
    public static final int WATCHDOG_REST_SERVER_PORT = 9002;
    public static final String REST_APK_HB = "/apk_heartbeat";
    public static final String REST_NETIC_HB = "/netic_heartbeat";
    public static final String REST_RUNIC_HB = "/runic_heartbeat";
    public static final String REST_FORCE_DISABLE_WATCHDOG = "/force_disable_watchdog";
    public static final String REST_RELOAD_CONFIG_WATCHDOG = "/reload_config_watchdog";
    public static final String REST_NO_FORCE_DISABLE_WATCHDOG = "/no_force_disable_watchdog";


    // lowest SDK level on which the watchdog may be enabled
    public static final int ENABLE_WATCHDOG_FROM = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static final int HB_OVERDUE = 60000 * 7;

    // Database creation sql statement
    public static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_WATCHDOG_NAME + " (" + COLUMN_WATCHDOG_ID
            + " integer primary key not null, "
            + COLUMN_WATCHDOG_APK_HEARTBEAT+ " TEXT,"
            + COLUMN_WATCHDOG_NETIC_HEARTBEAT+ " TEXT,"
            + COLUMN_WATCHDOG_RUNIC_HEARTBEAT+ " TEXT"
            + ");";


}
