/*
 * Reports native memory usage for up to two processes whose ids arrive as decimal strings.
 * getMemoryInfo queries ActivityManager.getProcessMemoryInfo. For each process it stores
 * nativePrivateDirty under a "_uss" key and nativePss under a "_pss" key, prefixed "netic" or
 * "runic" according to the argument that supplied the id. Any parsing or lookup failure is logged,
 * and whatever the Bundle holds so far is returned, possibly empty.
 */
package com.googlecode.jalberel.facade;

import android.app.ActivityManager;
import android.app.Service;
import android.os.Bundle;
import android.os.Debug;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class for Memory API
 */

@RpcMinSdk(4)
public class MemoryFacade extends RpcReceiver {
    private final Service mService;
    private final ActivityManager am;
    private final CountDownLatch mOnInitLock;
    private static final Logger Log = LoggerFactory.getLogger(MemoryFacade.class);

    public MemoryFacade(FacadeManager manager) {
        super(manager);
        mService = manager.getService();
        am = (ActivityManager) mService.getSystemService(Service.ACTIVITY_SERVICE);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {

    }

    @Rpc(description = "get Memory Info")
    public Bundle getMemoryInfo(
            @RpcParameter(name = "neticPid") String neticPid,
            @RpcParameter(name = "runicPid") String runicPid)
            throws InterruptedException {
        mOnInitLock.await();

        Bundle result = new Bundle();
        try {
            int neticProcessId = Integer.parseInt(neticPid);
            int runicProcessId = Integer.parseInt(runicPid);
            // With one id zero, only the other is queried. For example, neticPid "0" and runicPid
            // "1234" give only runic_uss and runic_pss. With both zero, the prefix stays empty and
            // id 0 is queried, so the keys are "_uss" and "_pss".
            if (neticProcessId == 0 || runicProcessId == 0) {
                int[] ids = new int[1];
                String prefix = "";
                if (neticProcessId != 0) {
                    prefix = "netic";
                    ids[0] = neticProcessId;
                } else if (runicProcessId != 0) {
                    prefix = "runic";
                    ids[0] = runicProcessId;
                }

                Debug.MemoryInfo[] mInfo = am.getProcessMemoryInfo(ids);
                result.putInt(prefix + "_uss", mInfo[0].nativePrivateDirty);
                result.putInt(prefix + "_pss", mInfo[0].nativePss);
            } else {
                // Both ids available
                int[] ids = {
                        neticProcessId,
                        runicProcessId
                };

                Debug.MemoryInfo[] memInfoArray = am.getProcessMemoryInfo(ids);
                // The results follow the order of the ids array, so index 0 holds the netic
                // figures and index 1 the runic ones.
                for (int i = 0; i < memInfoArray.length; i++) {
                    Debug.MemoryInfo memInfo = memInfoArray[i];
                    if (i == 0) {
                        // collect netic memory info
                        result.putInt("netic_uss", memInfo.nativePrivateDirty);
                        result.putInt("netic_pss", memInfo.nativePss);
                    } else if (i == 1) {
                        // collect runic memory info
                        result.putInt("runic_uss", memInfo.nativePrivateDirty);
                        result.putInt("runic_pss", memInfo.nativePss);
                    }
                }
            }
        } catch (Exception e) {
            Log.error("Failed to process getMemoryInfo", e);
        }

        return result;
    }
}
