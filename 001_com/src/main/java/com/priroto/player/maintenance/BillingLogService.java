/*
 * Reads days, url and auth from the start intent, checks that the billing database exists, and
 * hands the database to an HttpPutFile task whose callback logs the outcome. Bound clients get the
 * service itself through LocalBinder.
 */
package com.priroto.player.maintenance;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.HttpCallback;
import com.priroto.player.support.HttpPutFile;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the billing database that NetIC keeps under the player data path to the url that
 * BillingLogFacade hands on, by HTTP PUT with its auth as the Authorization header. The database's
 * schema is NetIC's, so the file goes as it is, holding the days asked for among its records.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BillingLogService extends Service {

	private static final Logger Log = LoggerFactory.getLogger(BillingLogService.class);

	/**
	 * Supplies the player data path that the database path is built from.
	 */
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		/**
		 * Returns the outer instance, so a bound client can call into the service directly.
		 */
		public BillingLogService getService() {
			return BillingLogService.this;
		}
	}

	private final HttpCallback uploadCallback = new HttpCallback() {
		public void onSuccess(String result) {
			Log.info(result);
		}

		public void onFailure(Exception e) {
			Log.error("Failed to upload the billing logs", e);
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Without extras there is nowhere to upload to, so the start ends here. A single missing
		// key comes back as null from getString instead.
		if (intent == null || intent.getExtras() == null) {
			Log.error("Failed to start BillingLogService, no days, url and auth given");
			return;
		}
		Bundle bundle = intent.getExtras();
		String days = bundle.getString("days");
		String url = bundle.getString("url");
		String auth = bundle.getString("auth");

		// The two parts are joined as plain strings, so the path separator must come from one of
		// them.
		File billingDb = new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.BILLING_LOGS_DATABASE_RELATIVE_NAME);
		if (!billingDb.exists()) {
			Log.error("No billing logs to upload: " + billingDb + " does not exist");
			return;
		}
		Log.info("Uploading the billing logs of the last " + days + " days from " + billingDb + " to " + url);
		// executeOnExecutor, available from Honeycomb and hence the TargetApi, runs the upload off
		// the main thread on the shared thread pool rather than on the serial default.
		new HttpPutFile(uploadCallback, billingDb, url, auth).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
