/*
 * Runs when this receiver gets a broadcast and starts WatchdogService in "reboot" mode, but only
 * once InstallConfig reports the install path as mounted. The waiting happens in the AsyncStart
 * task, so onReceive itself returns at once. AsyncStart polls the mount state every 2 seconds with
 * no limit. Then it sends an intent that is limited to this app's package.
 */
package com.priroto.player.watchdog;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.priroto.player.watchdog.config.InstallConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutostartListener extends BroadcastReceiver
{
    private static final Logger Log = LoggerFactory.getLogger(AutostartListener.class);
    /**
     * Shared singleton. The inner AsyncStart task reads it through the outer instance.
     */
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onReceive(Context context, Intent intent) {
        Log.debug("AutostartListener::onReceive");
        AsyncStart asyncStart = new AsyncStart(context);

        // From HONEYCOMB_MR2 upward the task goes to the thread pool, so it cannot wait behind
        // other AsyncTasks on the serial executor. Older versions fall back to execute().
        // doInBackground never reads the "" argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            asyncStart.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            asyncStart.execute();
        }
    }

    /**
     * A non-static inner class, so it reaches the outer installConfig. It keeps the Context from
     * onReceive so it can start the service later.
     */
    public class AsyncStart extends AsyncTask<String, Integer, String> {

        private Context context;

        public AsyncStart(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // Wait until the install path is mounted before starting the service
            while(true) {
                if (installConfig.isInstallPathMounted())
                    break;
                // Nothing caps the number of passes. An interrupt is swallowed, so the loop just
                // keeps polling.
                Log.error("AutostartListener::onReceive:: ExternalStorage not mounted, wait 2sec...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }
            }

            Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.priroto.player.watchdog.WatchdogService");
            // Setting the package makes the action resolve only among this app's own components.
            serviceIntent.setPackage(context.getPackageName());
            Bundle bundle = new Bundle();
            // WatchdogService.onStartCommand only logs this "mode" value.
            bundle.putString("mode", "reboot");
            serviceIntent.putExtras(bundle);
            context.startService(serviceIntent);
            return null;
        }
    }
}
