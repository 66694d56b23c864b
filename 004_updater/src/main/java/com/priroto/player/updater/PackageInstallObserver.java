/*
 * Receives the result of the package install started by UpdateApkService.UpdateAsyncTask and,
 * whatever the outcome, ends by starting RebootService through an action intent. On success it
 * asks for the reboot at once. On failure it logs the return code, posts it to the local log-error
 * endpoint in the background, blocks for 60000 ms, then asks for the reboot. It reads
 * UpdateApkService.getAppContext(), which is non-null only after UpdateApkService.onStart has run,
 * and that method is also what creates this observer.
 */
package com.priroto.player.updater;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.priroto.player.updater.config.InstallConfig;
import com.priroto.player.updater.config.ScalaConstants;
import com.priroto.player.updater.support.HttpCallback;
import com.priroto.player.updater.support.HttpPostString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInstallObserver extends IPackageInstallObserver.Stub {
    private static final Logger Log = LoggerFactory.getLogger(PackageInstallObserver.class);
    /**
     * Final and true, so the failure branch always ends by starting RebootService.
     */
    private final boolean reboot = true;
    private final HttpCallback neticReportLogCallback;
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    public PackageInstallObserver() {
        // Only logs the outcome of the failure report; neither result changes whether the reboot
        // follows.
        neticReportLogCallback = new HttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                Log.debug("Succeed to report APK crash to NetIC");
            }

            @Override
            public void onFailure(Exception e) {
                Log.error("Failed to send report APK crash to NetIC");
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void packageInstalled(String packageName, int returnCode) {
        if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
            Log.info("Update of " + packageName + " succeed");

            final Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.priroto.player.updater.RebootService");
            // Restricting the intent to this app's own package makes it explicit, so only this
            // app's RebootService can receive the action.
            serviceIntent.setPackage(UpdateApkService.getAppContext().getPackageName());
            UpdateApkService.getAppContext().startService(serviceIntent);
        } else {
            String txtLog = "Update of " + packageName + " failed, error code=" + returnCode;
            Log.error(txtLog);

            // For package p and code -4, the body sent is "msg=Update of p failed, error code=-4".
            HttpPostString post = new HttpPostString(neticReportLogCallback, "msg=" + txtLog, ScalaConstants.NETIC_REST_LOG_ERROR_URI);
            // From API 13 on, the post runs on the shared thread pool rather than the default
            // serial AsyncTask executor; older releases use plain execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                post.execute();
            }

            // Blocks the callback's thread for 60 seconds before the reboot request; an interrupt
            // restores the flag and goes straight on to the reboot.
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (reboot) {
                final Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.priroto.player.updater.RebootService");
                serviceIntent.setPackage(UpdateApkService.getAppContext().getPackageName());
                UpdateApkService.getAppContext().startService(serviceIntent);
            }
        }
    }
}
