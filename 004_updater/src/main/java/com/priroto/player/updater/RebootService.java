/*
 * Reboots the device whenever it is started. PackageInstallObserver starts it through its action.
 * Each start command calls doReboot, which hands the work to Utils.RebootThread with a first
 * argument of 0. Binding instead returns a LocalBinder, through which a client can reach the same
 * doReboot.
 */
package com.priroto.player.updater;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.priroto.player.updater.support.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebootService extends Service {

    private static final Logger Log = LoggerFactory.getLogger(RebootService.class);

    public class LocalBinder extends Binder {
        public RebootService getService() {
            return RebootService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Every delivered start, including a repeated one, launches a new reboot thread.
        doReboot();
    }

    @Override
    public IBinder onBind(Intent arg0) {

        return mBinder;
    }

    public void doReboot() {
        Log.info("doReboot");
        new Utils.RebootThread(0, "ApkUpdater::RebootService").start();
    }

}
