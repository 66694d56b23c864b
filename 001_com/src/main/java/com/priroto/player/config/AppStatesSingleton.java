/*
 * Keeps two process-wide timestamps, the last video start and stop, in one instance built when the
 * class loads and reached through getAppStatesSingleton. Both values are plain longs that callers
 * read and overwrite.
 */
package com.priroto.player.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppStatesSingleton {

	private static final Logger Log = LoggerFactory.getLogger(AppStatesSingleton.class);
	
	private static final AppStatesSingleton instance = new AppStatesSingleton();
	public static AppStatesSingleton getAppStatesSingleton() {return instance;}
	/**
	 * Starts at -1 and stays there until setLastVideoStart is called, as lastVideoStop does with
	 * its own setter.
	 */
	private long lastVideoStart = -1;
	private long lastVideoStop = -1;
	
	private AppStatesSingleton() {

	}

	public long getLastVideoStart() {
		return lastVideoStart;
	}

	public void setLastVideoStart(long lastVideoStart) {
		this.lastVideoStart = lastVideoStart;
	}

	public long getLastVideoStop() {
		return lastVideoStop;
	}

	public void setLastVideoStop(long lastVideoStop) {
		this.lastVideoStop = lastVideoStop;
	}
	
}
