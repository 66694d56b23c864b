/*
 * Exposes one RPC call that hands a log-retrieval request to a separate service. The five string
 * arguments are copied unchanged into intent extras, and the service is started through the
 * application context. The call returns as soon as the start request is issued, so nothing about
 * the outcome comes back to the RPC caller.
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

import org.slf4j.LoggerFactory;

@RpcMinSdk(4)
public class RetrieveLogcatFacade extends RpcReceiver {
	
    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(RetrieveLogcatFacade.class);

    /**
     * Counted down to zero in the constructor and never raised again, so the await in
     * retrieveLogcat does not wait.
     */
    private final CountDownLatch mOnInitLock;

    public RetrieveLogcatFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }


    @Rpc(description = "Retrieve Logcat")
    public void retrieveLogcat(
            @RpcParameter(name = "url") String url,
            @RpcParameter(name = "auth") String auth,
            @RpcParameter(name = "uuid") String uuid,
            @RpcParameter(name = "offset") String offset,
            @RpcParameter(name = "schedule") String schedule
            ) throws InterruptedException {

    	mOnInitLock.await();


	      Intent i = new Intent();

	      i.setAction("com.priroto.player.maintenance.RetrieveLogcatService");
	      // Setting the package limits intent resolution to that one package, so only its service
	      // matching the action can receive the request.
	      i.setPackage("com.priroto.player");

	      Bundle bundle = new Bundle();
	      bundle.putString("url", url);
	      bundle.putString("auth", auth);
	      bundle.putString("uuid", uuid);
	      bundle.putString("offset", offset);
	      bundle.putString("schedule", schedule);
	      i.putExtras(bundle);

	      ScriptApplication.getAppContext().startService(i);
 
    }

}
