/*
 * Maintenance job kinds: three for players, two for media servers.
 */
package com.priroto.player.maintenance;

public enum JobTypes {
	/* Players: */
	ANDROID_REBOOT,
	ANDROID_LOGCAT,
	ANDROID_UPDATE,
	/* Media Servers: */
	IADEA_FIRMWARE_UPDATE,
	WS_FIRMWARE_UPDATE
}
