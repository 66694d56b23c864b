/*
 * Shared constants for the uninstaller: package names, on-device paths, local watchdog URLs, file
 * names and flags. Interface fields are implicitly static and final, so each is a constant.
 */
package com.priroto.player.uninstaller.config;

public interface ScalaConstants {
	
	public final String PLAYER_PACKAGE_NAME = "com.priroto.player";
	/**
	 * Resolves to /data/data/com.priroto.player/files.
	 */
	public final String PLAYER_PACKAGE_FILES_PATH = "/data/data/" + PLAYER_PACKAGE_NAME + "/files";
	/**
	 * Spelled out in full rather than built from PLAYER_PACKAGE_FILES_PATH and
	 * INTERNAL_STORAGE_PLAYER_SUBPATH, though it equals their concatenation.
	 */
	public final String PLAYER_DATA_FILES_PATH = "/data/data/" + PLAYER_PACKAGE_NAME + "/files/player_data";
	/**
	 * Both watchdog URLs target the same loopback port 9002 and differ only in path.
	 */
	public final String WATCHDOG_FORCE_DISABLE_URL = "http://127.0.0.1:9002/force_disable_watchdog";
	public final String WATCHDOG_NO_FORCE_DISABLE_URL = "http://127.0.0.1:9002/no_force_disable_watchdog";
	public final String UPDATER_PACKAGE_NAME = "com.priroto.player.updater";
	public final String WATCHDOG_PACKAGE_NAME = "com.priroto.player.watchdog";
	public final String CONFIG_PACKAGE_NAME = "com.priroto.player.configui";
	public final String INSTALL_INI = "install.ini";
	public final String NET5_INI = "net5.ini";
	public final boolean SHELL_DEBUG_PRINT = true; 
	public final String DEFAULT_MANUFACTURER = "debug";
	public final String LOGGER_NAME = "ScalaPlayerUninstaller";
	public final String INTERNAL_STORAGE_PLAYER_SUBPATH = "/player_data";
	public final String NETIC_LOG_RELATIVE_PATH = "/Log";
	public final boolean STORE_LOGS_ON_CONTENT_PARTITION = false;
	public final String NOT_SET = "__null or not set__";
}
