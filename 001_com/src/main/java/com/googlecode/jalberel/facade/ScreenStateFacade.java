/*
 * Answers an RPC request to wake the display. When the power manager reports the screen off, it
 * takes a full wake lock that forces the screen on and then starts the script service. The lock is
 * kept in a field and held with no timeout until the next wake-up replaces it or shutdown releases
 * it, so the facade owns at most one lock at a time.
 */
package com.googlecode.jalberel.facade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.ScriptApplication;

import java.util.concurrent.CountDownLatch;

import org.slf4j.LoggerFactory;

@RpcMinSdk(4)
public class ScreenStateFacade extends RpcReceiver {
	
	PackageManager pm;
    private final Service mService;

	
    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(ScreenStateFacade.class);


    private final CountDownLatch mOnInitLock;
    
    /**
     * The wake lock from the latest wake-up; null until the screen is first found off.
     */
    private PowerManager.WakeLock wl = null;

    
    public ScreenStateFacade(FacadeManager manager) {
        super(manager);
        mService = manager.getService();
        pm = mService.getPackageManager();
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();

    }

    @Override
    public void shutdown() {
    	try { if (wl != null) { wl.release(); }  } catch (Exception e) { Log.error("ScreenStateFacade", e); }
    }


    @Rpc(description = "Check screen state, is off set it to on")
    public void turnScreenOnIfScreenOff(@RpcParameter(name = "startTime") String startTime,
    									@RpcParameter(name = "endTime") String endTime
    		) throws InterruptedException {
    	
        mOnInitLock.await();
        Log.debug("turnScreenOnIfScreenOff, startTime: " + startTime + ", endTime: " + endTime);
        try {
        	
        	// TODO implement startTime & endTime
        	
		      PowerManager pm = (PowerManager) mService.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		      if (pm.isScreenOn())
		      {
		    	  Log.debug("Screen state is ON");
		      }
		      else  // try to turn If screen on
		      {
		    	  	Log.debug("Screen state is OFF, setting it to ON");
		    	  	
					// Release any earlier lock before replacing it; otherwise the old one would
					// stay acquired with no reference left to release it.
					try { if (wl != null) { wl.release(); }  } catch (Exception e) { }
		    	  	
		    	  	
	                // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on at once, rather
	                // than only keeping it from going to sleep.
	                wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
	                					PowerManager.ACQUIRE_CAUSES_WAKEUP
	                                    , "");            	
	                wl.acquire();

	                Intent i = new Intent();

	                i.setAction("com.priroto.player.ScriptService");
	                i.setPackage("com.priroto.player");

	                ScriptApplication.getAppContext().startService(i);
					
		      }
        	 
        } catch (Exception e) {
        	e.printStackTrace(); Log.error("Failed to set Screen On");
        }
    }

}
