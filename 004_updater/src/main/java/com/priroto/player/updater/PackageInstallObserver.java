package com.priroto.player.updater;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.os.AsyncTask;
import android.os.Build;

import com.priroto.player.updater.config.InstallConfig;
import com.priroto.player.updater.support.HttpCallback;
import com.priroto.player.updater.support.HttpPostString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInstallObserver extends IPackageInstallObserver.Stub {
    private static final Logger Log = LoggerFactory.getLogger(UpdateApkService.class);
    private final boolean reboot = true;
    private final HttpCallback neticReportLogCallback;
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

    public PackageInstallObserver() {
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
        // 1 is PackageManager.INSTALL_SUCCEEDED
        if (returnCode == 1) {
            Log.info("Update of " + packageName + " succeed");

            final Intent serviceIntent = new Intent();
            serviceIntent.setAction("com.priroto.player.updater.RebootService");
            serviceIntent.setPackage(UpdateApkService.getAppContext().getPackageName());
            UpdateApkService.getAppContext().startService(serviceIntent);
        } else {
            String txtLog = "Update of " + packageName + " failed, error code=" + returnCode;
            Log.error(txtLog);

            String NETIC_REST_LOG_ERROR_URI = "http://127.0.0.1:9090/log_error";

            String[] params = { "" };

            HttpPostString s = new HttpPostString(neticReportLogCallback, "msg=" + txtLog, NETIC_REST_LOG_ERROR_URI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                s.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , params);
            } else {
                s.execute(new String[0]);
            }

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
