/*
 * Groups two maintenance RPC calls that act on the running device. One cycles Wi-Fi off and back
 * on, and the other starts an external watchdog service when the shared run configuration enables
 * it. Both catch, log and swallow their failures, so an error is never reported back to the RPC
 * caller.
 */
package com.googlecode.jalberel.facade;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.priroto.player.config.RunICConfig;

import java.util.concurrent.CountDownLatch;

import org.slf4j.LoggerFactory;

@RpcMinSdk(4)
public class ServicesFacade extends RpcReceiver {
    private final Service mService;
	

    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(ServicesFacade.class);

    /**
     * Shared run-time configuration singleton; its watchdog flag decides whether restartWatchdog
     * does anything at all.
     */
    RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();

    private final CountDownLatch mOnInitLock;


    public ServicesFacade(FacadeManager manager) {
        super(manager);
        mService = manager.getService();
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }


    @Rpc(description = "restartNetwork")
    public void restartNetwork() throws InterruptedException {

    	mOnInitLock.await();
        Log.debug("restartNetwork facade called");
        try {
        	WifiManager wm = (WifiManager) mService.getSystemService(Service.WIFI_SERVICE);
        	
        	try{
        		// A failure to switch Wi-Fi off is only logged; the method still waits and then
        		// switches it back on.
        		wm.setWifiEnabled(false);
        	} catch (Exception exx) {
        		Log.warn("setWifiEnabled(false) failed", exx);
        	}
        	
        	//TODO use Handler instead of sleep
            try { Thread.sleep(5000); } catch(InterruptedException e){ wm.setWifiEnabled(true); Thread.currentThread().interrupt(); }

        	wm.setWifiEnabled(true);
        	
        } catch(Exception e) {
        	Log.error("restartNetwork failed", e);
        }
    }
    
    
    @Rpc(description = "restartWatchdog")
    public void restartWatchdog() throws InterruptedException {

    	mOnInitLock.await();
        Log.debug("restartWatchdog facade called");
        try {
        	if (!runICConfig.isENABLE_WATCHDOG()) {
        		return;
        	}

        	try {

	        	Log.debug("Attempt to start PlayerWatchdog service...");
	        	
		        Intent i = new Intent();
		
		        // Addressing the intent by package and class name makes it explicit, so no other
		        // service can match it.
		        i.setClassName("com.priroto.player.watchdog", "com.priroto.player.watchdog.WatchdogService");
		
		        Bundle bundle = new Bundle();
		        bundle.putString("mode", "player");
		        i.putExtras(bundle);
		        
		        mService.getApplicationContext().startService(i);
	        
        	} catch (Exception ex) { Log.error("Failed launch com.priroto.player.watchdog.WatchdogService", ex); }

        } catch(Exception e) {
        	Log.error("RestartWatchdog failed", e);
        }
    }

}
