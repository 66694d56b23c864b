/*
 * Holds install-wide settings in one instance built at class load: manufacturer strings, the
 * content and player-data paths, a log-partition flag and a disk-space limit. The nested
 * NeticConfig singleton fetches that limit with an HTTP POST of "param=LIMIT_DISK_SPACE" through
 * HttpWs. On success the response body is parsed as an int and stored on the outer instance if it
 * is positive. On failure the same callback waits ten seconds and posts again.
 */
package com.priroto.player.config;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.priroto.player.support.HttpCallback;
import com.priroto.player.support.HttpWs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallConfig{
	private static Logger Log = LoggerFactory.getLogger(InstallConfig.class);
	
	/**
	 * Fetches the static logger again from LoggerFactory, replacing the one obtained when the
	 * class loaded.
	 */
	public void postloggerInit() {
		Log = LoggerFactory.getLogger(InstallConfig.class);
	}
	
	private static final InstallConfig instance = new InstallConfig();
	private static final NeticConfig neticConfigInstance = new NeticConfig();
	
	public static InstallConfig getInstallConfigSingleton() {return instance;}
	public static NeticConfig getNeticConfigInstanceSingleton() {return neticConfigInstance;}
	
	private InstallConfig() {
	    
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NeticConfig {
	
		/**
		 * Static and never reset, so across the whole process at most nine retries are made. Once
		 * it reaches 10, later failures only log, even after a new getNeticConfig call.
		 */
		static int tries = 0;
		
		HttpCallback cb = new HttpCallback(){
			@Override
			public void onSuccess(String result) {
				int newLimit = -1;
				try {
					// A non-numeric or empty body throws here and leaves newLimit at -1, so the
					// stored limit is kept. For example, "500" sets 500, while "0" or "-3" is
					// ignored.
					newLimit = Integer.parseInt(result);
				} catch (Exception e){
				}
				
				if (newLimit > 0){
					instance.setLIMIT_DISK_SPACE(newLimit);
				}
			}

			@Override
			public void onFailure(Exception e) {
				Log.warn("Failed to get LIMIT_DISK_SPACE from pyNetIC", e);
				retryGetNeticConfig();
			}
			
			private void retryGetNeticConfig(){
				tries++;
				if(tries < 10){
					// Blocks the calling thread for ten seconds before the request is rebuilt.
					try { Thread.sleep(10000); } catch (InterruptedException e) {e.printStackTrace();}
					String param = "param=LIMIT_DISK_SPACE"; 
					HttpWs settingsRequest = new HttpWs("POST", cb,  ScalaConstants.NETIC_REST_GET_NETIC_SETTINGS_URI, param, "application/x-www-form-urlencoded");
					// From HONEYCOMB_MR2 on, the request goes to AsyncTask's shared thread pool;
					// below that, plain execute is used.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						settingsRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
			    			settingsRequest.execute();
			    		}
				} 
			}	
		};
		
		private NeticConfig() {}
		
		public void getNeticConfig() { 
			String param = "param=LIMIT_DISK_SPACE"; 
			HttpWs settingsRequest = new HttpWs("POST", cb,  ScalaConstants.NETIC_REST_GET_NETIC_SETTINGS_URI, param, "application/x-www-form-urlencoded");
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    			settingsRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	    		} else {
	    			settingsRequest.execute();
	    		}
		}
		
	}
	
	private String MANUFACTURER_EXTRAS = "Not Set";
	private String MANUFACTURER = "Not Set";
	private int LIMIT_DISK_SPACE = -1;

	public String getMANUFACTURER_EXTRAS() {
		return MANUFACTURER_EXTRAS;
	}

	public void setMANUFACTURER_EXTRAS(String mANUFACTURER_EXTRAS) {
		MANUFACTURER_EXTRAS = mANUFACTURER_EXTRAS;
	}

	public String getMANUFACTURER() {
		return MANUFACTURER;
	}

	public void setMANUFACTURER(String mANUFACTURER) {
		MANUFACTURER = mANUFACTURER;
	}

	public int getLIMIT_DISK_SPACE() {
		return LIMIT_DISK_SPACE;
	}

	public void setLIMIT_DISK_SPACE(int lIMIT_DISK_SPACE) {
		LIMIT_DISK_SPACE = lIMIT_DISK_SPACE;
	}

	public boolean isSTORE_LOGS_ON_CONTENT_PARTITION() {
		return STORE_LOGS_ON_CONTENT_PARTITION;
	}

	public void setSTORE_LOGS_ON_CONTENT_PARTITION(
			boolean sTORE_LOGS_ON_CONTENT_PARTITION) {
		STORE_LOGS_ON_CONTENT_PARTITION = sTORE_LOGS_ON_CONTENT_PARTITION;
	}

	public String getINSTALL_PLAYER_DATA_PATH() {
		return INSTALL_PLAYER_DATA_PATH;
	}

	public void setINSTALL_PLAYER_DATA_PATH(String iNSTALL_PLAYER_DATA_PATH) {
		this.INSTALL_PLAYER_DATA_PATH = iNSTALL_PLAYER_DATA_PATH;
	}
	
	public String getINSTALL_CONTENT_PATH() {
		return INSTALL_CONTENT_PATH;
	}

	public void setINSTALL_CONTENT_PATH(String iNSTALL_CONTENT_PATH) {
		this.INSTALL_CONTENT_PATH = iNSTALL_CONTENT_PATH;
	}
	
	/**
	 * Returns true on every call without checking the mount state, and logs a warning each time.
	 */
	public boolean isInstallPathMounted(){
		Log.warn("Won't check if " + this.INSTALL_CONTENT_PATH + " is mounted, just assume it is mounted");
		return true;
	}
	/**
	 * These initializers run when the single instance is built during class loading, so the
	 * external storage path is read once.
	 */
	private String INSTALL_CONTENT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String INSTALL_PLAYER_DATA_PATH = ScalaConstants.PLAYER_PACKAGE_FILES_PATH;
	
	private boolean STORE_LOGS_ON_CONTENT_PARTITION = false;
	
}
