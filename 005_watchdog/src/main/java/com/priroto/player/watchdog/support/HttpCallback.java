/*
 * Reports an HTTP task's outcome: a result string or the failure.
 */
package com.priroto.player.watchdog.support;

public interface HttpCallback {



    public abstract void onSuccess(String result);


    public abstract void onFailure(Exception failure);


}
