/*
 * Declares cache operations keyed by target file name: start or interrupt a download, test for a
 * file, delete one or all.
 */
package com.priroto.player.render;

public interface CacheAware {
	public abstract void downloadFile(String url, String targetFileName);
	
	public abstract boolean cachedFileExists(String targetFileName);
	
	public abstract void interruptDownloadFile(String url, String targetFileName);
	
	public abstract void deleteCachedFile(String cachedTargetFileName);
	
	public abstract void deleteAllCachedFiles();
}
