/*
 * The install settings are shared through one eagerly created instance, whose defaults come from
 * ScalaConstants. UpdateApkService overwrites them: the data path and log flag from install.ini,
 * and the manufacturer from the start intent. The fields are plain and unsynchronized, and readers
 * see whatever was set last.
 */
package com.priroto.player.updater.config;

/**
 * Singleton holding the install configuration of the updater.
 */
public class InstallConfig {


    private static final InstallConfig instance = new InstallConfig();

    /**
     * The folder where UpdateApkService looks for logback-updater.xml; it is replaced only when
     * install.ini enables STORE_LOGS_ON_CONTENT_PARTITION and gives STORAGE_ROOT.
     */
    private String INSTALL_PLAYER_DATA_PATH = ScalaConstants.PLAYER_DATA_FILES_PATH;
    private boolean STORE_LOGS_ON_CONTENT_PARTITION = ScalaConstants.STORE_LOGS_ON_CONTENT_PARTITION;

    private String MANUFACTURER = "Not Set";  // set by UpdateApkService

    public static InstallConfig getInstallConfigSingleton() {
        return instance;
    }

    private InstallConfig() {
    }

    public String getINSTALL_PLAYER_DATA_PATH() {
        return INSTALL_PLAYER_DATA_PATH;
    }

    public void setINSTALL_PLAYER_DATA_PATH(String iNSTALL_PLAYER_DATA_PATH) {
        INSTALL_PLAYER_DATA_PATH = iNSTALL_PLAYER_DATA_PATH;
    }

    public boolean isSTORE_LOGS_ON_CONTENT_PARTITION() {
        return STORE_LOGS_ON_CONTENT_PARTITION;
    }

    public void setSTORE_LOGS_ON_CONTENT_PARTITION(boolean sTORE_LOGS_ON_CONTENT_PARTITION) {
        STORE_LOGS_ON_CONTENT_PARTITION = sTORE_LOGS_ON_CONTENT_PARTITION;
    }

    public String getMANUFACTURER() {
        return MANUFACTURER;
    }

    public void setMANUFACTURER(String mANUFACTURER) {
        MANUFACTURER = mANUFACTURER;
    }
}
