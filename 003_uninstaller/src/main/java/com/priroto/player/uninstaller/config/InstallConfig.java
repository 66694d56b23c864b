/*
 * Holds the uninstaller's install settings in one shared, mutable instance: the manufacturer, the
 * player data path and whether logs go on the content partition. The instance is created when the
 * class loads and starts from ScalaConstants defaults. Any setter call changes what every later
 * getter call sees.
 */
package com.priroto.player.uninstaller.config;

public class InstallConfig {

	/**
	 * Created eagerly at class load, so the getter never returns null.
	 */
	private static final InstallConfig instance = new InstallConfig();

	public static InstallConfig getInstallConfigSingleton() {
		return instance;
	}

	private InstallConfig() {
	}

	private String MANUFACTURER = ScalaConstants.DEFAULT_MANUFACTURER;
	private String INSTALL_PLAYER_DATA_PATH = ScalaConstants.PLAYER_DATA_FILES_PATH;
	/**
	 * Starts from a literal false, not from ScalaConstants.STORE_LOGS_ON_CONTENT_PARTITION, so
	 * changing that constant leaves this default unchanged.
	 */
	private boolean STORE_LOGS_ON_CONTENT_PARTITION = false;

	/**
	 * @return the mANUFACTURER
	 */
	public String getMANUFACTURER() {
		return MANUFACTURER;
	}

	/**
	 * @param mANUFACTURER
	 *            the mANUFACTURER to set
	 */
	public void setMANUFACTURER(String mANUFACTURER) {
		MANUFACTURER = mANUFACTURER;
	}

	/**
	 * @return the iNSTALL_PLAYER_DATA_PATH
	 */
	public String getINSTALL_PLAYER_DATA_PATH() {
		return INSTALL_PLAYER_DATA_PATH;
	}

	/**
	 * @param iNSTALL_PLAYER_DATA_PATH
	 *            the iNSTALL_PLAYER_DATA_PATH to set
	 */
	public void setINSTALL_PLAYER_DATA_PATH(String iNSTALL_PLAYER_DATA_PATH) {
		INSTALL_PLAYER_DATA_PATH = iNSTALL_PLAYER_DATA_PATH;
	}

	/**
	 * @return the sTORE_LOGS_ON_CONTENT_PARTITION
	 */
	public boolean isSTORE_LOGS_ON_CONTENT_PARTITION() {
		return STORE_LOGS_ON_CONTENT_PARTITION;
	}

	/**
	 * @param sTORE_LOGS_ON_CONTENT_PARTITION
	 *            the sTORE_LOGS_ON_CONTENT_PARTITION to set
	 */
	public void setSTORE_LOGS_ON_CONTENT_PARTITION(boolean sTORE_LOGS_ON_CONTENT_PARTITION) {
		STORE_LOGS_ON_CONTENT_PARTITION = sTORE_LOGS_ON_CONTENT_PARTITION;
	}

}
