/*
 * Holds one process-wide, mutable set of install settings: a manufacturer label, the player data
 * directory and whether logs go to the content partition. The eagerly built instance starts from
 * defaults taken from ScalaConstants. Other code, such as MySQLiteHelper, reads the data path
 * through this singleton, so a new path must be set before that code runs.
 */
package com.priroto.player.configui.config;

// Installation configuration singleton
public class InstallConfig {

    private static final InstallConfig instance = new InstallConfig(); // The instance of the class that is created during class loading

    private String MANUFACTURER;

    private String INSTALL_PLAYER_DATA_PATH;

    private boolean STORE_LOGS_ON_CONTENT_PARTITION;

    /**
     * Gets the InstallConfig singleton.
     *
     * @return InstallConfig singleton
     */
    public static InstallConfig getInstallConfigSingleton() {
        return instance;
    }

    // Singleton pattern => no new
    private InstallConfig() {
        MANUFACTURER = "Not set";
        // Base directory that other paths are appended to; for example, the NetIC database ends up
        // at this value plus /Internal/netic.db3.
        INSTALL_PLAYER_DATA_PATH = ScalaConstants.PLAYER_DATA_FILES_PATH;
        STORE_LOGS_ON_CONTENT_PARTITION = ScalaConstants.STORE_LOGS_ON_CONTENT_PARTITION;
    }

    public String getMANUFACTURER() {
        return MANUFACTURER;
    }

    public void setMANUFACTURER(String MANUFACTURER) {
        this.MANUFACTURER = MANUFACTURER;
    }

    public String getINSTALL_PLAYER_DATA_PATH() {
        return INSTALL_PLAYER_DATA_PATH;
    }

    public void setINSTALL_PLAYER_DATA_PATH(String INSTALL_PLAYER_DATA_PATH) {
        this.INSTALL_PLAYER_DATA_PATH = INSTALL_PLAYER_DATA_PATH;
    }

    public boolean isSTORE_LOGS_ON_CONTENT_PARTITION() {
        return STORE_LOGS_ON_CONTENT_PARTITION;
    }

    public void setSTORE_LOGS_ON_CONTENT_PARTITION(boolean STORE_LOGS_ON_CONTENT_PARTITION) {
        this.STORE_LOGS_ON_CONTENT_PARTITION = STORE_LOGS_ON_CONTENT_PARTITION;
    }
}
