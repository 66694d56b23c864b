/*
 * Holds the updater's fixed paths, endpoints and defaults as interface constants.
 */
package com.priroto.player.updater.config;

public interface ScalaConstants {

    public static final String PLAYER_PACKAGE_NAME = "com.priroto.player";

    public static final String INTERNAL_STORAGE_PLAYER_SUBPATH = "/player_data";

    public static final String PLAYER_DATA_FILES_PATH = "/data/data/com.priroto.player/files/player_data";

    public static final String INSTALL_INI = "install.ini";

    /**
     * The parent of PLAYER_DATA_FILES_PATH; INSTALL_INI is read from here.
     */
    public static final String PLAYER_PACKAGE_FILES_PATH = "/data/data/com.priroto.player/files";

    public static final String NETIC_LOG_RELATIVE_PATH = "/Log";

    /**
     * PackageInstallObserver posts failed-install messages to this endpoint.
     */
    public static final String NETIC_REST_LOG_ERROR_URI = "http://127.0.0.1:9090/log_error";

    public static final String WATCHDOG_NO_FORCE_DISABLE_URL = "http://127.0.0.1:9002/no_force_disable_watchdog";

    public static final boolean SHELL_DEBUG_PRINT = true;

    /**
     * Default for InstallConfig; while it stays false, STORAGE_ROOT from install.ini is ignored.
     */
    public static final boolean STORE_LOGS_ON_CONTENT_PARTITION = false;

}
