/*
 * Static helpers for a watchdog service: flushing file buffers through the shell, writing and
 * loading a logback configuration, normalising boolean strings, dumping logcat to a file, and
 * rebooting the device from a background thread. setLogger writes its XML to a file and then hands
 * that file to reloadLoggingConfiguration. dumpLogcat and RebootThread call sync so data reaches
 * storage before they finish or restart. RebootThread tries several reboot methods with 30-second
 * pauses between them, and if the process is still alive afterwards it calls
 * noForceDisableWatchdog. The InstallConfig singleton is shared state, read for the log folder and
 * the manufacturer string.
 */
package com.priroto.player.watchdog.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.priroto.player.watchdog.WatchdogService;
import com.priroto.player.watchdog.config.InstallConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger Log = LoggerFactory.getLogger(Utils.class);
    /**
     * Read once when the class initialises; it supplies the base path for log files and the
     * manufacturer value that picks the reboot method.
     */
    static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    /**
     * Runs sync as a normal shell and then as superuser, ignoring each failure so either one can
     * succeed alone; the 500 ms sleep gives the flush time before the caller goes on.
     */
    public static void sync() {
        try {
            Shell.SH.run("sync");
        } catch (Exception e) {

        }

        try {
            Shell.SU.run("sync");
        } catch (Exception e) {

        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Example: logFileName "watchdog" writes to <data path>/Log/watchdog.log, archives it daily as
     * watchdog_yyyy_MM_dd.log and keeps 7 archives; logLevel goes straight into the root level
     * attribute, so it must be a level name logback accepts.
     */
    public static void setLogger(File logbackTemp, String logFileName, String logLevel) {

        StringBuilder sb=new StringBuilder();

        sb.append("<configuration debug=\"true\">");
        sb.append("<appender name=\"LOGCAT\" class=\"ch.qos.logback.classic.android.LogcatAppender\">");
        sb.append("<tagEncoder><pattern>%logger{0}</pattern></tagEncoder>");
        sb.append("<encoder><pattern>%logger{5} [%method] > %msg%n</pattern></encoder>");
        sb.append("</appender>");
        sb.append("<appender name=\"FILE\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\" >");
        sb.append("<File>");
        sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/Log");
        sb.append("/");
        sb.append(logFileName);
        sb.append(".log</File>");
        sb.append("<rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\" >");
        sb.append("<fileNamePattern>");
        sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/Log");
        sb.append("/");
        sb.append(logFileName);
        sb.append("_%d{yyyy_MM_dd}.log");
        sb.append("</fileNamePattern>");
        sb.append("<MaxHistory>7</MaxHistory>");
        sb.append("</rollingPolicy>");
        sb.append("<encoder><pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %logger{5} - %-5level - [%method] > %msg%n</pattern><immediateFlush>true</immediateFlush></encoder>");
        sb.append("</appender>");
        sb.append("<root level=\"" + logLevel + "\" >");
        sb.append("<appender-ref ref=\"LOGCAT\" />");
        sb.append("<appender-ref ref=\"FILE\" />");
        sb.append("</root>");
        sb.append("</configuration>");


        // If writing fails, the error is only logged and the reload still runs on whatever file
        // already exists at logbackTemp.
        try (FileWriter out = new FileWriter(logbackTemp)) {
            out.write(sb.toString());
        } catch (Exception e) {
            Log.error("Fail to create logback-watchdog configuration",e);
        }
        reloadLoggingConfiguration(logbackTemp);

    }


    public static void reloadLoggingConfiguration(File log_configuration){
        Log.info("Reloading logback configuration from " + log_configuration.getName());
        try {
            // A missing file leaves the current logging configuration in place.
            if ( ! log_configuration.exists() ){
                Log.info(log_configuration + " does not exists");
            }else {
                LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
                try {
                    JoranConfigurator configurator = new JoranConfigurator();
                    configurator.setContext(context);
                    // reset clears the existing appenders and levels so the new file replaces them
                    // rather than adding to them; a JoranException raised after the reset is only
                    // logged.
                    context.reset();
                    configurator.doConfigure(log_configuration);
                } catch (JoranException je) {
                    Log.error("Fail reloading logback configuration", je);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Fail to reload logback configuration", e);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void noForceDisableWatchdog(){
        // Sends a GET request to a local service on port 9002. On API 13 and above it uses the
        // thread-pool executor so it runs in parallel with other tasks instead of waiting in the
        // serial default queue.
        HttpWs httpWs=new HttpWs("GET",null,"http://127.0.0.1:9002/no_force_disable_watchdog",null,"text/plain");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            httpWs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            httpWs.execute();
        }
    }

    /**
     * Only checks the length; a null argument throws NullPointerException.
     */
    public static boolean isEmpty(String s) {
        return s.length() == 0;
    }

    /**
     * Case-insensitive synonyms are normalised, for example "Yes" becomes "true" and "0" becomes
     * "false"; any other text, such as "maybe", is returned unchanged, and null throws.
     */
    public static String fixBoolean(String s) {
        if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") ) {
            s  = "true";
        }
        if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("0") || s.equalsIgnoreCase("off") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n") ) {
            s  = "false";
        }
        return s;
    }

    public static void dumpLogcat(String fullPath) {
        Writer fout = null;
        BufferedReader br = null;
        try {
            // -d makes logcat dump its buffer and exit, which lets the readLine loop end; -v time
            // adds timestamps. The whole output is held in memory before it is written.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                log.append(line + "\n");
            }
            fout = new OutputStreamWriter(new FileOutputStream(fullPath), "UTF-8");
            fout.write(log.toString());
            fout.flush();
            Log.debug("Logcat dumped into " + fullPath);
        } catch (Exception e) {
            Log.error("Failed to dump Logcat in " + fullPath, e);
            e.printStackTrace();
            // The finally block still runs after this return, so the streams are closed and sync
            // is called even when the dump fails.
            return;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {

                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {

                }
            }
            sync();
        }
    }

    /**
     * delay is in seconds, and caller is used only in the log message.
     */
    public static class RebootThread extends Thread {
        private int delay;
        private String caller;

        public RebootThread(int delay, String caller) {
            this.delay = delay;
            this.caller = caller;
        }

        @Override
        public void run() {
            Log.info("Reboot triggered from " + caller);
            if (delay > 0) {
                Log.info("Rebooting the player in " + delay + " sec");
                try {
                    // If the thread is interrupted, the wait is cut short and the reboot goes
                    // ahead.
                    Thread.sleep(delay * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // The "debug" or "root" manufacturers, matched in any case, reboot through a broadcast
            // intent; all others use PowerManager.reboot, and any failure there is only logged.
            if(installConfig.getMANUFACTURER().equalsIgnoreCase("debug") || installConfig.getMANUFACTURER().equalsIgnoreCase("root")) {
                WatchdogService.getAppContext().sendBroadcast(
                        new Intent("com.priroto.player.extras.REBOOT"));
            } else {
                try {
                    PowerManager pm = (PowerManager) WatchdogService.getAppContext().getSystemService(Context.POWER_SERVICE);
                    pm.reboot("Manual reboot");
                } catch (Exception e) {
                    Log.warn("Failed to reboot the player using PowerManager", e);
                }
            }

            // Gives the first method 30 s to take effect; the su "reboot" command runs only if
            // this thread is still alive, and "shutdown -r now" runs only if that command throws.
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            try {
                sync();
                Shell.SU.run("reboot");
            } catch (Exception e1) {
                Log.warn("Failed to reboot the player with reboot cmd", e1);
                try {
                    sync();
                    Shell.SU.run("shutdown -r now");
                } catch (Exception e2) {
                    Log.error("Failed to reboot the player with \"shutdown -r now\"", e2);
                }
            }

            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Reached only when the device is still up after every attempt plus another 30 s.
            noForceDisableWatchdog();
        }
    }

}
