/*
 * Gives each facade the FacadeManager that created it, which is how the facade reaches getService,
 * plus a shutdown method that the manager calls.
 */
package com.googlecode.jalberel.jsonrpc;

import com.googlecode.jalberel.facade.FacadeManager;

/**
 * Base of the facades: each is created by the FacadeManager and shut down with the bridge.
 */
public abstract class RpcReceiver {

    protected final FacadeManager mManager;

    public RpcReceiver(FacadeManager manager) {
        mManager = manager;
    }

    public abstract void shutdown();
}
