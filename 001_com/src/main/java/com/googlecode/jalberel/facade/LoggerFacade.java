/*
 * Changes the root log level at runtime by rewriting the logback configuration. setLogLevel names
 * a file in the player data directory. setLoggerRootPath writes a complete configuration there,
 * with a logcat appender, a daily rolling file appender and the requested level.
 * reloadLoggingConfiguration then resets the logger context and applies that file, so appenders
 * not written here disappear after a reload.
 */
package com.googlecode.jalberel.facade;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.config.InstallConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for LogBack API
 */

@RpcMinSdk(4)
public class LoggerFacade extends RpcReceiver {
    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(LoggerFacade.class);

    /**
     * Static, so the InstallConfig singleton is fetched once, when the class is initialised, and
     * shared by all instances.
     */
    private static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    public LoggerFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "setLogLevel")
    public void setLogLevel(@RpcParameter(name = "level") String level)
            throws InterruptedException {
        mOnInitLock.await();

        Log.debug("setLogLevel received, level = " + level);

        // Every call overwrites this same fixed file.
        File tmp_config_logback = new File(installConfig.getINSTALL_PLAYER_DATA_PATH()
                + File.separator + "logback-from-netic.xml");

        setLoggerRootPath(tmp_config_logback, level);
    }

    /**
     * Builds the configuration text, writes it to logback_config, then reloads from it. Only the
     * level varies between calls; the paths come from InstallConfig.
     */
    private void setLoggerRootPath(File logback_config, String logLevel) {
        StringBuilder logbackContents = new StringBuilder();

        logbackContents.append("<configuration debug=\"false\">");

        // LOGCAT
        logbackContents.append("<appender name=\"LOGCAT\" "
                + "class=\"ch.qos.logback.classic.android.LogcatAppender\">");
        logbackContents.append("<tagEncoder><pattern>%logger{0}</pattern></tagEncoder>");
        logbackContents.append("<encoder><pattern>%logger{5} [%method] > %msg%n</pattern></encoder></appender>");

        // FILE appender
        logbackContents.append("<appender name=\"FILE\" "
                + "class=\"com.priroto.player.config.CustomRollingFileAppender\" >");
        logbackContents.append("<File>");
        logbackContents.append(installConfig.getINSTALL_PLAYER_DATA_PATH()
                + "/Log");
        // The active file is the data path plus /Log/apk.log. Archived files take the day in the
        // yyyy_MM_dd form in their names.
        logbackContents.append("/apk.log</File>");
        logbackContents.append("<rollingPolicy "
                + "class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\" >");
        logbackContents.append("<fileNamePattern>");
        logbackContents.append(installConfig.getINSTALL_PLAYER_DATA_PATH()
                + "/Log");
        logbackContents.append("/apk_%d{yyyy_MM_dd}.log");
        logbackContents.append("</fileNamePattern>");
        // With a daily file name pattern, a MaxHistory of 7 keeps about seven days of archives
        // before older ones are deleted.
        logbackContents.append("<MaxHistory>7</MaxHistory>");
        logbackContents.append("</rollingPolicy>");

        logbackContents
        .append("<encoder><pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %logger{5} - %-5level - [%method] > %msg%n</pattern></encoder>");
        // end appender
        logbackContents.append("</appender>");

        // escape the level so it cannot alter the XML structure
        String safeLevel = String.valueOf(logLevel).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
        // The ampersand is replaced first so the entities added after it are not escaped twice. A
        // level of a"b becomes a&quot;b, and a null level becomes the text null.
        logbackContents.append("<root level=\"" + safeLevel + "\" >");
        logbackContents.append("<appender-ref ref=\"LOGCAT\" />");
        logbackContents.append("<appender-ref ref=\"FILE\" />");
        logbackContents.append("</root>");
        logbackContents.append("</configuration>");

        /* save the new configuration in specified temporary file */
        try {
            // If writing fails, the error is logged and the reload still runs, so an earlier file
            // left at this path is applied instead.
            FileWriter out = new FileWriter(logback_config);
            out.write(logbackContents.toString());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Fail to create logback-from-netic configuration", e);
        }

        /*
         * now reload the new logging configuration
         */
        reloadLoggingConfiguration(logback_config);

    }

    private void reloadLoggingConfiguration(File log_configuration_f) {
        Log.debug("Reloading logback configuration from " + log_configuration_f.getName());
        try {
            // A missing file only produces a debug line and leaves the current configuration in
            // place.
            if (!log_configuration_f.exists()) {
                Log.debug(log_configuration_f + " does not exists");
            } else {
                LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
                try {
                    JoranConfigurator configurator = new JoranConfigurator();
                    configurator.setContext(context);
                    // reset removes the existing appenders and logger settings before doConfigure
                    // reads the file, so the new configuration replaces the old one instead of
                    // adding to it.
                    context.reset();
                    configurator.doConfigure(log_configuration_f);
                } catch (JoranException je) {
                    Log.error("Fail reloading logback configuration", je);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Fail to reload logback configuration", e);
        }
    }
}
