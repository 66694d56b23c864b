/*
 * Forwards a remote reboot request to a background service. scalaReboot copies the schedule, uuid
 * and offset strings unchanged into Intent extras and starts the service in the player package.
 * Whether and when the device restarts is decided there, and the method returns as soon as the
 * start is requested.
 */
package com.googlecode.jalberel.facade;

import android.content.Intent;
import android.os.Bundle;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.ScriptApplication;
import com.priroto.player.config.RunICConfig;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for Reboot API
 */

@RpcMinSdk(4)
public class RebootFacade extends RpcReceiver {

    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(RebootFacade.class);

    RunICConfig runICConfig;

    public RebootFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
        runICConfig = RunICConfig.getRunICConfigSingleton();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "Reboot the device")
    public void scalaReboot(@RpcParameter(name = "schedule") String schedule,
                        @RpcParameter(name = "uuid") String uuid,
                        @RpcParameter(name = "offset") String offset)
            throws InterruptedException {
        // Returns at once, since the constructor has already released the latch.
        mOnInitLock.await();

        // All three values are logged as received, including null, before they are forwarded.
        Log.debug("Reboot received with arg=" + schedule + ", uuid=" + uuid + ", offset=" + offset);

        Intent intent = new Intent();
        intent.setAction("com.priroto.player.maintenance.RebootService");
        intent.setPackage("com.priroto.player");
        Bundle mBundle = new Bundle();
        mBundle.putString("schedule", schedule);
        mBundle.putString("uuid", uuid);
        mBundle.putString("offset", offset);
        intent.putExtras(mBundle);
        // The application context starts the service, so the request does not depend on any
        // activity or on the facade's own service.
        ScriptApplication.getAppContext().startService(intent);
    }
}
