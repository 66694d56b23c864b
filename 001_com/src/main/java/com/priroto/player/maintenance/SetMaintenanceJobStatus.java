/*
 * Reports the outcome of maintenance jobs (reboot, APK update, firmware update) by posting
 * form-encoded status strings to the job status REST URI. The constructor checks each job's flag
 * file under the player data path and, for each one present, starts a background task that waits
 * five seconds, loads the job uuid, offset and expected version from the flag file as Java
 * properties, picks SUCCESS or ERROR and posts the message. Each post carries a callback that
 * re-posts on failure until a retry limit is reached, then sends one last message carrying
 * clean_flag_file_name. For IAdea devices the installed firmware version is fetched first through
 * a token request and a firmware info request, and their callbacks chain into the firmware status
 * task. The data shared along that static chain lives in static fields.
 */
package com.priroto.player.maintenance;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.priroto.player.ScriptApplication;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.manufacturer.ws.DeviceApi;
import com.priroto.player.support.HttpCallback;
import com.priroto.player.support.HttpPostString;
import com.priroto.player.support.HttpWs;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetMaintenanceJobStatus {
	/**
	 * Shared by the outer class and all nested tasks and callbacks, including the static ones, so
	 * it is static.
	 */
	private static final Logger Log = LoggerFactory.getLogger(SetMaintenanceJobStatus.class);
	private static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	/**
	 * Instance counters read and bumped by the callbacks of the inner (non-static) tasks. Each
	 * counts failed posts for one job and bounds its retry loop.
	 */
	private int nbRetryReboot = 0;
	private int nbRetryApkUpdate = 0;
	/**
	 * Static because both the IAdea and the W&S firmware callbacks live in static nested classes.
	 * The two share this one counter, and the constructor resets it, so each new instance starts a
	 * fresh retry budget.
	 */
	private static int nbRetryFirmwareUpdate = 0;
	/**
	 * Filled by doInBackground from the flag file and read again by the retry code, which rebuilds
	 * the message from these fields instead of keeping the first one.
	 */
	private String rebootJobUuid;
	private String rebootJobOffset;
	private String apkUpdateJobUuid;
	private String apkUpdateJobOffset;
	/**
	 * Static so the static firmware tasks and their callbacks can store the uuid, offset and
	 * outcome, which later retries read.
	 */
	private static String firmwareUpdateJobUuid;
	private static String firmwareUpdateJobOffset;
	private boolean apkUpdateStatus;
	private static boolean firmwareUpdateStatus;
	/**
	 * Set by cbGetAccessToken from the token response and appended to the firmware info URL. If
	 * the token call or its parse fails, the previous value is kept.
	 */
	private static String access_token = "";
	/**
	 * Overwritten by cbGetFirmwareInfo with the version reported by the device. If that call or
	 * its parse fails, this message text stays and is what the IAdea task compares the expected
	 * version against.
	 */
	private static String firmwareVersion = "Failed to get firmwareVersion from IAdea firmwareInfo REST service";
	
	/**
	 * Used for the final message after retries run out: it ignores both outcomes, so that last
	 * post is never retried and the retry chain ends there.
	 */
	public static final HttpCallback voidCallbackSetJobStatus = new HttpCallback() {

    	@Override
		public void onSuccess(String result) {
		}
	
		@Override
		public void onFailure(Exception e) {
		}
	};
	
	/**
	 * Non-static inner class, so its doInBackground and callback read and write the outer
	 * instance's reboot fields and counter.
	 */
	public class AsyncSendRebootStatus extends AsyncTask<String, Integer, String> {
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(String... unused) {
			try {
				// Get reboot file properties, will contain JOB_UUID and JOB_OFFSET
				
			   	// Wait before sending the job status
				try {
					// Runs on a background thread, so the five second pause does not block the
					// caller. An interrupt only cuts the wait short, and the status is still sent.
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					// Restore interrupted state...
					Thread.currentThread().interrupt();
				}
				
				String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.REBOOT_FILE_RELATIVE_PATH;
				File flagFile = new File(fname);
				
				// The constructor checked this file already, but if it is gone by now nothing is
				// sent and nothing is logged, unlike the APK and firmware tasks, which throw.
				if (flagFile.exists()) {
					Properties pro = new Properties();
					// Properties.load reads key=value lines; a missing uuid or offset key yields
					// null, which is then concatenated into the message as the text null.
					try (FileInputStream in = new FileInputStream(flagFile)) { pro.load(in); }
					rebootJobUuid = pro.getProperty("uuid");
					rebootJobOffset = pro.getProperty("offset");
					
					Log.debug("Reboot JOB_UUID="+rebootJobUuid);
					Log.debug("Reboot JOB_OFFSET="+rebootJobOffset);
		
					// A reboot is always reported as SUCCESS; finding the flag file is the only
					// check made.
					// job_type and job_state are sent as enum ordinals. Reordering or inserting
					// constants in JobTypes or JobStates changes the numbers the local service
					// receives.
					String msg = "job_type="+Integer.toString(JobTypes.ANDROID_REBOOT.ordinal())+"&job_uuid="+rebootJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+rebootJobOffset+"&msg="+ScalaConstants.ANDROID_REBOOT_SUCCEED;
				    // The callback given here is what drives retries: on failure it rebuilds the
				    // same message and posts again with itself as callback.
				    HttpPostString post = new HttpPostString(rebootCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					// From Honeycomb on, a plain execute() runs AsyncTasks one at a time on a
					// single serial executor. The thread pool lets this post run alongside the
					// other sleeping status tasks instead of queueing behind them.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
			} catch (Exception e) {
				// Failed to get reboot file properties
				e.printStackTrace();
				Log.error("Failed to get reboot file properties", e);
			}
			
			return null;
		}
		
		/**
		 * A field of the task, so every retry passes the same callback object and the shared
		 * counter nbRetryReboot bounds the loop.
		 */
		private final HttpCallback rebootCallbackSetJobStatus = new HttpCallback() {
	    	
        	@Override
			public void onSuccess(String result) {
			}
	
			@Override
			public void onFailure(Exception e) {
				Log.warn("", e);
				retrySendJobStatus();
			}
    	
			// Worked example with a limit of 3: the first and second failures (counter 1 and 2)
			// wait five seconds and re-post; the third failure (counter 3) takes the else branch.
			// That makes three posts with this callback, then one final post.
			private void retrySendJobStatus() {
				nbRetryReboot++;
				if (nbRetryReboot < ScalaConstants.NB_SEND_RETRY_MAINTENANCE_JOB_STATUS) {
					Log.debug("Retry sending reboot job status...");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e2) {
						// Restore interrupted state...
						Thread.currentThread().interrupt();
					}
					
					
					// Same message as the first attempt, rebuilt from the uuid and offset stored
					// by doInBackground.
					String msg = "job_type="+Integer.toString(JobTypes.ANDROID_REBOOT.ordinal())+"&job_uuid="+rebootJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+rebootJobOffset+"&msg="+ScalaConstants.ANDROID_REBOOT_SUCCEED;
			    	HttpPostString post = new HttpPostString(rebootCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
				else {
					// For a reboot the final message still sends job_state SUCCESS;
					// clean_flag_file_name=reboot and the retry-failed msg text are what set it
					// apart.
					Log.error("Failed to update reboot job status, job_uuid=" + rebootJobUuid + ", failed after " + nbRetryReboot + " retries, abort.");

					// Send a last job status update that allows the job flag file removal
			    	String msg = "job_type="+Integer.toString(JobTypes.ANDROID_REBOOT.ordinal())+"&job_uuid="+rebootJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+rebootJobOffset+"&clean_flag_file_name=reboot&msg=" + ScalaConstants.SEND_RETRY_MAINTENANCE_JOB_STATUS_FAILED;
			    	// Posted with voidCallbackSetJobStatus, so its own failure is ignored and no
			    	// further retry happens.
			    	HttpPostString post = new HttpPostString(voidCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
			}
		};
	}
	
	/**
	 * Inner class like the reboot task; it stores apkUpdateStatus on the outer instance so retries
	 * resend the same outcome.
	 */
	public class AsyncSendApkUpdateStatus extends AsyncTask<String, Integer, String> {
				
		@Override
		protected String doInBackground(String... unused) {
			try {
				// Get apk_update file properties, will contain JOB_UUID and JOB_OFFSET
				
				// Wait before sending the job status
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					// Restore interrupted state...
					Thread.currentThread().interrupt();
				}
				
				String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.APK_UPDATE_FILE_RELATIVE_PATH;
				File flagFile = new File(fname);
				
				// The throw jumps to the catch below, which logs the error; no status is posted
				// for this job.
				if (!flagFile.exists()) {
					throw new Exception(fname + " does not exist");
				}
				
				Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(flagFile)) { pro.load(in); }
				apkUpdateJobUuid = pro.getProperty("uuid");
				apkUpdateJobOffset = pro.getProperty("offset");
				String svnVersionThatShouldBeInstalled = pro.getProperty("svn");
				// The installed revision comes from install info in the app's files directory, and
				// the expected one from the flag file's svn key.
				String svnVersionInstalled = Utils.getInstallInfoSvnVersion(ScriptApplication.getAppContext().getFilesDir().getAbsolutePath());
				
				Log.info("Version that should be installed = " + svnVersionThatShouldBeInstalled);
				Log.info("Version installed = " + svnVersionInstalled);
				
				// Case-insensitive exact match decides SUCCESS or ERROR. If the svn key is absent,
				// the expected value is null and this call throws; the catch logs it and nothing
				// is posted.
				apkUpdateStatus = svnVersionThatShouldBeInstalled.equalsIgnoreCase(svnVersionInstalled);
				
				Log.debug("ApkUpdate JOB_UUID="+apkUpdateJobUuid);
				Log.debug("ApkUpdate JOB_OFFSET="+apkUpdateJobOffset);
				Log.debug("ApkUpdate status="+apkUpdateStatus);
	
				String msg;
				if (apkUpdateStatus) {
					// Apk update succeed
					msg = "job_type="+Integer.toString(JobTypes.ANDROID_UPDATE.ordinal())+"&job_uuid="+apkUpdateJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+apkUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_APK_UPDATE_SUCCEED;
				} else {
					// Apk update failed
					msg = "job_type="+Integer.toString(JobTypes.ANDROID_UPDATE.ordinal())+"&job_uuid="+apkUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+apkUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_APK_UPDATE_FAILED;
				}
				
			    HttpPostString post = new HttpPostString(apkUpdateCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					post.execute();
				}
			} catch (Exception e) {
				// Failed to get apk_update file properties
				e.printStackTrace();
				Log.error("Failed to get apk_update file properties", e);
			}
			
			return null;
		}
		
		/**
		 * onSuccess takes no action for APK updates; only failures act, by retrying.
		 */
		private final HttpCallback apkUpdateCallbackSetJobStatus = new HttpCallback() {
	    	
        	@Override
			public void onSuccess(String result) {
			}

			private void removeIt(String fname) {
				File apk = new File(fname);
				boolean deleted = apk.delete();
				if (deleted) {
					Log.debug("Succeed to delete " + fname);
				} else {
					Log.error("Failed to delete " + fname);
				}
			}
	
			@Override
			public void onFailure(Exception e) {
				Log.warn("", e);
				retrySendJobStatus();
			}
    	
			private void retrySendJobStatus() {
				nbRetryApkUpdate++;
				if (nbRetryApkUpdate < ScalaConstants.NB_SEND_RETRY_MAINTENANCE_JOB_STATUS) {
					Log.debug("Retry sending apkUpdate job status...");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e2) {
						// Restore interrupted state...
						Thread.currentThread().interrupt();
					}

					String msg;
					// Re-sends the outcome computed in doInBackground, so a retry never re-reads
					// the flag file or the installed version.
					if (apkUpdateStatus) {
						msg = "job_type="+Integer.toString(JobTypes.ANDROID_UPDATE.ordinal())+"&job_uuid="+apkUpdateJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+apkUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_APK_UPDATE_SUCCEED;
					} else {
						msg = "job_type="+Integer.toString(JobTypes.ANDROID_UPDATE.ordinal())+"&job_uuid="+apkUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+apkUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_APK_UPDATE_FAILED;
					}
			    	HttpPostString post = new HttpPostString(apkUpdateCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
				else {
					// The final message always carries job_state ERROR, whatever apkUpdateStatus
					// was, plus clean_flag_file_name=apk_update.
					Log.error("Failed to update apk update job status, job_uuid=" + apkUpdateJobUuid + ", failed after " + nbRetryApkUpdate + " retries, abort.");

					// Send a last job status update that allows the job flag file removal
					String msg = "job_type="+Integer.toString(JobTypes.ANDROID_UPDATE.ordinal())+"&job_uuid="+apkUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+apkUpdateJobOffset+"&clean_flag_file_name=apk_update&msg=" + ScalaConstants.SEND_RETRY_MAINTENANCE_JOB_STATUS_FAILED;
			    	// Its result is ignored, which ends the retry loop.
			    	HttpPostString post = new HttpPostString(voidCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
			}
		};	
	}
	
	/**
	 * Static, so the static callback chain can start it without an outer instance; for the same
	 * reason it touches only the static firmware fields.
	 */
	public static class AsyncSendIadeaFirmwareUpdateStatus extends AsyncTask<String, Integer, String> {
				
		@Override
		protected String doInBackground(String... unused) {
			try {
				// Get firmware_update file properties, will contain JOB_UUID and JOB_OFFSET
				// and firmware version used to update
				
				// Wait before sending the job status
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					// Restore interrupted state...
					Thread.currentThread().interrupt();
				}
				
				// The IAdea and W&S tasks read the same flag file; the constructor picks which one
				// runs from the manufacturer settings.
				String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.FIRMWARE_UPDATE_FILE_RELATIVE_PATH;
				File flagFile = new File(fname);
				
				if (!flagFile.exists()) {
					throw new Exception(fname + " does not exist");
				}
				
				Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(flagFile)) { pro.load(in); }
				firmwareUpdateJobUuid = pro.getProperty("uuid");
				firmwareUpdateJobOffset = pro.getProperty("offset");
				// The expected firmware version comes from the flag file's version key.
				String versionThatShouldBeInstalled = pro.getProperty("version");
				
				Log.info("Firmware version that should be installed = " + versionThatShouldBeInstalled);
				Log.info("Firmware version installed = " + firmwareVersion);
				
				// Exact case-insensitive match against firmwareVersion as set by
				// cbGetFirmwareInfo. For example, version=3.2.1 matches 3.2.1 but not 3.2.1b. A
				// null version key makes this throw, and the catch logs it with nothing posted.
				firmwareUpdateStatus = versionThatShouldBeInstalled.equalsIgnoreCase(firmwareVersion);
				
				Log.debug("Iadea Firmware Update JOB_UUID="+firmwareUpdateJobUuid);
				Log.debug("Iadea Firmware Update JOB_OFFSET="+firmwareUpdateJobOffset);
				Log.debug("Iadea Firmware Update status="+firmwareUpdateStatus);
	
				String msg;
				if (firmwareUpdateStatus) {
					// Firmware update succeed
					msg = "job_type="+Integer.toString(JobTypes.IADEA_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_IADEA_FIRMWARE_UPDATE_SUCCEED;
				} else {
					// Firmware update failed
					msg = "job_type="+Integer.toString(JobTypes.IADEA_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_IADEA_FIRMWARE_UPDATE_FAILED;
				}
				
			    // Its callback both retries on failure and runs the firmware file cleanup on
			    // success.
			    HttpPostString post = new HttpPostString(iadeaFirmwareUpdateCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					post.execute();
				}
			} catch (Exception e) {
				// Failed to get firmware_update file properties
				e.printStackTrace();
				Log.error("Failed to get firmware_update file properties", e);
			}
			
			return null;
		}
		
		private final HttpCallback iadeaFirmwareUpdateCallbackSetJobStatus = new HttpCallback() {
	    	
        	@Override
			public void onSuccess(String result) {
        		// Runs only after the status post succeeds; iadeaFirmwareCleanup itself deletes
        		// the file only on IADEA2 devices.
        		iadeaFirmwareCleanup();
			}
	
			@Override
			public void onFailure(Exception e) {
				Log.warn("", e);
				retrySendJobStatus();
			}
    	
			private void retrySendJobStatus() {
				// This static counter is shared with the W&S callback and reset only by the
				// constructor.
				nbRetryFirmwareUpdate++;
				if (nbRetryFirmwareUpdate < ScalaConstants.NB_SEND_RETRY_MAINTENANCE_JOB_STATUS) {
					Log.debug("Retry sending Iadea Firmware Update job status...");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e2) {
						// Restore interrupted state...
						Thread.currentThread().interrupt();
					}

					String msg;
					if (firmwareUpdateStatus) {
						msg = "job_type="+Integer.toString(JobTypes.IADEA_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_IADEA_FIRMWARE_UPDATE_SUCCEED;
					} else {
						msg = "job_type="+Integer.toString(JobTypes.IADEA_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_IADEA_FIRMWARE_UPDATE_FAILED;
					}
			    	HttpPostString post = new HttpPostString(iadeaFirmwareUpdateCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
				else {
					// The final message always sends ERROR with
					// clean_flag_file_name=firmware_update. It goes through the void callback, so
					// the cleanup in onSuccess does not run on this path.
					Log.error("Failed to update IAdea firmware update job status, job_uuid=" + firmwareUpdateJobUuid + ", failed after " + nbRetryFirmwareUpdate + " retries, abort.");

					// Send a last job status update that allows the job flag file removal
					String msg = "job_type="+Integer.toString(JobTypes.IADEA_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+firmwareUpdateJobOffset+"&clean_flag_file_name=firmware_update&msg=" + ScalaConstants.SEND_RETRY_MAINTENANCE_JOB_STATUS_FAILED;
			    	HttpPostString post = new HttpPostString(voidCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
			}
		};	
	}
	
	/**
	 * Runs instead of the IAdea task when MANUFACTURER_EXTRAS matches the W&S tag; here the
	 * installed version is read directly through DeviceApi.
	 */
	public static class AsyncSendWsFirmwareUpdateStatus extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... unused) {
			try {
				// Get firmware_update file properties, will contain JOB_UUID and JOB_OFFSET
				// and firmware version used to update
				
				// Wait before sending the job status
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					// Restore interrupted state...
					Thread.currentThread().interrupt();
				}
				
				String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.FIRMWARE_UPDATE_FILE_RELATIVE_PATH;
				File flagFile = new File(fname);
				
				if (!flagFile.exists()) {
					throw new Exception(fname + " does not exist");
				}
				
				Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(flagFile)) { pro.load(in); }
				firmwareUpdateJobUuid = pro.getProperty("uuid");
				firmwareUpdateJobOffset = pro.getProperty("offset");
				String versionThatShouldBeInstalled = pro.getProperty("version");
				
				Log.info("Firmware version that should be installed = " + versionThatShouldBeInstalled);
				// Synchronous call on this background thread; if it throws or returns null, the
				// catch below logs it and no status is posted.
				String fwVersion = DeviceApi.getFirmwareVersion();
				Log.info("Firmware version installed = " + fwVersion);
				
				// Prefix match, unlike the IAdea exact match. For example, installed 1.4.2-r7 with
				// expected 1.4.2 counts as SUCCESS, while installed 1.4 with expected 1.4.2 does
				// not.
				firmwareUpdateStatus = fwVersion.startsWith(versionThatShouldBeInstalled);
				
				Log.debug("W&S Firmware Update JOB_UUID="+firmwareUpdateJobUuid);
				Log.debug("W&S Firmware Update JOB_OFFSET="+firmwareUpdateJobOffset);
				Log.debug("W&S Firmware Update status="+firmwareUpdateStatus);
	
				String msg;
				if (firmwareUpdateStatus) {
					msg = "job_type="+Integer.toString(JobTypes.WS_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_WS_FIRMWARE_UPDATE_SUCCEED;
				} else {
					msg = "job_type="+Integer.toString(JobTypes.WS_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_WS_FIRMWARE_UPDATE_FAILED;
				}
					
			    HttpPostString post = new HttpPostString(wsFirmwareUpdateCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					post.execute();
				}
			} catch (Exception e) {
				// Failed to get firmware_update file properties
				e.printStackTrace();
				Log.error("Failed to get firmware_update file properties", e);
			}
			
			return null;
		}
		
		private final HttpCallback wsFirmwareUpdateCallbackSetJobStatus = new HttpCallback() {
	    	
        	// No cleanup follows a successful W&S post.
        	@Override
			public void onSuccess(String result) {
			}
	
			@Override
			public void onFailure(Exception e) {
				Log.warn("", e);
				retrySendJobStatus();
			}
    	
			private void retrySendJobStatus() {
				// Bumps the same static counter as the IAdea callback.
				nbRetryFirmwareUpdate++;
				if (nbRetryFirmwareUpdate < ScalaConstants.NB_SEND_RETRY_MAINTENANCE_JOB_STATUS) {
					Log.debug("Retry sending WS Firmware Update job status...");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e2) {
						// Restore interrupted state...
						Thread.currentThread().interrupt();
					}
					
					String msg;
					if (firmwareUpdateStatus) {
						msg = "job_type="+Integer.toString(JobTypes.WS_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.SUCCESS.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_WS_FIRMWARE_UPDATE_SUCCEED;
					} else {
						msg = "job_type="+Integer.toString(JobTypes.WS_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+firmwareUpdateJobOffset+"&msg="+ScalaConstants.ANDROID_WS_FIRMWARE_UPDATE_FAILED;
					}
			    	HttpPostString post = new HttpPostString(wsFirmwareUpdateCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
				else {
					// Final message: ERROR with clean_flag_file_name=firmware_update, sent through
					// the void callback so nothing retries after it.
					Log.error("Failed to update W&S firmware update job status, job_uuid=" + firmwareUpdateJobUuid + ", failed after " + nbRetryFirmwareUpdate + " retries, abort.");

					// Send a last job status update that allows the job flag file removal
			    	String msg = "job_type="+Integer.toString(JobTypes.WS_FIRMWARE_UPDATE.ordinal())+"&job_uuid="+firmwareUpdateJobUuid+"&job_state="+Integer.toString(JobStates.ERROR.ordinal())+"&offset="+firmwareUpdateJobOffset+"&clean_flag_file_name=firmware_update&msg=" + ScalaConstants.SEND_RETRY_MAINTENANCE_JOB_STATUS_FAILED;
			    	HttpPostString post = new HttpPostString(voidCallbackSetJobStatus, msg, ScalaConstants.NETIC_REST_SET_JOB_STATUS_URI);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						post.execute();
					}
				}
			}
		};	
	}
	
	/**
	 * Constructing an instance starts the whole reporting run; each job whose flag file exists
	 * gets its own task, and the tasks run independently.
	 */
	public SetMaintenanceJobStatus() {
		nbRetryReboot = 0;
		nbRetryApkUpdate = 0;
		// The instance counters already start at zero, but this static one keeps its count from
		// any earlier instance, so it must be zeroed here.
		nbRetryFirmwareUpdate = 0;
		
		String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.REBOOT_FILE_RELATIVE_PATH;
		File flagFile = new File(fname);
		
		// The reboot task re-checks the file itself after its five second wait.
		if (flagFile.exists()) {
			// Launch asynctask
		    AsyncSendRebootStatus rebootTask = new AsyncSendRebootStatus();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	                rebootTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	             } else {
	                rebootTask.execute();
	             }
		}
		
		fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.APK_UPDATE_FILE_RELATIVE_PATH;
		flagFile = new File(fname);
		
		if (flagFile.exists()) {
			// Launch asynctask
		    AsyncSendApkUpdateStatus apkUpdateTask = new AsyncSendApkUpdateStatus();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	                apkUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	             } else {
	                apkUpdateTask.execute();
	             }
		}
		
		fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.FIRMWARE_UPDATE_FILE_RELATIVE_PATH;
		flagFile = new File(fname);
		
		// The APK restore runs synchronously on the calling thread, before any firmware status
		// request is started.
		if (flagFile.exists()) {
			// Put the Updater and Uninstaller apks back in place after the firmware update
			restoreUpdaterAndUninstallerAPK();
			
			// IADEA and IADEA2 are matched on MANUFACTURER and take the token-then-firmware-info
			// path. W&S is matched on MANUFACTURER_EXTRAS and is checked only when neither IAdea
			// tag matched. Any other device gets the restore but no firmware status post.
			if (installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_IADEA_TAG)) {
		        setIadeaFirmwareUpdateStatusAsync();
			}
			else if (installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_IADEA2_TAG)) {
				// Current firmware version is read from the IAdea REST API
		    	setIadeaFirmwareUpdateStatusAsync();
			}
			else if (installConfig.getMANUFACTURER_EXTRAS().equalsIgnoreCase(ScalaConstants.MANUFACTURER_EXTRAS_WS_TAG)) {
				// Launch asynctask
			    AsyncSendWsFirmwareUpdateStatus wsFirmwareUpdateTask = new AsyncSendWsFirmwareUpdateStatus();
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		                wsFirmwareUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		             } else {
		                wsFirmwareUpdateTask.execute();
		             }
			}
		}
	}
	
	/**
	 * Acts only when the manufacturer setting is debug or root (case-insensitive); for any other
	 * value it does nothing. Any exception, including one from a null manufacturer, is logged and
	 * swallowed.
	 */
	private void restoreUpdaterAndUninstallerAPK() {
    	try {
			String manufacturer = installConfig.getMANUFACTURER();
			if (manufacturer.equalsIgnoreCase("debug") || manufacturer.equalsIgnoreCase("root")) {
				// Restore updater, uninstaller, scala_extras APKs to /system/app
				try {
					// /system is normally mounted read-only, so it is remounted read-write first;
					// a failure is only warned about and the copies are still tried.
					Shell.SU.run("mount -o remount,rw rootfs /system");
				} catch (Exception e) {
					e.printStackTrace();
					Log.warn("Failed to mount -o remount,rw rootfs /system", e);
				}
				
				String installPath = "/system/app/";
            			
				restoreApk(ScalaConstants.UPDATER_APK_NAME, installPath);
				restoreApk(ScalaConstants.UNINSTALLER_APK_NAME, installPath);
        			
				// The extras APK is put back only on W&S devices.
				if (installConfig.getMANUFACTURER_EXTRAS().equalsIgnoreCase(ScalaConstants.MANUFACTURER_EXTRAS_WS_TAG)) {
					restoreApk(ScalaConstants.SCALA_EXTRAS_APK_NAME, installPath);
        		}
			}
		} catch (Exception e) {
			Log.error("Restore Updater/Uninstaller APK failed", e);
		}
	}
	
	/**
	 * Copies apkName from the app's files directory into installPath as root, syncs, then sets
	 * 0644 (owner read-write, others read) on the copy.
	 */
	private void restoreApk(String apkName, String installPath) {
		try {
			Shell.SU.run("cp " + ScriptApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + apkName + " " + installPath);
			Utils.sync(true);
			// A chmod failure is caught separately, so the Restored message is still logged after
			// a successful copy; if the copy throws, the sync and chmod are skipped.
			try {
				Shell.SU.run("chmod 0644 " + installPath + apkName);
			} catch(Exception e) {
				e.printStackTrace();
				Log.error("Failed to chmod 0644 " + installPath + apkName, e);
			}
			Log.info("Restored " + apkName + " APK");
		} catch(Exception e) {
			e.printStackTrace();
			Log.error("Failed to copy " + ScriptApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + apkName + " to " + installPath, e);
		}
	}

	/**
	 * Entry point from cbGetFirmwareInfo; it must be called only after firmwareVersion has had its
	 * chance to be set, because the task compares against it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setIadeaFirmwareUpdateStatus() {
		// Launch asynctask
	    AsyncSendIadeaFirmwareUpdateStatus task = new AsyncSendIadeaFirmwareUpdateStatus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
             } else {
                task.execute();
             }
	}
	
	/**
	 * First step of the IAdea chain: the token POST goes to cbGetAccessToken, which requests
	 * firmware info, whose callback in turn starts AsyncSendIadeaFirmwareUpdateStatus.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setIadeaFirmwareUpdateStatusAsync() {
		// First get access token from rest API
		String data = "{\"grant_type\":\"password\",\"username\":\"admin\",\"password\":\"\"}";
		// The JSON body is sent with an application/json content type; the response is handled by
		// cbGetAccessToken.
		HttpWs ws = new HttpWs("POST", cbGetAccessToken, ScalaConstants.IADEA_GET_ACCESS_TOKEN_URL, data, "application/json");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			ws.execute();
		}
	}
	
	/**
	 * Reached with either outcome of the firmware info request, so a status is always attempted;
	 * on failure or a parse error firmwareVersion keeps its earlier value.
	 */
	static HttpCallback cbGetFirmwareInfo = new HttpCallback() {

        @Override
        public void onSuccess(String response) {
            Log.info("getFirmwareInfo succeed: "+ response);
            try {
                JSONObject jObject = new JSONObject(response);
                // getString throws JSONException if the key is absent, leaving firmwareVersion
                // unchanged.
                firmwareVersion = jObject.getString("firmwareVersion");
                Log.info("firmwareVersion=" + firmwareVersion);
            } catch (JSONException e) {
                Log.error("Failed to parse getFirmwareInfo response", e);
            }
            setIadeaFirmwareUpdateStatus();
        }

        @Override
        public void onFailure(Exception e) {
            Log.error("Failed to getFirmwareInfo", e);
            setIadeaFirmwareUpdateStatus();
        }
    };
    
    
	/**
	 * Like cbGetFirmwareInfo, it moves to the next step on both success and failure, so the chain
	 * does not stop when the token request fails.
	 */
	static HttpCallback cbGetAccessToken = new HttpCallback() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void getFirmwareInfo() {
            // The token is appended as-is to the end of the firmware info URL; if no token
            // arrived, access_token keeps its previous value.
            final String uri = ScalaConstants.IADEA_GET_FIRMWARE_INFO_URL + access_token;

            HttpWs ws = new HttpWs("GET", cbGetFirmwareInfo, uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                ws.execute();
            }

        }

        @Override
        public void onSuccess(String response) {
            Log.info("getAccessToken succeed");
            try {
                JSONObject jObject = new JSONObject(response);
                // A response without access_token throws here and leaves the previous token in
                // place.
                access_token = jObject.getString("access_token");
                Log.info("access_token received");
            } catch (JSONException e) {
                Log.error("Failed to parse getAccessToken response", e);
            }
            getFirmwareInfo();
        }

        @Override
        public void onFailure(Exception e) {
            Log.error("Failed to getAccessToken", e);
            getFirmwareInfo();
        }

    };
 
		
	
	/**
	 * Static so the static firmware callback can call it; only IADEA2 devices have the downloaded
	 * firmware file removed, and a failed delete is only logged.
	 */
	public static void iadeaFirmwareCleanup() {
		if (installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_IADEA2_TAG)) {
			// Remove the downloaded firmware update file
			File fwUpdateFile = new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.IADEA2_FW_UPDATE_FILENAME);
			boolean deleted = fwUpdateFile.delete();
			if (deleted) {
				Log.debug("Succeed to delete " + fwUpdateFile);
			} else {
				Log.error("Failed to delete " + fwUpdateFile);
			}
		}
	}
	
}
