/*
 * Detects a stalled main thread: the watchdog repeatedly posts a tick increment to the main
 * looper, sleeps for the interval in milliseconds and treats an unchanged tick as a hang. On a
 * hang it logs the caller, optionally starts a reboot thread and throws AnrError, which ends the
 * watchdog. An interrupt stops it quietly.
 */
package com.priroto.player.support;

import android.os.Handler;
import android.os.Looper;

import com.priroto.player.config.RunICConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnrWatchdog extends Thread {
	private static final Logger Log = LoggerFactory.getLogger(AnrWatchdog.class);
	RunICConfig runICConfig=RunICConfig.getRunICConfigSingleton();
    private TickSetter tickSetter = new TickSetter();
    private Handler handler = new Handler(Looper.getMainLooper());
    private int tick = 0;
    private final int interval;
    private String callerThread="";
    private boolean rebootIfAnr=false;
    
    public AnrWatchdog(int interval, String callerThread, boolean rebootIfAnr) {
        this.interval = interval;
        this.callerThread=callerThread;
        this.rebootIfAnr=rebootIfAnr;
    }
    
    // Posted to the main looper; advances the tick when the UI thread is responsive
    private class TickSetter implements Runnable {
        public void run() {
            tick = (tick + 1) % 10;
        }
    }

    @Override
    public void run() {
        try {
        	int lastTick;
            do {
                lastTick = tick;
                handler.post(tickSetter);
                Thread.sleep(interval);
                
            } while (tick != lastTick || !runICConfig.isANRCheckEnabled());
            
            Log.error("ANR detected from " + callerThread);
            if (rebootIfAnr){
        		new Utils.RebootThread(120,callerThread+"::AnrWatchdog").start();
            }
            
            throw new AnrError();
        } catch (InterruptedException ie) {
        	 tickSetter = null;
             handler = null;
             Log.debug("AnrWatchdog Interrupted, caller thread = " + callerThread);
                    
        	// Restores the interrupt flag that sleep cleared.
        	Thread.currentThread().interrupt();
        }
    }
}
