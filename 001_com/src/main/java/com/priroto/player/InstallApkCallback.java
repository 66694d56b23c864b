/*
 * Receives an install result through the IPackageInstallObserver binder stub and logs success when
 * the return code is 1, or failure with the raw code otherwise.
 */
package com.priroto.player;

import android.content.pm.IPackageInstallObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallApkCallback extends IPackageInstallObserver.Stub {
   private static final Logger Log = LoggerFactory.getLogger(InstallApkCallback.class);
   
   private static final int INSTALL_SUCCEED = 1;
   
   @Override
   public void packageInstalled(String packageName, int returnCode) {
	   if (returnCode == INSTALL_SUCCEED) {
           Log.info("Installation of " + packageName + " APK succeed");
	   } else {
           Log.error("Installation of " + packageName + " APK failed, error = " + returnCode);
	   }
   }
}
