/*
 * Acts as the process-wide uncaught exception handler. On a crash it flattens the stack trace,
 * starts a logcat dump into the Log folder and posts crash reports over HTTP. It then either
 * schedules a reboot or passes the exception to the handler that was installed before it. The
 * constructor captures that previous default handler, so an instance must be created before it is
 * installed. The report callback and retryReportError share the apkError field, so every retry
 * resends the most recent flattened trace.
 */
package com.priroto.player;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.HttpCallback;
import com.priroto.player.support.HttpPostString;
import com.priroto.player.support.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Logger Log = LoggerFactory.getLogger(CustomExceptionHandler.class);
	private Thread.UncaughtExceptionHandler defaultUEH;
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	private DumpLogcatThread dlThread;
	/**
	 * Holds the last crash's trace on one line. Retries read this field, so it stays set after
	 * uncaughtException returns.
	 */
	String apkError = "";
	
    private final HttpCallback neticReportLogCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result) {
        	Log.debug("Succeed to report APK crash to NetIC");
        }
        @Override
        public void onFailure(Exception e) {
        	Log.debug("Retrying to send report APK crash to NetIC");
            try {
				Thread.sleep(5000);
			} catch (InterruptedException interruptorException) {
			    // Restore the interrupted status
			    Thread.currentThread().interrupt();
			}
        	retryReportError();
        }
    };

	public CustomExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void uncaughtException(Thread t, Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // Turns every CRLF, CR or LF into a space, so "A\r\nB\nC" becomes "A B C" and the trace
        // fits one log line and one request field.
        apkError = sw.toString().replaceAll("\\r\\n|\\r|\\n", " ");
 
		Log.error("CustomExceptionHandler: Thread name="+t.getName()+",  exception=" + apkError);

		try {
            String logcatPath = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log/logcat.log";
            dlThread = new DumpLogcatThread(logcatPath);
            dlThread.start();
            // Reports unless both the flattened trace and the message read "null". String.valueOf
            // turns a null message into "null", so this check cannot throw.
            if (!apkError.equalsIgnoreCase("null") || !String.valueOf(e.getMessage()).equalsIgnoreCase("null")) {
                String msg = "msg=The APK crashed unexpectedly, logcat has been dump in the Log folder. Error=" + e.getMessage();
                HttpPostString p = new HttpPostString(neticReportLogCallback, msg, ScalaConstants.NETIC_REST_LOG_ERROR_URI);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    p.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    p.execute();
                }
                // The first post carries only the exception message. After a one-second pause, the
                // second post carries the full flattened trace.
                Thread.sleep(1000);
                msg = "msg=The APK crashed unexpectedly, logcat has been dump in the Log folder. Error=" + apkError;
                HttpPostString p2 = new HttpPostString(neticReportLogCallback, msg, ScalaConstants.NETIC_REST_LOG_ERROR_URI);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    p2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    p2.execute();
                }
            }
            // A ClassNotFoundException in the trace or the message starts Utils.RebootThread with
            // 30. The method then returns without calling the previous handler.
            if ((apkError.toLowerCase().contains("classnotfoundexception")) ||
                    String.valueOf(e.getMessage()).toLowerCase().contains("classnotfoundexception")) {
                Log.info("Exception contains ClassNotFoundException, assume temporary startup issue, rebooting...");
                new Utils.RebootThread(30, "CustomExceptionHandler::uncaughtException").start();
                return; // the reboot ends the process
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }

	/**
	 * Runs Utils.dumpLogcat on its own thread so the dump does not delay the posts; failures are
	 * only logged.
	 */
	private class DumpLogcatThread extends Thread {
		private String logcatPath;
		public DumpLogcatThread(String logcatPath){
			this.logcatPath=logcatPath;
		}
		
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

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void retryReportError() {
        String msg = "msg=The APK crashed unexpectedly, logcat has been dump in the Log folder. Error=" + apkError;
        HttpPostString p = new HttpPostString(neticReportLogCallback, msg, ScalaConstants.NETIC_REST_LOG_ERROR_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            p.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            p.execute();
        }
	}

}
