/*
 * Lifecycle states a maintenance job can report, from UNKNOWN to RETRYING.
 */
package com.priroto.player.maintenance;

public enum JobStates {
	UNKNOWN,
	READY,
	RUNNING,
	SUCCESS,
	ERROR,
	REBOOTING,
	RETRYING
}
