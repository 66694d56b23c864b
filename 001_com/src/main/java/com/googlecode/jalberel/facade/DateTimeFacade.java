/*
 * Passes a remote request to set the clock and timezone on to a background service. setDateTime
 * copies both strings unchanged into Intent extras under "time" and "timezone" and starts the
 * service in the player package. Parsing and applying the values happen there, not here.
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
 * Facade class for Date and Time API
 */

@RpcMinSdk(4)
public class DateTimeFacade extends RpcReceiver {
    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(DateTimeFacade.class);

    public DateTimeFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "Set Date Time")
    public void setDateTime(@RpcParameter(name = "time") String time,
            @RpcParameter(name = "timezone") String timezone) throws InterruptedException {
        // Returns immediately because the constructor already counted the latch down to zero.
        mOnInitLock.await();

        // Both raw arguments, including null, are logged before anything is sent.
        Log.debug("setDataTime with arg: time=" + time + " , timezone=" + timezone);

        Intent intent = new Intent();
        intent.setAction("com.priroto.player.maintenance.DateTimeService");
        intent.setPackage("com.priroto.player");
        Bundle mBundle = new Bundle();

        mBundle.putString("time", time);
        mBundle.putString("timezone", timezone);
        intent.putExtras(mBundle);
        ScriptApplication.getAppContext().startService(intent);
    }
}
