/*
 * Picks one of three reboot paths from the start intent's extras. If schedule is
 * "from_restart_runic", the device reboots at once. If uuid and offset are both non-empty, the
 * job's uuid and offset are first written to a reboot file, which is made world-accessible, and
 * the reboot follows after a one-second pause. In every other case a nightly reboot happens unless
 * an opt-out file exists or Utils.skipNightlyReboot says to skip it. Each path reboots by starting
 * a Utils.RebootThread with 0 as its first argument.
 */
package com.priroto.player.maintenance;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.googlecode.jalberel.FileUtils;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebootService extends Service {
	private static final Logger Log = LoggerFactory.getLogger(RebootService.class);
	
	InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();

	@Override
	public void onStart (Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			Log.error("Failed to start RebootService Service, intent is null");
			return;
		}
		
		Bundle bundle = intent.getExtras();
		String schedule = bundle.getString("schedule");
		String uuid = bundle.getString("uuid");
		String offset = bundle.getString("offset");

		// The match ignores case and takes precedence over any uuid and offset in the same intent.
		boolean restartFacade = ((schedule != null) && (schedule.equalsIgnoreCase("from_restart_runic")) );
		
		// An empty uuid or offset falls through to the nightly path, the same as a null one.
		if  (restartFacade) doWebviewFrozenReboot();
		else if ((uuid != null) && (offset != null) && (uuid.length() != 0) && (offset.length() != 0))
				doMaintenanceJobReboot(uuid, offset);
		else doNightlyReboot();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public RebootService getService() {
			return RebootService.this;
		}
	}

	public void doWebviewFrozenReboot() {
		Log.debug("doWebviewFrozenReboot (or Network down reboot)");
		new Utils.RebootThread(0, "RebootService::doWebviewFrozenReboot").start();
	}

	public void doNightlyReboot() {
		Log.debug("doNightlyReboot");

		/* ignore nightly reboot if no_nightly_reboot file exists 
			or Utils.skipNightlyReboot() asks to skip it : */
		boolean noNightlyReboot = false;
		String noNightlyRebootFile = installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NO_NIGHTLY_REBOOT_FILE;
		File f = new File(noNightlyRebootFile);
		// Only the file's presence counts; its contents are never read.
		if (f.exists()) noNightlyReboot = true;

		if (!noNightlyReboot) {
			// Consulted only when the opt-out file is absent.
			noNightlyReboot = Utils.skipNightlyReboot();
		}

		Log.debug("noNightlyReboot is set to " + noNightlyReboot);
		
		if (!noNightlyReboot) { /* reboot now !!! */
			new Utils.RebootThread(0, "RebootService::doNightlyReboot").start();
		}
	}

	public void doMaintenanceJobReboot(String uuid, String offset) {
		Log.debug("doMaintenanceJobReboot");
		
		/* Create $INSTALL_PLAYER_DATA_PATH/reboot file : */
		Writer out = null;
		// Unlike the nightly path, no "/" is inserted here, so the relative path constant supplies
		// its own separator.
		String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.REBOOT_FILE_RELATIVE_PATH;
		
		try {
			// FileOutputStream truncates any existing reboot file, so only the latest job's values
			// remain.
			out = new OutputStreamWriter(new FileOutputStream(fname), "UTF-8");
			
			/* - write 
				uuid=e73c9f23-a2eb-4191-a836-508fc624f361
				offset=NULL
			   - chmod 777 */
			String data = "uuid=" + uuid + "\n";
			// For uuid "abc" and offset "5", the file holds "uuid=abc\noffset=5\n".
			data += "offset=" + offset + "\n";
			out.write(data);
			out.flush();
			Log.debug("Succeed to create " + fname);
		} catch (Exception e) {
			// A write failure is only logged, so the chmod and the reboot still go ahead.
			Log.error("Failed to create " + fname, e);
		} finally {
			try {
				if (out != null) {
					out.close();
				} 
			} catch (IOException e) {
				Log.error("Failed to close " + fname, e);
			}
		}

		try {
			// 0777: read, write and execute for everyone.
			FileUtils.chmod(new File(fname), ScalaConstants.PLAYER_DATA_PERMISSION);
		} catch (Exception e) {
			Log.error("Failed to chmod to 0777 " + fname, e);
		}
		
		try {
		    // If the sleep is interrupted, the interrupt flag is restored and the reboot is still
		    // started.
		    Thread.sleep(1000);
		} catch(InterruptedException ex) {
		    Thread.currentThread().interrupt();
		}
		
		new Utils.RebootThread(0, "RebootService::doMaintenanceJobReboot").start();
	}
}
