/*
 * Restarts the renderer, or hands the request to the reboot service, on remote request. A message
 * of "reboot", in any case, starts the reboot service with schedule "from_restart_runic" and no
 * uuid or offset. Any other text calls restart on the static ScalaRunIC.me instance, which is
 * skipped with only a log line when the application is not ready or no instance exists.
 */
package com.googlecode.jalberel.facade;

import android.content.Intent;
import android.os.Bundle;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.ScriptApplication;
import com.priroto.player.render.ScalaRunIC;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for ScalaRunIC restart API
 */

@RpcMinSdk(4)
public class RestartRunICFacade extends RpcReceiver {

    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(RestartRunICFacade.class);

    public RestartRunICFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "Restart ScalaRunIC")
    public void restartScalaRunIC(@RpcParameter(name = "message") String message)
            throws InterruptedException {
        mOnInitLock.await();

        // message must be non-null, because the branch below calls equalsIgnoreCase on it.
        Log.debug("restartScalaRunIC received with arg=" + message);

        // check if this restart command is intended as a reboot command
        if (message.equalsIgnoreCase("reboot")) {
            Intent intent = new Intent();
            intent.setAction("com.priroto.player.maintenance.RebootService");
            intent.setPackage("com.priroto.player");
            Bundle mBundle = new Bundle();
            mBundle.putString("schedule", "from_restart_runic");
            intent.putExtras(mBundle);
            ScriptApplication.getAppContext().startService(intent);
        } else {
            // Standard restart
            if (ScriptApplication.isReadyToStart()) {
                // Readiness is checked first, so even an existing ScalaRunIC.me is not restarted
                // while isReadyToStart is false.
                if (ScalaRunIC.me != null) {
                    ((ScalaRunIC) ScalaRunIC.me).restart();
                } else {
                    Log.error("ScalaRunIC instance is null");
                }
            } else {
                Log.warn("Won't restart ScalaRunIC as net5.ini does not exist");
            }
        }
    }
}
