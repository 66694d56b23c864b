/*
 * Relays a remote display toggle to the running renderer. mayDisplay sends a "mayDisplay" message
 * carrying the caller's string through the handler exposed by the static ScalaRunIC.me instance.
 * When the application is not ready, or no instance exists, the call is logged and dropped, not
 * queued.
 */
package com.googlecode.jalberel.facade;

import android.os.Handler;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.ScriptApplication;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.render.ScalaRunIC;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for display control API
 */

@RpcMinSdk(4)
public class JsFacade extends RpcReceiver {

    private final CountDownLatch mOnInitLock;

    private static final Logger Log = LoggerFactory.getLogger(JsFacade.class);

    InstallConfig installConfig;

    public JsFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
        installConfig = InstallConfig.getInstallConfigSingleton();
    }

    @Override
    public void shutdown() {
    }

    @Rpc(description = "mayDisplay")
    public void mayDisplay(@RpcParameter(name = "display") String display)
            throws InterruptedException {
        mOnInitLock.await();

        Log.debug("mayDisplay=" + display);

        // Readiness is checked first, so even an existing ScalaRunIC.me receives nothing while
        // isReadyToStart is false.
        if (ScriptApplication.isReadyToStart()) {
            if (ScalaRunIC.me != null) {
                // The handler comes from the same instance and is passed back to its sendmsg along
                // with the message name and value.
                Handler jsHandler = ((ScalaRunIC) ScalaRunIC.me).getFacadeHandler();
                ((ScalaRunIC) ScalaRunIC.me).sendmsg(jsHandler, "mayDisplay", display);
            } else {
                Log.error("ScalaRunIC instance is null");
            }
        } else {
            Log.warn("net5.ini does not exist");
        }
    }
}
