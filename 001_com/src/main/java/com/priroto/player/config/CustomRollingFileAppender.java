/*
 * Extends logback's rolling file appender so that events are written only while the player data
 * path has at least 20 MB free. Free space is measured through Android's StatFs once every 101
 * appends, and the result is kept between checks.
 */
package com.priroto.player.config;

import android.os.StatFs;

import ch.qos.logback.core.rolling.RollingFileAppender;

public class CustomRollingFileAppender extends RollingFileAppender<Object> {

	/**
	 * Static, so the counter and the flag are shared by every instance of this appender.
	 */
	private static int appendCount = 0;
	private static boolean enoughSpace = true;
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	
	@Override
	protected void append(Object event) {
		appendCount++;
		// Re-check the free space (in MB) every 100 appends
		if(appendCount > 100){
			appendCount = 0;
			try {
				StatFs sf = new StatFs(installConfig.getINSTALL_PLAYER_DATA_PATH());
				long availBlocks = sf.getAvailableBlocks();
				long blockSize = sf.getBlockSize();
				// For example, 5,000 free blocks of 4,096 bytes is 20,480,000 bytes, which
				// integer-divides by 1,048,576 to 19 MB. That is below LIMIT, so appending stops
				// until a later check finds 20 MB or more.
				long freeSize = (availBlocks * blockSize)/ (1024 * 1024);
				final int LIMIT = 20;
				if (freeSize < LIMIT){
					enoughSpace = false;
				} else {
					enoughSpace = true;
				}
			} catch (Exception e){
				// Fall back to enabling this appender
				enoughSpace = true;
			}
		}
		if(enoughSpace){
			super.append(event);
		}
	}
	
}
