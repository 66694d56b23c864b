/*
 * Logs the outcome of a package deletion requested through the platform package manager. The
 * manager calls packageDeleted once the deletion finishes, and the return code decides whether
 * success or failure is logged.
 */
package com.priroto.player.uninstaller;

import android.content.pm.IPackageDeleteObserver;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletePackageCallback extends IPackageDeleteObserver.Stub {
	private static final Logger Log = LoggerFactory.getLogger(DeletePackageCallback.class);

	/**
	 * Only this return code counts as success. Any other value, for example -1, is logged as a
	 * failure together with that number.
	 */
	private static final int DELETE_SUCCEED = 1;

	@Override
	public void packageDeleted(String packageName, int returnCode)
			throws RemoteException {
		if (returnCode == DELETE_SUCCEED)
			Log.info("Uninstall of " + packageName + " APK succeed");
		else
			Log.error("Uninstall of " + packageName + " APK failed : returnCode=" + returnCode);

	}

}
