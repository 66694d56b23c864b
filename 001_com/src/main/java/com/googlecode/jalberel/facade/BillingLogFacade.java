/*
 * Forwards a remote request to upload billing logs to a background service. uploadBillingLog packs
 * its three string arguments into an Intent's extras and starts the service in the player package
 * through the application context. It returns before the service does any work.
 */
package com.googlecode.jalberel.facade;

import android.content.Intent;
import android.os.Bundle;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.ScriptApplication;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for BillingLog API
 */

@RpcMinSdk(4)
public class BillingLogFacade extends RpcReceiver {
    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(BillingLogFacade.class);

    public BillingLogFacade(FacadeManager manager) {
        super(manager);
        // The latch is created with a count of one and released at once, so every later await in
        // this class returns immediately.
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "uploadBillingLog")
    public void uploadBillingLog(@RpcParameter(name = "days") String days,
                        @RpcParameter(name = "url") String url,
                        @RpcParameter(name = "auth") String auth)
                        throws InterruptedException {
        mOnInitLock.await();

        Log.debug("uploadBillingLog received");

        Intent intent = new Intent();
        intent.setAction("com.priroto.player.maintenance.BillingLogService");
        // Setting the package makes the Intent explicit, which startService needs on newer Android
        // releases that reject implicit service Intents.
        intent.setPackage("com.priroto.player");
        Bundle mBundle = new Bundle();

        mBundle.putString("days", days);
        mBundle.putString("url", url);
        mBundle.putString("auth", auth);
        // Null arguments are not rejected; they are stored as null extras, so the service sees
        // exactly what the caller sent.
        intent.putExtras(mBundle);
        ScriptApplication.getAppContext().startService(intent);
    }
}
