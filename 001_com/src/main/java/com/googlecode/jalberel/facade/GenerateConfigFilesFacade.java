/*
 * Opens the installed configuration app on remote request. generateConfigFiles asks the
 * PackageManager, taken from the hosting service in the constructor, for that package's launch
 * Intent, adds the launcher category and starts the activity from the service. Every failure is
 * logged and nothing is reported back to the caller.
 */
package com.googlecode.jalberel.facade;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for launching the configuration UI
 */

@RpcMinSdk(4)
public class GenerateConfigFilesFacade extends RpcReceiver {
    private final Service mService;
    private final CountDownLatch mOnInitLock;
    private static final Logger Log = LoggerFactory.getLogger(GenerateConfigFilesFacade.class);
    PackageManager pm;

    public GenerateConfigFilesFacade(FacadeManager manager) {
        super(manager);
        mService = manager.getService();
        pm = mService.getPackageManager();
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }


    @Rpc(description = "Generate Config Files")
    public void generateConfigFiles(@RpcParameter(name = "param") String param)
        throws InterruptedException {
        mOnInitLock.await();

        Intent intent;
        // param is only logged; it has no effect on which activity is started.
        Log.debug("Generate Config Files: " + param);
        try {
            intent = pm.getLaunchIntentForPackage("com.priroto.player.configui");
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                mService.startActivity(intent);

            } else {
                // getLaunchIntentForPackage returns null when the package is absent or has no
                // launcher activity. Throwing here sends that case to the same error log as a
                // failed start.
                throw new Exception("intent is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Failed to launch ScalaPlayerConfig" + e.getMessage();
            Log.error(msg, e);
        }
    }
}
