/*
 * Installs an updated APK whose path arrives in the start intent's extras, then leaves the reboot
 * to PackageInstallObserver. onStart stores the application context and intent values in static
 * fields and loads install.ini into the InstallConfig singleton. It then configures logging, opens
 * ProgressActivity and runs UpdateAsyncTask. That static task reads the shared statics, calls
 * PackageManager's installPackage through reflection and reports to PackageInstallObserver. Any
 * failure before the install call starts a reboot thread instead.
 */
package com.priroto.player.updater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.priroto.player.updater.config.InstallConfig;
import com.priroto.player.updater.config.ScalaConstants;
import com.priroto.player.updater.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateApkService extends Service {

    private static Logger Log = LoggerFactory.getLogger(UpdateApkService.class);
    /**
     * Static so that the static UpdateAsyncTask can read it; it is set by onStart before the task
     * is executed.
     */
    private static String updatedApkFullpath = null;
    private static Context context = null;
    private static String uuid;
    private static String offset;


    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    public static Context getAppContext() {
        return context;
    }

    public class LocalBinder extends Binder {
        public UpdateApkService getService() {
            return UpdateApkService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log = LoggerFactory.getLogger(UpdateApkService.class);
        Log.info("UpdateApkService::onStart");

        // Must be set before the task runs, since both the task and PackageInstallObserver read it
        // through getAppContext().
        context = getApplicationContext();

        // Runs before configFile is built because it can change INSTALL_PLAYER_DATA_PATH, the
        // folder that holds logback-updater.xml.
        readPlayerInstallIniFile();

        File configFile = new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + File.separator + "logback-updater.xml");
        Utils.setLogger(configFile, "updater", "DEBUG");

        // Retrieve the file name from the calling intent
        Bundle bundle = intent != null ? intent.getExtras() : null;
        // With no extras, nothing is installed and no reboot is requested. With extras but no
        // "path", the task's new File(null) throws, and its catch starts the delayed reboot.
        if (bundle != null) {
            // get the update APK full path
            updatedApkFullpath = bundle.getString("path");
            Log.info("updatedApkFullpath=" + updatedApkFullpath);

            uuid = bundle.getString("uuid");
            offset = bundle.getString("offset");

            String manufacturer = bundle.getString("manufacturer");
            // A missing extra keeps the earlier value, "Not Set" by default.
            if (manufacturer != null) {
                installConfig.setMANUFACTURER(manufacturer);
            }

            // A failure to open the progress screen is only logged and does not stop the install.
            try {
                Intent i = new Intent(getBaseContext(), ProgressActivity.class);

                i.setAction(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);
            } catch (Exception e) {
                Log.warn("Failed to start ProgressActivity", e);
            }
            // Only an exception thrown while starting the task is rethrown here; failures inside
            // doInBackground are handled in the task.
            try {
                new UpdateAsyncTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

        } else {
            Log.error("Failed: Updated APK location not provided to the UpdateApkService, won't update.");
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static class UpdateAsyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                File file = new File(updatedApkFullpath);
                Uri packageUri = Uri.fromFile(file);
                PackageManager pm = context.getPackageManager();
                PackageInstallObserver observer = new PackageInstallObserver();
                // installPackage is looked up by the signature (Uri, IPackageInstallObserver, int,
                // String). If it is absent, NoSuchMethodException drops into the catch below.
                Method method = pm.getClass().getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class);

                Utils.sync();
                // The result arrives later in observer.packageInstalled, which starts the reboot;
                // the null last argument is the String parameter.
                method.invoke(pm, packageUri, observer, INSTALL_REPLACE_EXISTING, null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.error("Fail to update the APK", e);
                // Reached for any exception before or during the call, with 120 as the first
                // argument instead of the 0 that RebootService uses.
                new Utils.RebootThread(120, "ApkUpdater::UpdateAsyncTask").start();
            }

            // Always true, even after a failure; the result is not read by this task.
            return true;
        }
    }

    /**
     * Reads STORE_LOGS_ON_CONTENT_PARTITION before STORAGE_ROOT, because the root only takes
     * effect when that flag ends up true. For example, with true and a STORAGE_ROOT of /storage/x,
     * the data path becomes /storage/x/com.priroto.player. A missing file, a missing key or a
     * parse error leaves the defaults.
     */
    private void readPlayerInstallIniFile() {
        try {
            String fname = ScalaConstants.PLAYER_PACKAGE_FILES_PATH + "/" + ScalaConstants.INSTALL_INI;
            File installIni = new File(fname);

            if (installIni.exists()) {
                Properties pro = new Properties();
                try (FileInputStream in = new FileInputStream(installIni)) { pro.load(in); }

                Log.info("STORAGE_ROOT=" + pro.getProperty("STORAGE_ROOT"));

                Log.info("STORE_LOGS_ON_CONTENT_PARTITION=" + pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));

                if (pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION") != null) {
                    try {
                        boolean b = Utils.fixBoolean(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
                        installConfig.setSTORE_LOGS_ON_CONTENT_PARTITION(b);
                        Log.debug("setted STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig: " + b);
                    } catch (Exception e) {
                        Log.error("Fail to set STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig, error: " + e);
                    }
                }

                if (pro.getProperty("STORAGE_ROOT") != null) {
                    try {
                        String s = pro.getProperty("STORAGE_ROOT");

                        // When the flag is false, the default from ScalaConstants, STORAGE_ROOT is
                        // logged but ignored.
                        if (installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()) {
                            installConfig.setINSTALL_PLAYER_DATA_PATH(s + "/com.priroto.player");
                            Log.debug("setted INSTALL_PLAYER_DATA_PATH in InstallConfig: " + s);
                        }

                    } catch (Exception e) {
                        Log.error("Fail to set INSTALL_PLAYER_DATA_PATH in InstallConfig, error: " + e);
                    }
                }

            } else {
                Log.info(fname + " does not exist on " + installIni);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("readPlayerInstallIniFile", e);
        }


    }

    /**
     * Passed as the flags argument of the reflective installPackage call.
     */
    public static final int INSTALL_REPLACE_EXISTING = 2;

}
