/*
 * Lets an RPC caller end the current process, but only when the caller identifies itself as
 * configui, compared without regard to case; any other caller is just logged.
 */
package com.googlecode.jalberel.facade;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;

import java.util.concurrent.CountDownLatch;

import org.slf4j.LoggerFactory;

@RpcMinSdk(4)
public class ShutdownFacade extends RpcReceiver {
	
    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(ShutdownFacade.class);

    private final CountDownLatch mOnInitLock;

    public ShutdownFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    /**
     * Lifecycle hook from RpcReceiver with nothing to release; it is separate from the
     * one-argument RPC method that shares its name.
     */
    @Override
    public void shutdown() {
    }


    @Rpc(description = "Shutdown")
    public void shutdown(@RpcParameter(name = "caller") String caller) throws InterruptedException {
    	

	      
    	mOnInitLock.await();
        Log.debug("Shutdown request from " + caller);
        // A null caller throws NullPointerException here, after the request has already been
        // logged.
        if(caller.equalsIgnoreCase("configui")) {
           android.os.Process.killProcess(android.os.Process.myPid());    
        }
    }
}
