/*
 * Gathers compile-time settings shared by the config UI: file locations under the player package's
 * private files directory, names of persisted config files, local ports and REST endpoints. Path
 * constants are built by concatenation, so PLAYER_DATA_FILES_PATH resolves to
 * /data/data/com.priroto.player/files/player_data. InstallConfig copies that path and the log flag
 * as its defaults.
 */
package com.priroto.player.configui.config;

import android.os.Environment;

public interface ScalaConstants {

    /** DEFINE MODE */

    public static final boolean HTTPS_TRUST_ALL_HOSTS = true;

    public static final boolean STORE_LOGS_ON_CONTENT_PARTITION = false;

    public static final String NOT_SET = "__null or not set__";

    public static final String LOGGER_NAME = "ScalaPlayerConfig";

    /** PLAYER DATA, ASSETS, SCRIPT ETC... **/

    // Player package name
    public static final String PLAYER_PACKAGE_NAME = "com.priroto.player";

    /**
     * Application-private files directory of the player package; PLAYER_DATA_FILES_PATH is derived
     * from it.
     */
    public static final String PLAYER_PACKAGE_FILES_PATH = "/data/data/" + PLAYER_PACKAGE_NAME + "/files";

    // Default player partition path
    public static final String PLAYER_DATA_FILES_PATH = PLAYER_PACKAGE_FILES_PATH + "/player_data";

    // Sub-path from PLAYER_DATA_FILES_PATH
    public static final String INTERNAL_STORAGE_PLAYER_SUBPATH = "/player_data";

    /** Local persisted configs **/

    // NetIC database, relative to the player data path
    public static final String NETIC_DB_RELATIVE_PATH = "/Internal/netic.db3";

    // NetIC logs, relative to the player data path
    public static final String NETIC_LOG_RELATIVE_PATH = "/Log";

    // Install config
    public static final String INSTALL_INI = "install.ini";

    // NET5 config
    public static final String NET5_INI = "net5.ini";

    /** CONFIGURATION UI **/

    // Default reboot time
    public static final String DEFAULT_REBOOT_TIME  = "3";

    public static final int HTTP_SERVER_PORT = 19001;

    public static final String CONFIGIC_ZIP_NAME = "configic.zip";

    public static final String CONFIGIC_PATH = "/configic.html";

    /**
     * Evaluated once, when the interface is first initialized, so it holds the external storage
     * root at that moment; MyTrustManager loads an optional extra CA certificate from this file.
     */
    public static final String CUSTOM_CACERTS_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ScalaConstants.PLAYER_PACKAGE_NAME + "/cacerts.pem";

    /** CONFIGURATION REST SERVER **/

    // Netic REST API to shutdown player
    public static final String NETIC_REST_SHUTDOWN_PLAYER_URI = "http://127.0.0.1:9091/shutdown_android_player";

    public static final String REST_RELOAD_CONFIG_WATCHDOG = "http://127.0.0.1:9002/reload_config_watchdog";
    
    // URL of config rest server called by this application
    public static final String REST_SERVER_URL = "http://localhost";

    // Rest URI to cancel configuration
    public static final String REST_SERVER_CANCEL_URL = "/cancel";

    // Rest URI to get current installation configuration
    public static final String REST_SERVER_GET_CONFIG_URL = "/get_config";

    /**
     * Path appended to REST_SERVER_URL, like the cancel and get-config paths above.
     */
    public static final String REST_SERVER_SAVE_CONFIG_URL = "/save_config";

}
