/*
 * Declares log writes at four levels plus a way to change the logging level by name.
 */
package com.priroto.player.render;

public interface LogAware {
	public abstract void logDebug(String str);
	
	public abstract void logInfo(String str);
	
	public abstract void logError(String str);
	
	public abstract void logWarn(String str);
	
	public abstract void setLoggerLevel(String level);
}
