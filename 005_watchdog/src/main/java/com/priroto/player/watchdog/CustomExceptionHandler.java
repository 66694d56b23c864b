/*
 * Used as the process-wide uncaught-exception handler. It flattens the crash stack trace to one
 * line, logs it, posts it asynchronously to NETIC_REST_LOG_ERROR_URI through HttpPostString, and
 * then passes the crash to whichever handler was the default when this instance was built. When a
 * post fails, the callback sleeps 8 seconds and posts again. A static counter stops this after a
 * fixed number of attempts.
 */
package com.priroto.player.watchdog;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.priroto.player.watchdog.config.ScalaConstants;
import com.priroto.player.watchdog.support.HttpCallback;
import com.priroto.player.watchdog.support.HttpPostString;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger Log = LoggerFactory.getLogger(CustomExceptionHandler.class);
    /**
     * Static, so every instance shares it, and it is never reset. Each failure adds 1: at counts 1
     * to 9 the report is posted again, and at 10 the handler gives up, so there are at most 10
     * posts per process.
     */
    private static int nbRetry = 0;
    /**
     * Holds the last flattened trace so retryReportError can rebuild the same message.
     */
    String apkError = "";

    /**
     * HttpPostString invokes this for each post. onFailure chains the next retry, so the retries
     * run one after another, never in parallel.
     */
    private final HttpCallback neticReportLogCallback = new HttpCallback() {
        @Override
        public void onSuccess(String body) {
            Log.debug("Succeed to report Watchdog APK crash to NetIC");
        }

        @Override
        public void onFailure(Exception exception) {
            Log.debug("Retrying to send report Watchdog APK crash to NetIC");
            try {
                Thread.sleep(8000);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag after a cut-short sleep. The retry still goes ahead.
                Thread.currentThread().interrupt();
            }
            retryReportError();
        }
    };

    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler() {
        // Captured at construction, before WatchdogService.onCreate installs this object, so it
        // holds the previous default. If onCreate runs again, the new instance wraps the earlier
        // one.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void uncaughtException(Thread t, Throwable e) {

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        apkError = writer.toString();
        // "\r\n" is listed first so that a CRLF pair becomes one space, not two. Example: "a\r\nb"
        // becomes "a b".
        apkError = apkError.replaceAll("\\r\\n|\\r|\\n", " ");

        Log.error("Watchdog CustomExceptionHandler: Thread name="+t.getName()+", exception="+apkError);

        try {
            String string = "msg=The Watchdog APK crashed unexpectedly. Error="+apkError;
            // The post is only queued. Control goes straight on to defaultUEH without waiting for
            // the result.
            HttpPostString httpPostString = new HttpPostString(neticReportLogCallback, string, ScalaConstants.NETIC_REST_LOG_ERROR_URI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                httpPostString.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                httpPostString.execute();
            }

        } catch (Exception ee) {
            ee.printStackTrace();
            Log.error("Watchdog error", ee);
        }
        // Null when no default handler existed before construction. The crash then stops here.
        if (defaultUEH != null)
            defaultUEH.uncaughtException(t, e);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void retryReportError() {

        nbRetry++;
        // Example: the 9th failure makes nbRetry 9 and posts again. The 10th makes it 10 and logs
        // the abort.
        if(nbRetry<10) {

            String string = "msg=The Watchdog APK crashed unexpectedly. Error="+apkError;
            HttpPostString httpPostString = new HttpPostString(neticReportLogCallback, string, ScalaConstants.NETIC_REST_LOG_ERROR_URI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                httpPostString.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                httpPostString.execute();
            }

        } else {
            Log.error("Failed to send Watchdog crash report to NetIC after "+nbRetry+" retries, abort.");
        }
    }
}
