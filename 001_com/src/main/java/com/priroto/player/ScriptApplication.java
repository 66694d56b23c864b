/*
 * Builds process-wide state at startup. It fixes the player data path, applies install.ini
 * overrides and creates the content and data folders. It also logs memory and storage details,
 * checks for root in the background and installs the crash handler. Order matters in onCreate:
 * readInstallIniFile can move both the content path and the data path, so folders are created only
 * after it runs. InstallConfig and RunICConfig are shared singletons, and other classes read the
 * paths and flags set here.
 */
package com.priroto.player;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.googlecode.jalberel.BaseApplication;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptApplication extends BaseApplication {
    private static final Logger Log = LoggerFactory.getLogger(ScriptApplication.class);

    private static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();

    /**
     * Set in onCreate; getAppContext returns null until then.
     */
    private static Context context = null;

    public static Context getAppContext() {
        return context;
    }

    /**
     * Readiness means only that net5.ini is present under the data path InstallConfig currently
     * holds.
     */
    public static boolean isReadyToStart() {
        boolean ready = false;

        File net5_ini = new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NET5_INI);

        if (net5_ini.exists()) {
            ready = true;
        }

        return ready;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
        Log.info("--------------------------------------------------------------------------");
        Log.info("ScalaPlayer starting...");

        installConfig.postloggerInit();

        context = getApplicationContext();

        // Default data path under the app's files dir. readInstallIniFile replaces it when
        // STORE_LOGS_ON_CONTENT_PARTITION is true and STORAGE_ROOT is set.
        installConfig.setINSTALL_PLAYER_DATA_PATH(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "/player_data");

        //Read install.ini to get the configured values, before their folders are made.
        readInstallIniFile();

        // The content folder is named after the package, inside the content path that install.ini
        // may have changed.
        Utils.createDirectory(installConfig.getINSTALL_CONTENT_PATH() + File.separator + getPackageName());
        Utils.createDirectory(installConfig.getINSTALL_PLAYER_DATA_PATH());

        // Grant full access to the player data dir and its children
        Utils.chmodRec(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()),0777);

        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        int memory = am.getMemoryClass();
        // getLargeMemoryClass exists only from API 11, so on older devices both logged values are
        // the normal class.
        int largeMemory = memory;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            largeMemory = am.getLargeMemoryClass();
        }
		Log.info("Normal heap size: "+memory+". Large heap size: "+largeMemory);

        Log.info("Internal path= " + Environment.getRootDirectory());
        Log.info("Environment.getExternalStorageDirectory= " + Environment.getExternalStorageDirectory().getAbsolutePath());

        // The root check runs off the main thread and may finish after onCreate returns; it only
        // affects ROOTED_DEVICE_MODE.
        new SuCheckThread().start();

        Log.debug("Set DefaultExceptionHandler");
        // CustomExceptionHandler captures the current default handler in its constructor, so
        // crashes still reach the previous handler after its own work.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

        //Read logging config based on install logging location
        Utils.setLoggerRootPath(new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + File.separator + "logback-player.xml"));
    }

    private class SuCheckThread extends Thread {

        // Checks for root access off the main thread.
        @Override
        public void run() {
            try {
                boolean deviceRooted = Shell.SU.available();
                Log.info("Device rooted = " + deviceRooted);
                if (deviceRooted) {
                    // Root access alone is not enough: rooted mode is set only when MANUFACTURER
                    // is "debug" or "root", ignoring case. Any exception here is logged as a
                    // warning.
                    if (installConfig.getMANUFACTURER().equalsIgnoreCase("debug") || installConfig.getMANUFACTURER().
                            equalsIgnoreCase("root")) {
                        runICConfig.setROOTED_DEVICE_MODE(true);
                    }
                }
            } catch (Exception e) {
                Log.warn("Failed to check if SU available", e);
            }
        }
    }


    //Function that reads the install.ini file in the files dir and applies its values to installConfig.
    private void readInstallIniFile(){
    	try{
            File installIni = new File(getFilesDir().getAbsolutePath() + "/" + ScalaConstants.INSTALL_INI);
            if (installIni.exists()){
    			Properties pro= new Properties();
    			try (FileInputStream in = new FileInputStream(installIni)) { pro.load(in); }
    			Log.info("STORAGE_ROOT="+pro.getProperty("STORAGE_ROOT"));
                Log.info("MANUFACTURER="+pro.getProperty("MANUFACTURER"));
                Log.info("MANUFACTURER_EXTRAS="+pro.getProperty("MANUFACTURER_EXTRAS"));
                Log.info("STORE_LOGS_ON_CONTENT_PARTITION="+pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));

                // Read before STORAGE_ROOT because that branch checks this flag. For example, true
                // with STORAGE_ROOT=/mnt/sd moves the data path to /mnt/sd/ followed by
                // ScalaConstants.PACKAGE_NAME.
                if (pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION") != null) {
                    try {
                        String s = Utils.fixBoolean(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
                        boolean b = Boolean.parseBoolean(s);
                        installConfig.setSTORE_LOGS_ON_CONTENT_PARTITION(b);
                        Log.debug("setted STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig: " + s);
                    } catch (Exception e) {
                        Log.error("Fail to set STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig, error: " + e);
                    }
                }

                if (pro.getProperty("STORAGE_ROOT") != null) {
                    try {
                        String s = pro.getProperty("STORAGE_ROOT");
                        installConfig.setINSTALL_CONTENT_PATH(s);
                        Log.debug("setted INSTALL_PATH in InstallConfig: "+s);

                        if (installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()) {
                            installConfig.setINSTALL_PLAYER_DATA_PATH(s+"/"+ScalaConstants.PACKAGE_NAME);
                        }

                    } catch (Exception e) {
                        Log.error("Fail to set INSTALL_PATH in InstallConfig, error: "+e);
                    }
                }

                // Each key has its own try, so one bad value does not stop the others. Absent keys
                // leave InstallConfig's existing values.
                if (pro.getProperty("MANUFACTURER") != null) {
                    try {
                        String s = pro.getProperty("MANUFACTURER");
                        installConfig.setMANUFACTURER(s);
                        Log.debug("setted MANUFACTURER in InstallConfig: "+s);
                    } catch (Exception e) {
                        Log.error("Fail to set MANUFACTURER in InstallConfig, error: "+e);
                    }
                }
                if (pro.getProperty("MANUFACTURER_EXTRAS") != null) {
                    try {
                        String s = pro.getProperty("MANUFACTURER_EXTRAS");
                        installConfig.setMANUFACTURER_EXTRAS(s);
                        Log.debug("setted MANUFACTURER_EXTRAS in InstallConfig: " + s);

                        // runICConfig.setROOTED_DEVICE_MODE(true) if MANUFACTURER_EXTRAS == ws_m4302c
                        if (s.equalsIgnoreCase(ScalaConstants.MANUFACTURER_EXTRAS_WS_TAG)) {
                            runICConfig.setROOTED_DEVICE_MODE(true);
                        }
                    } catch (Exception e) {
                        Log.error("Fail to set MANUFACTURER_EXTRAS in InstallConfig, error: " + e);
                    }
                }
    		} else {
    			Log.info("install.ini does not exist on " + installIni);
    		}
    	} catch (Exception e) {
            // Values applied before a failure stay in InstallConfig; only the remaining keys are
            // skipped.
            e.printStackTrace();
    		Log.error("readInstallIniFile",e);
    	}
    }

}
