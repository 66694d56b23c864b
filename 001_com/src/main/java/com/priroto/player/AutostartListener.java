/*
 * Decides, when the broadcast arrives, whether the player should start on its own, and if so
 * starts the script service in reboot mode once storage is mounted. onReceive first checks the
 * opt-out marker file and Utils.skipAutoStart(). It then reads the APK_AUTOSTART flag through
 * readNet5Ini, and launches AsyncStart only when both checks allow it. AsyncStart waits off the
 * main thread until the install path is mounted, then sends one service intent. All paths come
 * from the shared InstallConfig singleton, so its data path must be set before a broadcast is
 * handled.
 */
package com.priroto.player;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutostartListener extends BroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(AutostartListener.class);

    /**
     * Shared singleton whose data path is read on every broadcast; ScriptApplication.onCreate sets
     * that path.
     */
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent) {
    		Log.debug("AutostartListener::onReceive");
    		//The file "no_autostart" disables the autostart
	        String noAutoStartFile = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NO_AUTO_START_FILE;
	        boolean noAutostart = new File(noAutoStartFile).exists();
	        
	        //The autostart can also be skipped through Utils.skipAutoStart()
	        if(noAutostart || Utils.skipAutoStart()){
	        	// Folds both opt-outs into one flag, so the log line below reports the decision
	        	// that actually applies.
	        	noAutostart = true;
	        }
	        
	        Log.debug("noAutostart is set to " + noAutostart);
	        
	        if (!noAutostart) {
		        //Read net5.ini to check if the autostart is enabled
		        String net5Path = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NET5_INI;
		        boolean autoLaunch = readNet5Ini(net5Path);
		        Log.debug("AutoLaunch is set to " + autoLaunch);
		        
		        if (autoLaunch) {
		            AsyncStart asyncStart = new AsyncStart(context);
		            // From API 13 on, the task goes to the thread pool so its polling loop does
		            // not hold the serial AsyncTask executor that other tasks share.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		                asyncStart.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		            } else {
		                asyncStart.execute();
		            }
		        }
	        }
    }
    
    private boolean readNet5Ini(String net5Path) {
        // Starts as true, so a missing file, a missing key or a read error all leave autostart on.
        // Boolean.parseBoolean gives true only for "true" (any case) after Utils.fixBoolean, so
        // any other explicit value turns autostart off.
        boolean autoLaunch = true;
    	try{
            File net5ini = new File(net5Path);
            if (net5ini.exists()){
    			Properties pro= new Properties();
    			try (FileInputStream in = new FileInputStream(net5ini)) { pro.load(in); }
    			Log.debug("APK_AUTOSTART="+pro.getProperty("APK_AUTOSTART"));
    			if (pro.getProperty("APK_AUTOSTART") != null){
    				String s = Utils.fixBoolean(pro.getProperty("APK_AUTOSTART"));
    				autoLaunch = Boolean.parseBoolean(s) ;
    			}
            } else {
            	Log.debug("net5.ini does not exist on " + net5Path);
            }
    	} catch (Exception e) {
    		Log.error("Failed to read "+ net5Path,e);
    	}
        return autoLaunch;
    }

    public class AsyncStart extends AsyncTask<String, Integer, String> {

        private Context context;

        public AsyncStart(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            boolean installPathMounted = false;

            // Checks the mount every two seconds. The break after startService is the normal exit,
            // and an interrupted sleep just starts the next check.
            do {
                installPathMounted = installConfig.isInstallPathMounted();
                if (installPathMounted) {
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.priroto.player.ScriptService");
                    serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "reboot");
                    serviceIntent.putExtras(bundle);
                    context.startService(serviceIntent);
                    break;
                }
                Log.error("AutostartListener::onReceive:: ExternalStorage not mounted, wait 2sec...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Do nothing.
                }
            } while(!installPathMounted);

            // The result is not used by the caller.
            return null;
        }
    }
}
