package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the host's hidden install callback (android-all 15 no longer has it): the
 * PackageManager calls packageInstalled with the package name and its result code.
 */
public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike an AIDL Stub, no onTransact: binder transactions never reach packageInstalled.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
