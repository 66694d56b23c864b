/*
 * Holds install-time settings in one eagerly created instance returned to every caller of
 * getInstallConfigSingleton. It covers the watchdog enable and force-disable flags, the
 * player-data directory, the log-location flag and a manufacturer string. Values start from fixed
 * defaults and change only through the setters. MySQLiteHelper reads the data path from it when it
 * builds the database file name.
 */
package com.priroto.player.watchdog.config;

import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallConfig  {

    /**
     * Not final so that postloggerInit can replace it once logging is set up.
     */
    private static  Logger Log = LoggerFactory.getLogger(InstallConfig.class);
    private static final InstallConfig instance = new InstallConfig();

    private boolean ENABLE_WATCHDOG = true;
    private boolean FORCE_DISABLE_WATCHDOG = false;

    private String INSTALL_PLAYER_DATA_PATH = ScalaConstants.PLAYER_DATA_FILES_PATH;

    private boolean STORE_LOGS_ON_CONTENT_PARTITION = false;

    private String MANUFACTURER = "Not Set";

    public static InstallConfig getInstallConfigSingleton(){
        return instance;
    }


    private InstallConfig()
    {
    }

    public void postloggerInit() {
        Log = LoggerFactory.getLogger(InstallConfig.class);
    }


    public boolean isENABLE_WATCHDOG() {
        // True only when the flag is set and the device SDK level is at least
        // ENABLE_WATCHDOG_FROM. With the flag true, SDK level 10 gives false and 14 or above gives
        // true. FORCE_DISABLE_WATCHDOG is not consulted here.
        return ENABLE_WATCHDOG  && ScalaConstants.ENABLE_WATCHDOG_FROM<=Build.VERSION.SDK_INT;
    }

    public void setENABLE_WATCHDOG(boolean ENABLE_WATCHDOG) {
        this.ENABLE_WATCHDOG = ENABLE_WATCHDOG;
    }

    public String getINSTALL_PLAYER_DATA_PATH() {
        return INSTALL_PLAYER_DATA_PATH;
    }

    public void setINSTALL_PLAYER_DATA_PATH(String INSTALL_PLAYER_DATA_PATH) {
        this.INSTALL_PLAYER_DATA_PATH = INSTALL_PLAYER_DATA_PATH;
    }

    public boolean isSTORE_LOGS_ON_CONTENT_PARTITION() {
        return STORE_LOGS_ON_CONTENT_PARTITION ;
    }

    public void setSTORE_LOGS_ON_CONTENT_PARTITION(boolean STORE_LOGS_ON_CONTENT_PARTITION) {
        this.STORE_LOGS_ON_CONTENT_PARTITION = STORE_LOGS_ON_CONTENT_PARTITION;
    }

    public boolean isFORCE_DISABLE_WATCHDOG() { return FORCE_DISABLE_WATCHDOG; }

    public void setFORCE_DISABLE_WATCHDOG(boolean FORCE_DISABLE_WATCHDOG) {
        this.FORCE_DISABLE_WATCHDOG = FORCE_DISABLE_WATCHDOG;
    }

    public boolean isInstallPathMounted() {
        // Returns true unconditionally.
        return true;
    }

    public String getMANUFACTURER() { return MANUFACTURER; }

    public void setMANUFACTURER(String MANUFACTURER) { this.MANUFACTURER = MANUFACTURER; }
}
