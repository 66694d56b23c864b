/*
 * Static helpers for the updater: writing and loading a logback configuration, parsing loose
 * boolean strings, flushing storage, firing a watchdog request, and a thread that reboots the
 * device. setLogger builds the XML as a string, writes it to a file and hands that file to
 * reloadLoggingConfiguration, so one call replaces the logging setup. RebootThread tries a
 * broadcast or PowerManager first, then root shell commands with a sync before each, and finally
 * calls noForceDisableWatchdog. Log paths and the reboot route both come from the shared
 * InstallConfig singleton.
 */
package com.priroto.player.updater.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.priroto.player.updater.UpdateApkService;
import com.priroto.player.updater.config.InstallConfig;
import com.priroto.player.updater.config.ScalaConstants;

import java.io.File;
import java.io.FileWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

  private static final Logger Log = LoggerFactory.getLogger(Utils.class);

  /**
   * Shared singleton read for the data path in setLogger and for the manufacturer in RebootThread.
   */
  static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

  /**
   * logbackTemp is overwritten on each call; if writing fails the error is logged but the reload
   * still runs, loading whatever the file then holds or skipping it if the file does not exist.
   */
  public static void setLogger(File logbackTemp, String logFileName, String logLevel) {

    StringBuilder sb = new StringBuilder();

    sb.append("<configuration debug=\"true\">");
    sb.append("<appender name=\"LOGCAT\" class=\"ch.qos.logback.classic.android.LogcatAppender\">");
    sb.append("<tagEncoder><pattern>%logger{0}</pattern></tagEncoder>");
    sb.append("<encoder><pattern>%logger{5} [%method] > %msg%n</pattern></encoder>");
    sb.append("</appender>");
    // Active log is <data path>/Log/<logFileName>.log; each day it rolls to a name with a
    // yyyy_MM_dd suffix, and MaxHistory keeps 7 such files.
    sb.append("<appender name=\"FILE\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\" >");
    sb.append("<File>");
    sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log");
    sb.append("/");
    sb.append(logFileName);
    sb.append(".log</File>");
    sb.append("<rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\" >");
    sb.append("<fileNamePattern>");
    sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log");
    sb.append("/");
    sb.append(logFileName);
    sb.append("_%d{yyyy_MM_dd}.log");
    sb.append("</fileNamePattern>");
    sb.append("<MaxHistory>7</MaxHistory>");
    sb.append("</rollingPolicy>");
    sb.append("<encoder><pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %logger{5} - %-5level - [%method] > %msg%n</pattern><immediateFlush>true</immediateFlush></encoder>");
    sb.append("</appender>");
    // logLevel is inserted verbatim, so it must be a logback level name such as DEBUG or INFO.
    sb.append("<root level=\"" + logLevel + "\" >");
    sb.append("<appender-ref ref=\"LOGCAT\" />");
    sb.append("<appender-ref ref=\"FILE\" />");
    sb.append("</root>");
    sb.append("</configuration>");

    try (FileWriter out = new FileWriter(logbackTemp)) {
      out.write(sb.toString());
    } catch (Exception e) {
      e.printStackTrace();
      Log.error("Fail to create logback-updater configuration", e);
    }
    reloadLoggingConfiguration(logbackTemp);
  }

  /**
   * Replaces the whole logback setup of the running process from the given file; a missing file
   * only logs and leaves the current setup in place.
   */
  public static void reloadLoggingConfiguration(File log_configuration) {
    Log.info("Reloading logback configuration from "
        + log_configuration.getName());
    try {
      if (!log_configuration.exists()) {
        Log.info(log_configuration + " does not exists");
      } else {

        // Needs slf4j to be bound to logback; otherwise this cast throws and the outer catch logs
        // it.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
          JoranConfigurator configurator = new JoranConfigurator();
          configurator.setContext(context);
          // Call context.reset() to clear any previous configuration, e.g.
          // default
          // configuration. For multi-step configuration, omit calling
          // context.reset().
          context.reset();
          // Between reset and the end of doConfigure loggers have no appenders, so messages logged
          // in that window are dropped.
          configurator.doConfigure(log_configuration);
        } catch (JoranException e) {
            Log.error("Fail reloading logback configuration", e);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.error("Fail to reload logback configuration", e);
    }
  }

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public static void noForceDisableWatchdog() {
    // Fire-and-forget GET to the watchdog URL with no callback, so its outcome shows only in the
    // log.
    HttpWs ws = new HttpWs("GET", null,
            ScalaConstants.WATCHDOG_NO_FORCE_DISABLE_URL, null, "text/plain");
    // On newer platforms execute() runs AsyncTasks one at a time; the thread pool executor keeps
    // this request from waiting behind other tasks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      ws.executeOnExecutor(
              AsyncTask.THREAD_POOL_EXECUTOR, "");
    } else
      ws.execute();
}


    /**
     * Defaults to true: the true words and any unrecognised text such as "maybe" give true; only
     * false, f, 0, off, no or n (any case) give false. A null s throws NullPointerException, which
     * is logged and rethrown.
     */
    public static boolean fixBoolean(String s) throws Exception {
        boolean b = true;
        try {
            if (s.equalsIgnoreCase("true") ||
                    s.equalsIgnoreCase("t") || s.equalsIgnoreCase("1") ||
                    s.equalsIgnoreCase("on") ||
                    s.equalsIgnoreCase("yes") ||
                    s.equalsIgnoreCase("y"))
                b = true;
            if (s.equalsIgnoreCase("false") ||
                    s.equalsIgnoreCase("f") || s.equalsIgnoreCase("0") ||
                    s.equalsIgnoreCase("off") ||
                    s.equalsIgnoreCase("no") ||
                    s.equalsIgnoreCase("n"))
                b = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.warn("Wrong string value = " + s, e);
            throw e;
        }
        return b;
    }

    public static boolean isEmpty(String s)
    {
        // Throws on null; HttpWs checks its string for null before calling this.
        return s.length() == 0;
    }

    /**
     * Runs sync as the normal user and as root, ignoring failures of either, then sleeps 500 ms
     * before returning.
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
            Thread.currentThread().interrupt(); // important!
        }
    }

/**
 * Makes several reboot attempts spaced 30 s apart; later steps run only if the device is still up.
 */
public static class RebootThread extends Thread {

    private int delay = 0;
    // who requested the reboot
    private String caller = "";

    public RebootThread(int delay, String caller) {
        this.delay = delay;
        this.caller = caller;
    }

    public void run() {
        Log.info("Reboot triggered from " + this.caller);
        // delay is in seconds, and zero or negative skips the wait; e.g. delay 5 sleeps 5000 ms.
        if (this.delay > 0) {
            Log.info("Rebooting the player in " +
                    this.delay + " sec");
            try {
                Thread.sleep(this.delay * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Manufacturer "debug" or "root" asks another component to reboot via broadcast; any other
        // value calls PowerManager.reboot, which needs the REBOOT permission and is caught if
        // refused.
        if (installConfig.getMANUFACTURER().equalsIgnoreCase("debug") ||
                installConfig.getMANUFACTURER().equalsIgnoreCase("root")) {
            UpdateApkService.getAppContext().sendBroadcast(new Intent("com.priroto.player.extras.REBOOT"));
        } else {

            try {
                PowerManager pm = (PowerManager) UpdateApkService.getAppContext().getSystemService(Context.POWER_SERVICE);
                pm.reboot("Manual reboot");
            } catch (Exception e) {
                Log.warn("Failed to reboot the player using PowerManager", e);
            }
        }
        try {
            // If the first route has not taken the device down within 30 s, control falls through
            // to the root shell.
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            Utils.sync();
            // sync flushes storage before the hard reboot; if "reboot" throws, "shutdown -r now"
            // is tried after another sync.
            Shell.SU.run("reboot");
        } catch (Exception e) {
            Log.warn("Failed to reboot the player using reboot cmd", e);
            try {
                Utils.sync();
                Shell.SU.run("shutdown -r now");
            } catch (Exception e1) {
                Log.error("Failed to reboot the player using \"shutdown -r now\"", e1);
            }
        }
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached only when every reboot attempt left the device running for a further 30 s; sends
        // the watchdog request as a last step.
        Utils.noForceDisableWatchdog();
    }
}
}
