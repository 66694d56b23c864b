/*
 * Applies a clock time and a timezone passed as intent extras, on a new worker thread for each
 * start. In rooted mode it opens /dev/alarm with su, calls SystemClock.setCurrentTimeMillis, and
 * if that throws, sets the date with the su date command. Otherwise it uses AlarmManager.setTime.
 * Either way the timezone then goes through AlarmManager.setTimeZone. An optional ANR watchdog is
 * created once per service instance and interrupted in onDestroy.
 */
package com.priroto.player.maintenance;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.AnrWatchdog;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeService extends Service {
	private static final Logger Log = LoggerFactory.getLogger(DateTimeService.class);
	
	private SetDateTimeThread setDateTimeThread;
	
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();

	// Watchdog Thread :
	private AnrWatchdog anr = null; 

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// clear thread ref
		setDateTimeThread = null;

		// Stop Watchdog Thread :
		if (anr != null) {
			try {
				// Any exception is logged, so onDestroy still reaches the reset below.
				anr.interrupt();
			} catch(Exception e) {
				Log.warn("Failed to interrupt DateTimeService::AnrWatchdog Thread", e);
			}
		}
		anr = null;
	}
	
	@Override
	public void onStart (Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent ends this start without changing the clock or starting the watchdog.
		if (intent == null) {
			Log.error("Failed to start DateTime Service, intent is null");
			return;
		}
		
		// If Enabled, Start Watchdog Thread :
		if (runICConfig.isANRCheckEnabled() && (anr == null)) {
			// The anr == null test means repeated starts share one watchdog.
			anr = new AnrWatchdog(ScalaConstants.DEFAULT_ANR_CHECK_LIMIT, "DateTimeService", false);
			anr.start();
		}
		
		// handle intent :
		Bundle bundle = intent.getExtras();
		// time must be decimal epoch milliseconds, because every use goes through Long.parseLong.
		// For example, "60000" is one minute past the epoch.
		String time = bundle.getString("time");
		String timezone = bundle.getString("timezone");
		
		// Each start spawns a new thread; setDateTimeThread keeps only the latest one.
		setDateTimeThread = new SetDateTimeThread(time, timezone);
		setDateTimeThread.start();
	}
	
	/**
	 * Holds one time and timezone pair and applies it off the thread that called onStart.
	 */
	private class SetDateTimeThread extends Thread {
		private String time;
		private String tz;
		
		public SetDateTimeThread(String time, String tz) {
			this.time = time;
			this.tz = tz;
		}
		
		public void run() {
			Log.debug("setDateTime " + this.time + " " + this.tz);
			try {
				setDateTimeAndTimezone();
			} catch (Exception e) {
				// Any failure, including a non-numeric time in non-rooted mode, ends the thread
				// here with nothing retried.
				Log.error("Failed to setDateTime of the player", e);
			}
		}

		private void setDateTimeAndTimezone() throws Exception {
			// AlarmManager is used for the non-rooted time path and for the timezone in both
			// modes.
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		    // A missing time leaves the clock alone, but the timezone step below still runs.
		    if (time == null || Utils.isEmpty(time)) {
				Log.debug("Time is null do not set it");				
			} else {			
				if (runICConfig.isROOTED_DEVICE_MODE()) {
					try {						
						/* make /dev/alarm writable while setting the clock : */
						Shell.SU.run("chmod 666 /dev/alarm");

						// A non-numeric time throws here. The catch below then parses it again,
						// fails too, and only logs the error.
						SystemClock.setCurrentTimeMillis(Long.parseLong(time));
						
						// Skipped if setCurrentTimeMillis throws; the su date route below restores it.
						Shell.SU.run("chmod 664 /dev/alarm");

						/* Log the new date : */
						String d = "";
						try {
							Date date = new Date(Long.parseLong(time));
							d = date.toString();
						} catch(Exception e2) {
							Log.warn("Failed to convert timestamp to date", e2);
						}
						Log.info("Set datetime to " + d);
                    } catch (Exception ex) {
						Log.error("Failed to set date with setCurrentTimeMillis, trying with su", ex);
                        try {
                            Date date = new Date(Long.parseLong(time));
                            // The pattern gives year, month and day, a dot, then hour, minute and
                            // second, rendered in the JVM's default timezone.
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd.HHmmss");
                            String timeDate = format.format(date);

							Shell.SU.run("su -c date -s " + timeDate);
                        } catch (Exception e) {
							Log.error("Failed to set date with su date", e);
                        }
						// Runs whether or not the su date command succeeded, so /dev/alarm goes
						// back to 664 on this path too.
						Shell.SU.run("chmod 664 /dev/alarm");
                    }
				} else {
					// An exception here is not caught locally, so setDateTimeAndTimezone aborts and the timezone
					// step is skipped.
					alarm.setTime(Long.parseLong(time));
				}				
			}
		    
			if (tz == null || Utils.isEmpty(tz)) {
				Log.debug("Timezone is null do not set it");
			} else {
				// tz is passed straight to AlarmManager as a timezone ID, for example
				// "Europe/Paris".
				alarm.setTimeZone(tz);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public DateTimeService getService() {
			return DateTimeService.this;
		}
	}

}
