/*
 * Starts a firmware update on request through the system update settings screen. It follows the
 * same steps as the application update: flag the player as updating, force the watchdog off, write
 * an info file of uuid, version and offset lines, and set both the firmware file and the info file
 * to mode 0644. File and permission errors are only logged. A failure to launch the settings
 * activity clears the updating flag and allows the watchdog again.
 */
package com.googlecode.jalberel.facade;

import android.content.Intent;
import android.os.Bundle;

import com.googlecode.jalberel.FileUtils;
import com.googlecode.jalberel.jsonrpc.RpcReceiver;
import com.googlecode.jalberel.rpc.Rpc;
import com.googlecode.jalberel.rpc.RpcMinSdk;
import com.googlecode.jalberel.rpc.RpcParameter;
import com.priroto.player.ScriptApplication;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.CountDownLatch;

import org.slf4j.LoggerFactory;

@RpcMinSdk(4)
public class UpdateIadeaFirmwareFacade extends RpcReceiver {
	
    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(UpdateIadeaFirmwareFacade.class);

    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();

    private final CountDownLatch mOnInitLock;

    public UpdateIadeaFirmwareFacade(FacadeManager manager) {
        super(manager);
        mOnInitLock = new CountDownLatch(1);
        mOnInitLock.countDown();
    }

    @Override
    public void shutdown() {
    }


    @Rpc(description = "Update IAdea Firmware")
    public void updateIadeaFirmware(@RpcParameter(name = "schedule") String schedule,
    									@RpcParameter(name = "version") String version,  	
    									@RpcParameter(name = "fullPath") String fullPath,
    									@RpcParameter(name = "uuid") String uuid,
    									@RpcParameter(name = "offset") String offset
    		) throws InterruptedException {
    	
    	mOnInitLock.await();
	    Log.info(
	    	 "Update IAdea Firmware with arg: " +
		    "schedule=" + schedule +
		    ", version="+version +
		    ", fullPath="+fullPath +
		    ", uuid="+uuid +
		    ", offset="+offset 
	    );
    	
	    runICConfig.setPLAYER_REBOOTING_OR_UPDATING(true);
	    
	    Utils.forceDisableWatchdog();
	    
	    // create info file
	    Writer out = null;
	    // This is the same relative path the other firmware facade uses, so both write the same
	    // info file and the later call overwrites the earlier one.
	    String fname = installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.FIRMWARE_UPDATE_FILE_RELATIVE_PATH;
	    try {
	    	out = new OutputStreamWriter(new FileOutputStream(fname), "UTF-8");
	    	String infoContent = "";
	    	infoContent += "uuid="+uuid+"\n";
	    	// Keys here are uuid, version and offset; a null argument becomes the text null
	    	// through string concatenation.
	    	infoContent += "version="+version+"\n";
	    	infoContent += "offset="+offset+"\n";
	    	out.write(infoContent);
	    	out.flush();
	    	Log.debug("Succeed to create " + fname);
	    } catch (Exception ex) {
	    	Log.error("Failed to create " + fname, ex);
	    } finally  {
	    	try {
	    		if (out != null) { out.close(); }
	    	} catch (IOException ex) { Log.error("Failed to close "+fname, ex); }
	    }
		
	    try {
	        File file = new File(fullPath);
	        FileUtils.chmod(file, 0644);
	    } catch (Exception ex) {
	    	Log.error("Failed to chmod to 0644 "+fullPath, ex);
	    }
	    
	    try {
	        File file = new File(fname);
	        FileUtils.chmod(file, 0644);
	    } catch (Exception ex) {
	    	Log.error("Failed to chmod to 0644 "+fname, ex);
	    }
        
		try {
		      Intent i = new Intent();
			
		      // This launches an activity, not a service. FLAG_ACTIVITY_NEW_TASK is needed when an
		      // activity is started from the application context, which has no task of its own.
		      i.setAction("android.settings.SYSTEM_UPDATE_SETTINGS");
		      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		      Bundle bundle = new Bundle();
		      // The local firmware path is passed under the extra name url.
		      bundle.putString("url", fullPath);
		      i.putExtras(bundle);
		      
		      ScriptApplication.getAppContext().startActivity(i);
	    } catch (Exception ex) { 
	    	ex.printStackTrace();
	    	Log.error("Failed launch IAdea firmware update", ex); 
	    	// Roll back the two state changes made at the start, since no update will run.
	    	runICConfig.setPLAYER_REBOOTING_OR_UPDATING(false);
	    	Utils.noForceDisableWatchdog();
	    }
    }

}
