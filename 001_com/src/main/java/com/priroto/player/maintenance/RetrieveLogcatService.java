/*
 * Dumps a zipped logcat and asks a local upload endpoint to send it on. onStart copies url, auth,
 * uuid and offset into static fields and starts a thread that calls Utils.dumpZippedLogcat with a
 * handler. When the handler receives "done", it records the file path and posts a form body to
 * NETIC_REST_UPLOAD_LOGCAT through HttpWs. Each failure callback waits five seconds and posts
 * again, with the shared nbRetry counter limiting the attempts. Because all this state is static,
 * a newer start overwrites the values that an earlier upload's retries would use.
 */
package com.priroto.player.maintenance;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.HttpCallback;
import com.priroto.player.support.HttpWs;
import com.priroto.player.support.Utils;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RetrieveLogcatService extends Service {
	private static final Logger Log = LoggerFactory.getLogger(RetrieveLogcatService.class);
	
	private RetrieveLogcatThread retrieveLogcatThread;
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

	private static String url;
	private static String auth;
	private static String uuid;
	private static String offset;
	private static String logcatFullpath = null;
	private static int nbRetry = 0;
	
	/**
	 * Only messages carrying a "done" key trigger an upload; any other message is ignored.
	 */
	static final Handler logcatDumpedHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// "done" carries the path of the dumped logcat file
			if (b.containsKey("done")) { 
				// Kept in a static field so that retries send the same path.
				logcatFullpath = b.get("done").toString();
				uploadLogcatWithNetIC();
			}
		}
	};
	
	@Override
	public void onStart (Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			Log.error("Failed to start RetrieveLogcatService Service, intent is null");
			return;
		}
		
		Bundle bundle = intent.getExtras();
		url = bundle.getString("url");
		auth = bundle.getString("auth");
		uuid = bundle.getString("uuid");
		offset = bundle.getString("offset");
		bundle.getString("schedule");

		retrieveLogcatThread = new RetrieveLogcatThread();
		retrieveLogcatThread.start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public RetrieveLogcatService getService() {
			return RetrieveLogcatService.this;
		}
	}

	private class RetrieveLogcatThread extends Thread {
		public void run() {
			Log.debug("RetrieveLogcatThread started...");
			try {
				retrieveLogcat();
			} catch (Exception e) {
				e.printStackTrace();
				Log.error("Failed to retrieveLogcat", e);
			}   
		}  
	}

	/**
	 * Shared by the first POST and every retry; each failure schedules the next attempt itself.
	 */
	static HttpCallback neticUploadCallback = new HttpCallback() {
		public void onSuccess(String resp) {
			Log.debug("POST succeed on http://127.0.0.1:9090/upload_logcat");
		}

		public void onFailure(Exception e) {
			Log.warn("POST on http://127.0.0.1:9090/upload_logcat failed", e);
			retryUploadLogcatWithNetIC();
		}

		private void retryUploadLogcatWithNetIC() {
			nbRetry++;
			// POST k failing sets nbRetry to k, so POSTs 2 to 10 are retries. After the tenth
			// failure nbRetry is 10 and the upload stops.
			if (nbRetry < 10) {
				try {
					// If the sleep is interrupted, the stack trace is printed and the retry is
					// sent anyway.
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}

				// Same body as the first attempt, each value form-encoded:
				// logcat_path=<path>&url=<url>&job_uuid=<uuid>&offset=<offset>.
				String data = "logcat_path=" + URLEncoder.encode(String.valueOf(logcatFullpath)) + "&url=" + URLEncoder.encode(String.valueOf(url))
						+ "&job_uuid=" + URLEncoder.encode(String.valueOf(uuid)) + "&offset=" + URLEncoder.encode(String.valueOf(offset));

				HttpWs uploadToNetIC = new HttpWs("POST", neticUploadCallback,
						ScalaConstants.NETIC_REST_UPLOAD_LOGCAT, data,
						"application/x-www-form-urlencoded");
				// From API 13 on, the task runs on the shared thread pool instead of the serial
				// default executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					uploadToNetIC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				} else {
					uploadToNetIC.execute();
				}
			} else {
				Log.error("Failed to upload logcat log: POST on http://127.0.0.1:9090/upload_logcat failed after " + nbRetry + " retries, abort.");
			}
		}
	};
	
	public static void uploadLogcatWithNetIC() {
		// Resetting the counter gives each fresh dump the full set of attempts.
		nbRetry = 0;
		
		// String.valueOf turns a null field into the text "null". The one-argument
		// URLEncoder.encode uses the platform default charset.
		String data =  "logcat_path=" + URLEncoder.encode(String.valueOf(logcatFullpath)) + "&url=" + URLEncoder.encode(String.valueOf(url))
		+ "&job_uuid=" + URLEncoder.encode(String.valueOf(uuid)) + "&offset=" + URLEncoder.encode(String.valueOf(offset));
		
		HttpWs uploadToNetIC = new HttpWs("POST", neticUploadCallback, ScalaConstants.NETIC_REST_UPLOAD_LOGCAT, data, "application/x-www-form-urlencoded");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			uploadToNetIC.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			uploadToNetIC.execute();		
		}
	}

	public void retrieveLogcat() {
		// A fixed path under the player data directory, so each dump targets the same file.
		String outputPath = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log/logcat.log";

		// The upload is started only when the handler receives "done", not when this call returns.
		Utils.dumpZippedLogcat(outputPath, logcatDumpedHandler);
	}
}
