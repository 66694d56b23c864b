/*
 * Lets a user confirm removal of the player's companion APKs and config files, then reboots the
 * device. onCreate sets up logging, loads install.ini into the shared InstallConfig singleton and
 * wires the button to a yes/no dialog. Confirming starts ProgressActivity and then calls
 * removeAPKS, which chooses a path from MANUFACTURER. For "debug" or "root" builds,
 * RemoveApkThread deletes files through a root shell. For other builds, packages are uninstalled
 * through the hidden PackageManager.deletePackage method and the files are deleted with
 * File.delete. Both paths end by starting Utils.RebootThread with the static activity reference.
 */
package com.priroto.player.uninstaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priroto.player.uninstaller.config.InstallConfig;
import com.priroto.player.uninstaller.config.ScalaConstants;
import com.priroto.player.uninstaller.support.Shell;
import com.priroto.player.uninstaller.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScalaUninstallerActivity extends Activity {
    
	private static final Logger Log = LoggerFactory.getLogger(ScalaUninstallerActivity.class);
    /**
     * Set in onCreate and passed to RebootThread by both removal paths. It is null until onCreate
     * has run.
     */
    public static Activity me = null;
    static ProgressDialog myProgressDialog;
    /**
     * Shared singleton: readPlayerInstallIniFile writes MANUFACTURER, the log-storage flag and the
     * data path into it, and removeAPKS and RemoveApkThread read them later.
     */
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debug("ScalaUninstallerActivity::onCreate");
        me = this;
        setContentView(R.layout.main);
        
        // This runs before readPlayerInstallIniFile, so the logback file is looked up under the
        // data path as it stood before any STORAGE_ROOT from install.ini is applied.
        if(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()).exists()){
        	Utils.setLogger(new File(installConfig.getINSTALL_PLAYER_DATA_PATH() + File.separator
    				+ "logback-uninstaller.xml"), "uninstaller", "DEBUG");
        }
        
        // Here we can read any parameter we need from install.ini that may be
        // in interest for the uninstaller such as MANUFACTURER, and
        // STORE_LOGS_ON_CONTENT_PARTITION
        readPlayerInstallIniFile();
        
        final Button uninstallButton = (Button) findViewById(R.id.uninstall_button);

        uninstallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button only asks for confirmation. Nothing is removed until the positive
                // button is pressed.
                showAlertDialog("Uninstall Scala APKs ?");
            }
        });
    }
    private void showAlertDialog(String msg){
        // Because setCancelable(false) is used, the back key cannot dismiss the dialog, and only
        // yes or no closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        
                            try {
								Intent i = new Intent(getBaseContext(), ProgressActivity.class);
								i.setAction(Intent.ACTION_VIEW);
								// Starting an activity from the application context requires
								// FLAG_ACTIVITY_NEW_TASK.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            getApplication().startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
								// A failure to show the progress screen is only logged, and
								// removal continues regardless.
								Log.warn("Failed to start ProgressActivity", e);
							}
                            removeAPKS();
                         
                        }
                  })
                .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                });
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();
    }

    /**
     * Deletes a file with the app's own permissions. A missing path is skipped silently, and a
     * failed delete is only logged, never thrown.
     */
    private void removeIt(String path){
    	File file = new File(path);
    	if (file.exists()){
    		boolean deleted = file.delete();
    		if (deleted)
                Log.info("Removed " + file);
    		else
                Log.info("Failed to remove " + file);
    	}
    }
    
    private void removeAPKS(){
    	// Matching is case-insensitive, so "Root" or "DEBUG" also selects the root-shell path.
    	if(installConfig.getMANUFACTURER().equalsIgnoreCase("debug") || installConfig.getMANUFACTURER().equalsIgnoreCase("root")){
    		Log.info("Root or debug build detected");
    		new RemoveApkThread().start();
    	}else {
            Log.info(installConfig.getMANUFACTURER() + " build detected");
            // delete the APKs through the package manager, remove the config files, then force a reboot
        	deleteApkWithPM(ScalaConstants.WATCHDOG_PACKAGE_NAME);
	        deleteApkWithPM(ScalaConstants.UPDATER_PACKAGE_NAME);
	        deleteApkWithPM(ScalaConstants.CONFIG_PACKAGE_NAME);
	        removeIt("/data/data/com.priroto.player/files/install.ini");
	        removeIt("/data/data/com.priroto.player/files/player_data/license.xml");
	        removeIt(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/license.xml");
	        // The root path passes 0 as the first argument instead of this 15.
	        new Utils.RebootThread(15,"ScalaPlayerUninstaller::removeAPKS",me).start();

    	}
    }
    
	/**
	 * Runs the root-shell sequence on its own thread rather than the UI thread.
	 */
	private class RemoveApkThread extends Thread{
	    /**
	     * The chmod runs before the rm, with -R for directories. A path ending in * is expanded by
	     * the shell to every entry with that prefix.
	     */
	    private void removeIt(String path, boolean isDir){
    		try {
    			if (isDir){
    				execCmd("chmod -R 0777 " + path);
    				execCmd("rm -rf " + path);
    			}else {
    				execCmd("chmod 0777 " + path);
    				execCmd("rm -f " + path);
    			}
    		} catch (Exception e) {
    			Log.error("Failed to remove " + path, e);
    		}
	    }
	    // wraps a path read from the config in single quotes for the shell
	    private String quote(String path){
	    	// Closes the quote, escapes the apostrophe, then reopens. For example, /a/b'c becomes
	    	// '/a/b'\''c'.
	    	return "'" + path.replace("'", "'\\''") + "'";
	    }
	    /**
	     * Every failure is caught and logged here, so one failed command never stops the commands
	     * after it.
	     */
	    private void execCmd(String cmd){
    		try {
    			Shell.SU.run(cmd);
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.error("Failed to " + cmd, e);
    		}
	    }
	    
	    @Override
		public void run() {
	    	// The /system/app entries below can only be deleted once /system is remounted
	    	// read-write.
	    	execCmd("mount -o remount,rw rootfs /system");
	    	
	    	removeIt("/system/app/updater.apk",false);
	    	removeIt("/system/app/scala_extras.apk",false);
	    	removeIt("/data/app/com.priroto.player.configui*", false);
	    	removeIt("/data/app/com.priroto.player.watchdog*", false);
	    	removeIt("/data/app/com.priroto.player.updater*", false);
	    	removeIt("/data/app/config.apk", false);
	    	removeIt("/data/app/watchdog.apk", false);
	    	removeIt("/data/data/com.priroto.player.updater", true);
	    	removeIt("/data/data/com.priroto.player.configui", true);
	    	removeIt("/data/data/com.priroto.player.watchdog", true);
	    	removeIt("/data/app-lib/config", true);
	    	removeIt("/data/app-lib/watchdog", true);
	    	removeIt("/data/dalvik-cache/data@app@watchdog.apk*", false);
	    	removeIt("/data/dalvik-cache/data@app@config.apk*", false);
	    	removeIt("/data/dalvik-cache/system@app@scala_extras.apk*", false);
	    	removeIt("/data/dalvik-cache/system@app@updater.apk*", false);
	        removeIt("/data/data/com.priroto.player/files/install.ini",false);
	        removeIt("/data/data/com.priroto.player/files/player_data/license.xml",false);
	        // Only this path comes from configuration, so it is the only one quoted. A path
	        // containing spaces then reaches chmod and rm as a single argument.
	        removeIt(quote(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/license.xml"),false);
	        // Flushes the deletions to storage before the reboot is triggered.
	        execCmd("sync;sync");
        	new Utils.RebootThread(0,"ScalaPlayerUninstaller::removeAPKS",me).start();
	    	try {
				Thread.sleep(45);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared.
				Thread.currentThread().interrupt();
			}
	    }
	}
    
    /**
     * Uninstalls a package by reflectively calling the package manager's deletePackage. The
     * outcome reaches DeletePackageCallback.packageDeleted, and any lookup, access or invocation
     * error is logged.
     */
    private void deleteApkWithPM(String packageName){

		try
		{
			PackageManager pm = getApplicationContext().getPackageManager();
			DeletePackageCallback observer = new DeletePackageCallback();

			// The method is looked up on the runtime class of the manager, because it is not part
			// of the public PackageManager API.
			Method uninstallMethod = pm.getClass().getMethod("deletePackage", String.class, IPackageDeleteObserver.class, int.class);
			// Passes 0 as the flags argument.
			uninstallMethod.invoke(pm,packageName,observer,0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.error("Failed to delete APK "+ packageName + ", do you have apk signed with firmware key ?", e);
		}
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.debug("onStop");
    }
    
    /**
     * Reads install.ini as key=value properties. A missing file is logged, and each key is applied
     * only when it is present, inside its own try so that one bad key does not block the others.
     */
    private void readPlayerInstallIniFile() {
		try {
			String fname = ScalaConstants.PLAYER_PACKAGE_FILES_PATH + "/" + ScalaConstants.INSTALL_INI;
			File installIni = new File(fname);
			if (installIni.exists()) {
				Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(installIni)) { pro.load(in); }
				Log.info("MANUFACTURER=" + pro.getProperty("MANUFACTURER"));
				Log.info("STORAGE_ROOT=" + pro.getProperty("STORAGE_ROOT"));
				Log.info("STORE_LOGS_ON_CONTENT_PARTITION="
						+ pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
				if (pro.getProperty("MANUFACTURER") != null) {
					try {
						String manufacturer = pro.getProperty("MANUFACTURER");
						installConfig.setMANUFACTURER(manufacturer);
						Log.debug("setted MANUFACTURER in InstallConfig: "
								+ manufacturer);
					} catch (Exception e) {
						Log.error("Fail to set MANUFACTURER in InstallConfig, error: "
								+ e);
					}
				}

				if (pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION") != null) {
					try {
						boolean storeLogs = Utils.fixBoolean(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
						installConfig.setSTORE_LOGS_ON_CONTENT_PARTITION(storeLogs);
						Log.debug("setted STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig: "
										+ storeLogs);
					} catch (Exception e) {
						Log.error("Fail to set STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig, error: "
								+ e);
					}
				}

				// Depends on the flag set just above. With STORE_LOGS_ON_CONTENT_PARTITION=true
				// and STORAGE_ROOT=/mnt/x, the data path becomes /mnt/x/com.priroto.player. With
				// the flag false, STORAGE_ROOT is ignored.
				if (pro.getProperty("STORAGE_ROOT") != null) {
					try {
						String storageRoot = pro.getProperty("STORAGE_ROOT");
						if (installConfig
								.isSTORE_LOGS_ON_CONTENT_PARTITION()) {
							installConfig
									.setINSTALL_PLAYER_DATA_PATH(storageRoot
											+ "/com.priroto.player");
							Log.debug("setted INSTALL_PLAYER_DATA_PATH in InstallConfig: "
											+ storageRoot);
						}
					} catch (Exception e) {
						Log.error("Fail to set INSTALL_PLAYER_DATA_PATH in InstallConfig, error: "
								+ e);
					}
				}
			} else {
				// Reached when install.ini is absent. MANUFACTURER then keeps whatever value
				// InstallConfig already holds.
				Log.error(fname + " does not exist on " + installIni);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("readPlayerInstallIniFile", e);
		}
	}
    
    @Override
    protected void onStart() {
        // Logs the OS and device details each time the activity becomes visible.
        super.onStart();
        // display system data in log
        
        String info = "System info:";
		info += " OS Version: " + System.getProperty("os.version") + "("
				+ Build.VERSION.INCREMENTAL + ")";
		info += " | OS API Level: " + Build.VERSION.SDK;
		info += " | Device: " + Build.DEVICE;
		info += " | Model (and Product): " + Build.MODEL + " ("
				+ Build.PRODUCT + ")";
		Log.info(info);
    }

   
}
