/*
 * Returns the device log as one string. getLogcat runs "logcat -d -v time", which dumps the
 * buffered log with timestamps and exits. It then reads the output line by line and joins the
 * lines with "<br>" for HTML display. The running flag lets one dump proceed per instance, and a
 * call arriving mid-read gets an empty string at once.
 */
package com.googlecode.jalberel.facade;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.priroto.player.config.InstallConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for Logcat API
 */

@RpcMinSdk(4)
public class LogcatFacade extends RpcReceiver {
    private final CountDownLatch mOnInitLock;
    /**
     * Set before the command starts and cleared on both the success path and the exception path,
     * so a failed dump does not block later calls.
     */
    private boolean running;

    private static final Logger Log = LoggerFactory.getLogger(LogcatFacade.class);

    InstallConfig installConfig;

    public LogcatFacade(FacadeManager manager) {
        super(manager);
        running = false;
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
        installConfig = InstallConfig.getInstallConfigSingleton();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "Get Logcat")
    public String getLogcat() throws InterruptedException {
        if (!running) {
            Log.debug("WS getLog() received...");
        } else {
            return "";
        }

        running = true;

        mOnInitLock.await();

        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line ends with "<br>" instead of a newline: an empty log yields "" and n
                // lines yield n break tags.
                log.append(line + "<br>");
            }
            bufferedReader.close();
            process.destroy();

            running = false;
            return log.toString();

        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            return "";
        }
    }
}
