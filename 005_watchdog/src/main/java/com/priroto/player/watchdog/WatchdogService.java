/*
 * A started service that watches heartbeats from three player components and reboots the device
 * when one is overdue. onStartCommand reads install.ini, sets up logging and starts WatchdogCore
 * once, guarded by the static running flag. WatchdogCore waits for net5.ini and reads both ini
 * files. If the watchdog is enabled it opens WatchdogDao and starts the MyHTTPD REST server and
 * the CheckHeartbeatOverdue thread; otherwise it stops the service. MyHTTPD writes heartbeat
 * timestamps into the DAO and flips flags in InstallConfig. The checker thread reads those
 * timestamps. The two threads also share skipNextCheck.
 */
package com.priroto.player.watchdog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.priroto.player.watchdog.config.InstallConfig;
import com.priroto.player.watchdog.config.ScalaConstants;
import com.priroto.player.watchdog.db.WatchdogDao;
import com.priroto.player.watchdog.db.WatchdogDbObj;
import com.priroto.player.watchdog.support.NanoHTTPD;
import com.priroto.player.watchdog.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchdogService extends Service {
    /**
     * Not final, because onStartCommand fetches the logger again after Utils.setLogger has changed
     * the configuration.
     */
    private static Logger Log = LoggerFactory.getLogger(WatchdogService.class);

    // Don't forget to change that when change package name of the player
    private static String playerFilesDir = ScalaConstants.PLAYER_PACKAGE_FILES_PATH;
    /**
     * Set in onCreate. getAppContext returns null before that.
     */
    private static Context context = null;
    /**
     * Static, so it outlives a single instance. onDestroy clears it, which lets a later start set
     * everything up again.
     */
    private static boolean running = false;
    private MyHTTPD server;
    private WatchdogDao wdDao;
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    /**
     * Set by the HTTP server thread. The checker thread clears it after skipping one cycle.
     */
    private boolean skipNextCheck = false;

    /**
     * Both threads stay null unless started. The checker is created only when the watchdog is
     * enabled.
     */
    private CheckHeartbeatOverdue checkHeartbeatOverdueThread = null;
    private WatchdogCore watchdogCoreThread = null;

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    public static Context getAppContext() {
        return WatchdogService.context;
    }

    /**
     * Starts as the package-path constant. onStartCommand replaces it with a path derived from
     * getFilesDir().
     */
    public static String getPlayerFilesDir () {
        return playerFilesDir;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A new service instance starts with null thread fields, so clearing running lets its
        // onStartCommand build a fresh WatchdogCore.
        running = false;

        try {
            if(server!=null) server.stop();
        } catch (Exception e) {
            Log.warn("Failed to stop watchdog rest server", e);
        }

        if(checkHeartbeatOverdueThread!=null) {
            try {
                // The checker returns when it is interrupted during its 90 s sleep. WatchdogCore
                // returns when it is interrupted during its 10 s wait.
                checkHeartbeatOverdueThread.interrupt();
            } catch (Exception e) {
            }
        }

        if(watchdogCoreThread!=null) {
            try {
                watchdogCoreThread.interrupt();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info("---------------------------------------------------------------------------------------------------");

        WatchdogService.context = getApplicationContext();
        // Replaced on every onCreate. Each new handler chains to the one installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Fetched again so the logger follows the configuration that Utils.setLogger loads below.
        Log = LoggerFactory.getLogger(WatchdogService.class);
        // install.ini must be read before Utils.setLogger. STORAGE_ROOT together with
        // STORE_LOGS_ON_CONTENT_PARTITION can change INSTALL_PLAYER_DATA_PATH, and that path
        // decides which logback-watchdog.xml is loaded.
        String installIni = ScalaConstants.PLAYER_PACKAGE_FILES_PATH + "/" + ScalaConstants.INSTALL_INI;
        readInstallIni(installIni);

        Utils.setLogger(new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + File.separator + "logback-watchdog.xml"),
                "watchdog", "DEBUG");//INFO|DEBUG

        installConfig.postloggerInit();

        Log.info("WatchdogService::onStartCommand, already running = "+running);


        // Logging is set up again on every start command. The rest runs only on the first start.
        if(!running) {
            running = true;
            try {
                // Builds the sibling package's files dir. Example: if getFilesDir() is
                // /data/data/x/files, then getParentFile() is /data/data/x, getParent() is
                // /data/data, and the result is /data/data/com.priroto.player/files. Any
                // exception, such as a missing parent, falls back to the constant.
                playerFilesDir = (getFilesDir().getParentFile().getParent())+"/com.priroto.player"+"/files";
            } catch (Exception e) {
                playerFilesDir = ScalaConstants.PLAYER_PACKAGE_FILES_PATH;
            }

            // With START_STICKY, Android recreates a killed service by calling onStartCommand with
            // a null intent.
            if(intent==null) {
                Log.warn("Intent is null, this means WatchdogService has been killed or crashed and has been restarted by the OS");
            } else {
                Bundle bundle = intent.getExtras();
                if(bundle!=null) {
                    String mode = bundle.getString("mode");
                    Log.info("launch mode= "+mode);
                } else {
                    Log.error("bundle is null");
                }
            }

            // Guarded so that one instance never starts a second WatchdogCore.
            if (watchdogCoreThread == null) {
                watchdogCoreThread = new WatchdogCore();
                watchdogCoreThread.start();
            }

        }

        // Asks the OS to recreate the service if it is killed.
        return START_STICKY;
    }


    /**
     * Updates only ENABLE_WATCHDOG. A missing file or key leaves the value already in the
     * singleton. The value passes through Utils.fixBoolean before Boolean.parseBoolean, which
     * returns false for anything other than "true", ignoring case.
     */
    private void readNet5Ini(String iniPath) {

        try {
            File ini = new File(iniPath);
            if(ini.exists()) {
                Properties pro = new Properties();
                // try-with-resources closes the stream even when load throws.
                try (FileInputStream in = new FileInputStream(ini)) { pro.load(in); }

                Log.info("ENABLE_WATCHDOG="+pro.getProperty("ENABLE_WATCHDOG"));

                if(pro.getProperty("ENABLE_WATCHDOG")!=null) {
                    try {
                        String s = Utils.fixBoolean(pro.getProperty("ENABLE_WATCHDOG"));
                        boolean b = Boolean.parseBoolean(s);
                        installConfig.setENABLE_WATCHDOG(b);
                    } catch (Exception e) {
                        Log.error("Fail to set ENABLE_WATCHDOG value, error: "+e);
                    }
                }
            } else {
                Log.warn("net5.ini does not exist on "+iniPath+". This means the Watchdog has been launched before the player has been configured.");
            }

        } catch (Exception e) {
            Log.error("Fail to read ENABLE_WATCHDOG value, error", e);
            e.printStackTrace();
        }
    }

    /**
     * Applies MANUFACTURER, STORE_LOGS_ON_CONTENT_PARTITION and STORAGE_ROOT to InstallConfig.
     * Each key has its own try, so one bad value does not block the others. The partition flag is
     * read before STORAGE_ROOT because the data path is rerouted only when the flag is true.
     * Example: flag true and STORAGE_ROOT=/mnt/x give /mnt/x/com.priroto.player.
     */
    private void readInstallIni(String iniPath) {

        try {
            File ini = new File(iniPath);
            if(ini.exists()) {
                Properties pro = new Properties();
                try (FileInputStream in = new FileInputStream(ini)) { pro.load(in); }

                Log.info("MANUFACTURER="+pro.getProperty("MANUFACTURER"));
                Log.info("STORAGE_ROOT="+pro.getProperty("STORAGE_ROOT"));
                Log.info("STORE_LOGS_ON_CONTENT_PARTITION="+pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));

                if(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION")!=null) {
                    try {
                        String s = Utils.fixBoolean(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
                        boolean b = Boolean.parseBoolean(s);
                        installConfig.setSTORE_LOGS_ON_CONTENT_PARTITION(b);
                        Log.debug("setted STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig: "+b);
                    } catch (Exception e) {
                        Log.error("Fail to set STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig, error: "+e);
                    }
                }

                if(pro.getProperty("STORAGE_ROOT")!=null) {
                    try {
                        String s = pro.getProperty("STORAGE_ROOT");
                        // The flag lives in the singleton. If this file omits it, a value set by
                        // an earlier call still decides the reroute.
                        if(installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()) {
                            installConfig.setINSTALL_PLAYER_DATA_PATH(s+"/com.priroto.player");
                            Log.debug("setted INSTALL_PLAYER_DATA_PATH in InstallConfig: "+s);
                        }
                    } catch (Exception e) {
                        Log.error("Fail to set INSTALL_PLAYER_DATA_PATH in InstallConfig, error: "+e);
                    }
                }

                if(pro.getProperty("MANUFACTURER")!=null) {
                    try {
                        String s = pro.getProperty("MANUFACTURER");
                        installConfig.setMANUFACTURER(s);
                        Log.debug("setted MANUFACTURER in InstallConfig: "+s);
                    } catch (Exception e) {
                        Log.error("Fail to set MANUFACTURER in InstallConfig, error: "+e);
                    }
                }
            } else {
                Log.warn("install.ini does not exist on "+iniPath+". This means the Watchdog has been launched before the player has been configured.");
            }

        } catch (Exception e) {
            Log.error("Fail to read install.ini::MANUFACTURER value, error", e);
            e.printStackTrace();
        }
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients direct access to this service instance.
         */
        public WatchdogService getService() {
            return WatchdogService.this;
        }
    }

    /**
     * Waits 150 s after starting, then checks every 90 s. An interrupt during the first wait only
     * restores the flag. The first 90 s sleep then throws at once, so the thread returns after one
     * check.
     */
    private class CheckHeartbeatOverdue extends Thread {

        public void run() {

            try {
                Thread.sleep(150000);
            } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
            }

            while (true) {
                try {
                    // FORCE_DISABLE_WATCHDOG overrides ENABLE_WATCHDOG. When either blocks the
                    // check, the loop only logs.
                    if(!installConfig.isFORCE_DISABLE_WATCHDOG() && installConfig.isENABLE_WATCHDOG()) {
                        WatchdogDbObj wd = wdDao.getWdEntry();
                        // A missing or unparsable timestamp becomes 0. The condition below treats
                        // 0 as "no heartbeat yet" and excludes that component.
                        long apkLastHeartbeat = convToLong(wd.getApk_heartbeat());
                        long neticLastHeartbeat = convToLong(wd.getNetic_heartbeat());
                        long runicLastHeartbeat = convToLong(wd.getRunic_heartbeat());

                        long now = System.currentTimeMillis();

                        boolean needToRestart = false;
                        Log.debug("Last APK heartbeat received " + ((now - apkLastHeartbeat) / 1000) + "s ago");
                        Log.debug("Last NetIC heartbeat received " + ((now - neticLastHeartbeat) / 1000) + "s ago");
                        Log.debug("Last RunIC heartbeat received " + ((now - runicLastHeartbeat) / 1000) + "s ago");

                        // One overdue component is enough. Example: if RunIC last reported at now
                        // − (HB_OVERDUE + 1) ms, needToRestart becomes true, even when the other
                        // two report 0.
                        if (((apkLastHeartbeat != 0) && (now - apkLastHeartbeat) > ScalaConstants.HB_OVERDUE) ||
                                ((neticLastHeartbeat != 0) && (now - neticLastHeartbeat) > ScalaConstants.HB_OVERDUE) ||
                                ((runicLastHeartbeat != 0) && (now - runicLastHeartbeat) > ScalaConstants.HB_OVERDUE)) {
                            needToRestart = true;
                        }

                        String s =  installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.APK_UPDATE_FILE_RELATIVE_PATH;
                        File apkUpdateFile = new File(s);
                        if(apkUpdateFile.exists()) {
                            Log.info(s+" exists => APK update not over, won't reboot");
                        }

                        Log.info("Heartbeat overdue = "+needToRestart+", going to restart player = " + (needToRestart && !skipNextCheck && !apkUpdateFile.exists()) + " (skipNextCheck=" + skipNextCheck + ")");

                        // Both a skip request and a pending APK update cost one cycle, and both
                        // clear skipNextCheck. Example: after the reload-config endpoint is
                        // called, the next cycle is skipped and the one after it checks normally.
                        if (skipNextCheck || apkUpdateFile.exists()) {
                            skipNextCheck = false;
                        } else if (needToRestart) {
                            // A marker file that survives the reboot. On its next start,
                            // WatchdogCore deletes it and dumps an after-reboot logcat. If the
                            // file already exists, createNewFile returns false and the error
                            // branch logs.
                            String f = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.DO_LOGCAT_DUMP_FILE_RELATIVE_PATH;
                            if(new File(f).createNewFile()) {
                                Log.info(f + " created");
                            } else {
                                Log.error("Failed to create "+f);
                            }

                            String logcatPath = installConfig.getINSTALL_PLAYER_DATA_PATH()+"/Log/logcat-watchdog-before-reboot.log";
                            // The logcat dump runs on its own thread. The reboot below does not
                            // wait for it.
                            new DumpLogcatThread(logcatPath).start();

                            Log.info("doReboot in 15 sec...");
                            new Utils.RebootThread(15, "WatchdogService").start();
                        }
                    } else {
                        Log.debug("No Watchdog check: FORCE_DISABLE_WATCHDOG="+installConfig.isFORCE_DISABLE_WATCHDOG()+", ENABLE_WATCHDOG="+installConfig.isENABLE_WATCHDOG());
                    }
                } catch (Exception e) {
                    Log.error("CheckHeartbeatOverdue failed", e);
                    e.printStackTrace();
                }
                try {
                    // Interrupting this sleep is the only way the loop ends. onDestroy relies on
                    // it.
                    Thread.sleep(90000);
                } catch(InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    Log.debug("Terminated CheckHeartbeatOverdue Thread");
                    return;
                }
            } // loop
        } // run
    } // CheckHeartbeatOverdue

    /**
     * Returns 0 for null or non-numeric input, so callers never get an exception.
     */
    private long convToLong(String s) {

        long l = 0;

        if (s != null) {
            try {
                l = Long.parseLong(s);
            } catch (Exception e) {

            }
        }

        return l;

    }

    /**
     * A REST server on WATCHDOG_REST_SERVER_PORT. URIs are matched ignoring case. Method, headers
     * and params are not read. The heartbeat endpoints store the current epoch millis. Every other
     * path, known or unknown, answers OK "success".
     */
    private class MyHTTPD extends NanoHTTPD
    {
        public static final String MIME_JSON = "application/json";

        public MyHTTPD() throws IOException
        {
            super(ScalaConstants.WATCHDOG_REST_SERVER_PORT);
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> params, Map<String, String> files)
        {
            if (uri.equalsIgnoreCase(ScalaConstants.REST_NO_FORCE_DISABLE_WATCHDOG))
            {
                Log.debug("Watchdog FORCE_DISABLE_WATCHDOG set to false");
                // Arms skipNextCheck, so the checker's next cycle after re-enabling is skipped.
                // That gives the components one interval to post fresh heartbeats.
                skipNextCheck = true;
                installConfig.setFORCE_DISABLE_WATCHDOG(false);
            }
            else if(uri.equalsIgnoreCase(ScalaConstants.REST_FORCE_DISABLE_WATCHDOG)) {
                Log.debug("Watchdog FORCE_DISABLE_WATCHDOG set to true");
                installConfig.setFORCE_DISABLE_WATCHDOG(true);
            }
            else if(uri.equalsIgnoreCase(ScalaConstants.REST_RELOAD_CONFIG_WATCHDOG)) {
                Log.debug("Watchdog reload net5.ini");
                skipNextCheck = true;
                // Reloads only ENABLE_WATCHDOG. If it becomes false, the checker keeps running but
                // only logs that the check is off.
                String net5ini = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NET5_INI;
                readNet5Ini(net5ini);
            }
            else if(uri.equalsIgnoreCase(ScalaConstants.REST_APK_HB)) {
                try {
                    // Stored as a decimal string of millis. CheckHeartbeatOverdue parses it back
                    // with convToLong.
                    wdDao.insertOrReplaceApkHeartbeat(String.valueOf(System.currentTimeMillis()));
                    return new Response(Response.Status.OK, "text/plain", "success");
                } catch (Exception e) {
                    Log.error("/apk_heartbeat failed", e);
                    return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Failed:"+e.getMessage());
                }
            }
            else if(uri.equalsIgnoreCase(ScalaConstants.REST_NETIC_HB)) {
                try {
                    wdDao.insertOrReplaceNeticHeartbeat(String.valueOf(System.currentTimeMillis()));
                    return new Response(Response.Status.OK, "text/plain", "success");
                } catch (Exception e) {
                    Log.error("/netic_heartbeat failed", e);
                    return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Failed:"+e.getMessage());
                }
            }
            else if(uri.equalsIgnoreCase(ScalaConstants.REST_RUNIC_HB)) {
                try {
                    wdDao.insertOrReplaceRunicHeartbeat(String.valueOf(System.currentTimeMillis()));
                    return new Response(Response.Status.OK, "text/plain", "success");
                } catch (Exception e) {
                    Log.error("/runic_heartbeat failed", e);
                    return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Failed:"+e.getMessage());
                }
            }

            return new Response(Response.Status.OK, "text/plain", "success");
        }
    }

    /**
     * Runs Utils.dumpLogcat off the calling thread. Failures are only logged.
     */
    private class DumpLogcatThread extends Thread {

        private String logcatPath;

        public DumpLogcatThread(String logcatPath) {
            this.logcatPath = logcatPath;
        }

        @Override
        public void run() {
            Log.debug("DumpLogcatThread started...");

            try {
                Utils.dumpLogcat(logcatPath);
            } catch (Exception e) {
                e.printStackTrace();
                Log.error("Failed to dumpLogcat", e);
            }
        }
    }

    /**
     * The net5.ini path is computed once, before the wait loop. A later change to
     * INSTALL_PLAYER_DATA_PATH does not move it. The loop polls every 10 s until the file exists.
     */
    private class WatchdogCore extends Thread {
        @Override
        public void run() {

            String net5ini = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/net5.ini";

            // Wait until the player has been configured (net5.ini present)
            while (true) {
                File net5 = new File(net5ini);
                if (net5.exists()) {
                    Log.info(net5ini + " exists, watchdog ready");
                    String installIni = ScalaConstants.PLAYER_PACKAGE_FILES_PATH + "/" + ScalaConstants.INSTALL_INI;
                    // Read again here because install.ini may not have existed yet when
                    // onStartCommand ran.
                    readInstallIni(installIni);
                    readNet5Ini(net5ini);

                    Log.debug("Watchdog enabled = " + installConfig.isENABLE_WATCHDOG());

                    if(installConfig.isENABLE_WATCHDOG()) {
                        try {
                            // A failure here is logged and setup continues. The server and checker
                            // still start.
                            wdDao = WatchdogDao.getWdDaoSingleton();
                            wdDao.init(WatchdogService.this);
                            wdDao.open();
                        } catch (Exception e) {
                            Log.warn("Failed to init wdDao", e);
                        }

                        try {
                            // If construction fails, server stays null and the start below is
                            // skipped.
                            server = new MyHTTPD();
                        } catch (IOException e) {
                            Log.error("Failed to create watchdog rest server", e);
                        }

                        try {
                            if (server != null) server.start();
                        } catch (IOException e) {
                            Log.error("Failed to start watchdog rest server", e);
                        }

                        if (checkHeartbeatOverdueThread == null) {
                            checkHeartbeatOverdueThread = new CheckHeartbeatOverdue();
                            checkHeartbeatOverdueThread.start();
                        }

                        // A marker left by the checker before a watchdog reboot. Seeing it means
                        // this start follows such a reboot.
                        String f = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.DO_LOGCAT_DUMP_FILE_RELATIVE_PATH;
                        if(new File(f).exists()) {
                            if(new File(f).delete()) {
                                Log.info("Succeed to remove "+f);
                            } else {
                                Log.error("Failed to remove "+f);
                            }

                            String logcatPath = installConfig.getINSTALL_PLAYER_DATA_PATH()+"/Log/logcat-watchdog-after-reboot.log";
                            new DumpLogcatThread(logcatPath).start();
                        }

                    } else {
                        // When disabled, the service stops itself, and onDestroy clears running.
                        stopSelf();
                    }
                    // The thread ends after this one setup, whichever branch ran.
                    return;
                } else {
                    Log.info(net5ini + " don't exist, watchdog not ready, wait 10 sec");
                }
                try {
                    Thread.sleep(10000);
                } catch(InterruptedException ex) {
                    // Restores the interrupt flag and ends the wait. onDestroy uses this path.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

        }

    }
}
