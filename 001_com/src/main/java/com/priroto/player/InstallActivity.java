/*
 * Installs the player's bundled resources into the app's private files directory, then hands
 * control to ScriptService. onCreate asks Utils.isInstallNeeded whether an install is due; if not,
 * it starts ScriptService and finishes. Otherwise it shows a storage-path chooser and waits for
 * the Install button, or clicks the button itself when a license file or a provisioning
 * DEFAULT_INSTALL flag is found. The click stores the user's choices in InstallConfig and runs
 * InstallAsyncTask. That task unpacks raw resources, installs helper APKs (by root copy or through
 * PackageManager, chosen from build_info.ini), and writes install.ini, net5.ini and the Python
 * environment scripts. Progress and results reach the UI only through sendmsg and the static
 * handler, which uses the static me activity as its context.
 */
package com.priroto.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.jalberel.FileUtils;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.Net5ConfigSingleton;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************
 * Activity class allowing installation of scala player resources
 * to the local host.
 */

public class InstallActivity extends Activity {
    /**
     * Installed app's targetSdkVersion as text, filled in onCreate; it stays empty if the lookup
     * fails, and createInstallIni writes it as TARGET_SDK_VERSION.
     */
    private String targetSdkVersion = "";
    //initialized by copyResourcesToLocal
    private boolean apkForRootedDevice = false;
    /**
     * Set once the /system remount command succeeds, so installApkOnSystemApp remounts at most
     * once per activity instance; a failed remount leaves it false, and the next APK tries again.
     */
    private boolean rootPartitionAlreadyRemounted = false;

    private static final Logger Log = LoggerFactory.getLogger(InstallActivity.class);

    /**
     * Context for the handler's progress dialog and toasts; it is set in onCreate, so onCreate
     * must have run before any message reaches installerHandler.
     */
    public static Activity me = null;
    /**
     * Blocks a second concurrent instance: onCreate sets it and finishes early if it is already
     * set, and onStop clears it.
     */
    private static boolean running = false;
    
    /**
     * The "mode" extra from the launching intent; any non-null value makes runScriptService return
     * without starting the service.
     */
    private static String mode;
    
    RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
    InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    Net5ConfigSingleton net5Config = Net5ConfigSingleton.getNet5ConfigSingleton();
    
	/**
	 * Shared by the handler's branches and created only by a showProgressDialog message, so
	 * setMessage and dismiss messages must come after one.
	 */
	static ProgressDialog myProgressDialog;
	Button buttonInstall;
    private EditText installPathEditText;
    private Spinner installPathSpinner;
    private String selectedInstallPath = "";
    

    /**
     * Handles messages from sendmsg, including those posted from the AsyncTask's background
     * thread, and acts on whichever known key the bundle holds; only setMessageProgressDialog uses
     * the value. The Handler is built without a Looper argument, so it binds to the looper of the
     * thread that initializes this class. Messages are handled in the order they were sent, which
     * keeps show ahead of setMessage in doInBackground.
     */
    private static Handler installerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (bundle.containsKey("showProgressDialog")) {
					myProgressDialog = ProgressDialog.show(me,
							"Installing Scala Player", "Loading", true);
            } else if (bundle.containsKey("setMessageProgressDialog")) {
            	// Skips the update once the dialog is no longer showing, for example after a
            	// dismiss.
            	if(myProgressDialog.isShowing()) {
            		myProgressDialog.setMessage(bundle.getString("setMessageProgressDialog"));
            	}
            } else if (bundle.containsKey("dismissProgressDialog")) {
            	if(myProgressDialog.isShowing()) {
            		myProgressDialog.dismiss();
            	}
            } else if (bundle.containsKey("installSucceedRebooting")) {
            	 	Toast.makeText(me, "Install Succeed rebooting...", Toast.LENGTH_LONG).show();
            } else if (bundle.containsKey("installSucceed")) {
           	 		Toast.makeText(me, "Install Succeed", Toast.LENGTH_LONG).show();
            } else if (bundle.containsKey("installFailed")) {
           	 		Toast.makeText(me, "Install Failed. Please check logs.", Toast.LENGTH_LONG).show();
           }
        }
    };

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    		
		Log.debug("InstallActivity::onCreate, already running="+running);
		
		// A second launch while an instance is live just returns RESULT_OK and finishes, leaving
		// the shared static state alone.
		if(running) {
			Log.debug("InstallActivity already running, exit");
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}

		running = true;
    	
    	// Published before any install task can post to the handler that uses it.
    	me = this;
    	
		// Reset because the field is static and would otherwise keep the mode of a previous
		// launch.
		mode = null;
        //Log external storage mount state
        try {
        	Log.debug("External storage mount status = "+Environment.getExternalStorageState());
        } catch(Exception ex) {
        	Log.debug("Failed to get external storage mount status (Environment.getExternalStorageState())", ex);
        }
	    if(getIntent() != null) {
	        Bundle bundle = getIntent().getExtras();
	        if(bundle != null) {
				mode = bundle.getString("mode");
	        }
	    }
        	
        Log.debug("Install activity lauched in mode = "+mode);

        //getTargetSdkVersion
        try {
            ApplicationInfo ainfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            targetSdkVersion = Integer.toString(ainfo.targetSdkVersion);
            Log.info("targetSdkVersion = "+targetSdkVersion);
        } catch(Exception ex) {
        	Log.warn("targetSdkVersion = not found");
        }

        PackageInfo pinfo = null;
        try {
	    	pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.error("Failed to get app versionNumber", e);
			e.printStackTrace();
		}
	    int versionNumber = pinfo.versionCode;
	    		
		// Compares the app's versionCode with the install record in the files directory; when
		// false, the install UI is skipped and ScriptService starts directly.
		boolean installNeeded = Utils.isInstallNeeded(getFilesDir().getAbsolutePath(), versionNumber);
		if(installNeeded) {
			setContentView(R.layout.install);
			
			//Look for default install indicators
			File licenseInternal = new File(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/license.xml");
			File licenseSdcard = new File(installConfig.getINSTALL_CONTENT_PATH()+"/com.priroto.player/license.xml");
			
			if(licenseInternal.exists()) {
				Log.debug(licenseInternal+" exists");
			}
			
			if(licenseSdcard.exists()) {
				Log.debug(licenseSdcard+" exists");
			}
			
			// The log-location checkbox is shown only when no license.xml exists in either
			// location.
			if(!licenseInternal.exists() && !licenseSdcard.exists()) {
				TextView installLogsText= (TextView) findViewById(R.id.installLogsText);
				installLogsText.setVisibility(View.VISIBLE);
				CheckBox  installLogsCheckbox= (CheckBox) findViewById(R.id.installLogsCheckbox);
				installLogsCheckbox.setVisibility(View.VISIBLE);
			}

			//Look for install.ini to set STORE_LOGS_ON_CONTENT_PARTITION checkbox
			File installIni = new File(getFilesDir().getAbsolutePath()+"/install.ini");
			Log.debug("installIni exists = "+installIni.exists());
			// A previous install.ini preselects the checkbox with its saved
			// STORE_LOGS_ON_CONTENT_PARTITION value.
			if(installIni.exists()) {
				boolean storeLogsOnContentPartition = isStoreLogsOnContentPartition(installIni);
				Log.debug("STORE_LOGS_ON_CONTENT_PARTITION is "+storeLogsOnContentPartition);
				CheckBox  installLogsCheckbox= (CheckBox) findViewById(R.id.installLogsCheckbox);
				installLogsCheckbox.setChecked(storeLogsOnContentPartition);
			}
			
			//Fill the install path choices
			ArrayList<String> sdcards = Utils.getStorageDirectories();
			// Appending the custom tag means the list is never empty, so get(0) below always
			// succeeds; with no storage directories, the default becomes the custom entry.
			sdcards.add (ScalaConstants.CUSTOM_INSTALL_TAG);
			for(String sdcard : sdcards) {
				Log.debug("Available storage mount point: "+sdcard);
			}
			
 			// Default path until the spinner listener reports a selection; the provisioning path
 			// below is built from this first entry.
 			selectedInstallPath = sdcards.get(0);
 			
	        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sdcards);
	        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        installPathSpinner = (Spinner) findViewById(R.id.installPathSpinner);
	        // The listener is attached before the adapter, so the first selection callback updates
	        // selectedInstallPath and the visibility of the edit text.
	        installPathSpinner.setOnItemSelectedListener(new InstallPathSpinnerSelectedListener());
	        installPathSpinner.setAdapter(spinnerArrayAdapter);
	        installPathSpinner.setSelection(0);

	        buttonInstall = (Button) findViewById(R.id.startinstall);
	        buttonInstall.setText("Install");
				
	        buttonInstall.setOnClickListener(new View.OnClickListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(View v) {

					// With the custom entry, the content path is whatever text is in the edit
					// field at click time.
					if(selectedInstallPath.equalsIgnoreCase(ScalaConstants.CUSTOM_INSTALL_TAG)) {
			            installPathEditText = (EditText) findViewById(R.id.installPathTest);
						installConfig.setINSTALL_CONTENT_PATH(installPathEditText.getText().toString());
					} else {
						installConfig.setINSTALL_CONTENT_PATH(selectedInstallPath);
					}
					
		            //Set STORE_LOGS_ON_CONTENT_PARTITION from checkbox
			        CheckBox  installLogsCheckbox= (CheckBox) findViewById(R.id.installLogsCheckbox);
			        installConfig.setSTORE_LOGS_ON_CONTENT_PARTITION(installLogsCheckbox.isChecked());
			        // Storing logs on the content partition moves INSTALL_PLAYER_DATA_PATH under
			        // the content path. For example, /mnt/sdcard gives
			        // /mnt/sdcard/com.priroto.player. The logger is pointed at logback-player.xml
			        // there before the task creates folders under it.
			        if(installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()) {
			        	installConfig.setINSTALL_PLAYER_DATA_PATH(installConfig.getINSTALL_CONTENT_PATH()+"/com.priroto.player");
			        	Utils.setLoggerRootPath(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()+File.separator+"logback-player.xml"));
			        }
			        
			        InstallAsyncTask installTask = new InstallAsyncTask();
					// From HONEYCOMB_MR2 on, the thread pool executor is requested explicitly;
					// older versions use execute(). doInBackground ignores the "" argument.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						
					} else {
						installTask.execute();
					}
					
					// Stops later user clicks from starting another install task.
					buttonInstall.setClickable(false);		
				}
			});
				
			//Find if we need to perform a default install
			ArrayList<String> provisioningPathList = new ArrayList<String>();
			// Paths are checked in order, so the system file decides whenever it defines
			// DEFAULT_INSTALL.
			provisioningPathList.add("/etc/scala/provisioning.ini");
			provisioningPathList.add(selectedInstallPath+"/provisioning.ini");

			boolean isDefaultInstall = checkProvisioning(provisioningPathList);
			// Either license.xml, or a true DEFAULT_INSTALL, starts the install without user
			// input, using the default path and the current checkbox state.
			if(licenseInternal.exists() || licenseSdcard.exists() || isDefaultInstall) {
				//Launch install now (call install button click)
				buttonInstall.performClick();
			} //** else wait for the user to click install.
		} else {
			runScriptService();
			setResult(Activity.RESULT_OK);
			finish();
		}
    }
    
	/**
	 * Loads install.ini as Java properties and parses the value after Utils.fixBoolean with
	 * Boolean.parseBoolean. Only a case-insensitive "true" yields true; a missing key, an
	 * unreadable file or a parse error all give false.
	 */
	private boolean isStoreLogsOnContentPartition(File installIni) {
		try {
			Properties pro = new Properties();
			try (FileInputStream in = new FileInputStream(installIni)) { pro.load(in); }
			Log.info("STORE_LOGS_ON_CONTENT_PARTITION="+pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
			if(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION") != null) {
				try {
					String s = Utils.fixBoolean(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
					return Boolean.parseBoolean(s);
				} catch(Exception ex) {
					Log.error("Fail to read STORE_LOGS_ON_CONTENT_PARTITION, error: "+ex);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			Log.error("isStoreLogsOnContentPartition", ex);
		}
		return false;
	}	
    
	/**
	 * Returns the DEFAULT_INSTALL value of the first existing file that defines it. A file without
	 * the key, or whose value fails to convert, falls through to the next path. The result is
	 * false when no path applies or on any I/O error.
	 */
	private boolean checkProvisioning(ArrayList<String> provisioningPathList) {

    	try {
			for(String path : provisioningPathList) {
				File fpath = new File(path);
				if(fpath.exists()) {
					Log.debug(path+" found, processing...");
					Properties pro = new Properties();
					try (FileInputStream in = new FileInputStream(fpath)) { pro.load(in); }
					Log.info("PROVISIONING_SERVER="+pro.getProperty("PROVISIONING_SERVER"));
					Log.info("PROVISIONING_FILTER="+pro.getProperty("PROVISIONING_FILTER"));
					Log.info("DEFAULT_INSTALL="+pro.getProperty("DEFAULT_INSTALL"));
					
					if(pro.getProperty("DEFAULT_INSTALL") != null) {
						try {
							String s = Utils.fixBoolean(pro.getProperty("DEFAULT_INSTALL"));
							return Boolean.parseBoolean(s);
						} catch(Exception ex) {
							Log.error("Fail to read DEFAULT_INSTALL value, error: "+ex.getLocalizedMessage());
						}
					}
				} else {
					Log.debug(path+" not found");
				}
			}
		} catch (Exception e) {
			Log.error("Exception occured in checkProvisioning", e);
		}
    	return false;
	}
    
    
	/**
	 * Records the chosen spinner entry in selectedInstallPath and shows the custom path field only
	 * for the custom tag.
	 */
	public class InstallPathSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	selectedInstallPath = parent.getItemAtPosition(pos).toString();
	    	if(selectedInstallPath.equalsIgnoreCase(ScalaConstants.CUSTOM_INSTALL_TAG)) {
	            installPathEditText = (EditText) findViewById(R.id.installPathTest);
	            installPathEditText.setVisibility(View.VISIBLE);
	    	} else {
	            installPathEditText = (EditText) findViewById(R.id.installPathTest);
	            installPathEditText.setVisibility(View.GONE);
	    	}
	    }

	    public void onNothingSelected(AdapterView parent) {
	    }
	}    
	
	
    @Override
    protected void onStop() {
    	super.onStop();
    	// Clearing the flag lets a later launch run normally once this activity has stopped.
    	running = false;
    	Log.debug("onStop");
    }
    
	/**
	 * Wraps one key/value pair in a Bundle message; the key selects the handler branch. The
	 * background task can call it because sendMessage queues the message for the handler's looper
	 * thread.
	 */
	private void sendmsg(String key, String value) {
		Message message = installerHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		message.setData(bundle);
		installerHandler.sendMessage(message);	
	}
	
	
	/**
	 * If any of the reboot, APK-update or firmware-update marker files exists under the player
	 * data path, the service starts in "reboot" mode through an implicit action limited to the app
	 * package. Otherwise ScriptService is started by class with no extras.
	 */
	private void runScriptService() {
    	if(mode != null ) {
    		//Update of firmware via net5
    		return; //waiting for update scenario to complete
    	} else {
    	    String rebootFile = installConfig.getINSTALL_PLAYER_DATA_PATH()+ScalaConstants.REBOOT_FILE_RELATIVE_PATH;
    	    String apkUpdateFile = installConfig.getINSTALL_PLAYER_DATA_PATH()+ScalaConstants.APK_UPDATE_FILE_RELATIVE_PATH;
    	    String firmwareUpdateFile = installConfig.getINSTALL_PLAYER_DATA_PATH()+ScalaConstants.FIRMWARE_UPDATE_FILE_RELATIVE_PATH;
    	    
    	    logFileExists(rebootFile);
    	    logFileExists(apkUpdateFile);
    	    logFileExists(firmwareUpdateFile);
    	    
    	    if( (new File(rebootFile)).exists() || 
    	        (new File(apkUpdateFile)).exists() || 
    	        (new File(firmwareUpdateFile)).exists()
  			   ) {
    	       			//Update "delayed" or "reboot" mode
    	       			Intent serviceIntent = new Intent();
    	       			serviceIntent.setAction("com.priroto.player.ScriptService");
    	       			serviceIntent.setPackage(ScalaConstants.PACKAGE_NAME);
    	       			Bundle bundle = new Bundle();
    	       			bundle.putString("mode", "reboot");
    	       			serviceIntent.putExtras(bundle);
    	       			InstallActivity.this.startService(serviceIntent);
    	    	   } else {
    	    		   	//normal start-up
    	    		   	startService(new Intent(InstallActivity.this, ScriptService.class));
    	    	   } 
	      }
	}
	

    /**
     * Logging only; the result is not returned.
     */
    public void logFileExists(String filename) {
    	boolean exists = new File(filename).exists();
    	if(exists) {
    		Log.debug(filename+" exists");
    	} else {
    		Log.debug(filename+" do not exist");
    	}
    }

    /**
     * Removes the APK database file under the player data path; the install task calls it after
     * every copy run, whatever the copy's result.
     */
    public void deleteNetICDatabases() {
    	deleteDb(installConfig.getINSTALL_PLAYER_DATA_PATH()+ScalaConstants.APK_DATABASE_RELATIVE_NAME);
    }
    
    /**
     * A missing file is ignored, and a failed delete is logged but not raised.
     */
    private void deleteDb(String dbFullpath) {
    	//Delete db file
    	File file = new File(dbFullpath);
    	if(file.exists()) {
    		try {
    			boolean deleted = file.delete();
    			if(!deleted) {
					Log.error(dbFullpath+" has not been deleted");
    			} else {
    				Log.info(dbFullpath+" has been deleted");
    			}
			} catch (Exception e) {
				Log.error("Failed to delete "+dbFullpath, e);
			}
    	}
    }
    
    
    /**
     * Makes two passes over every R.raw entry. The first only extracts build_info.ini, so
     * apkForRootedDevice is known before the second pass installs APKs and chooses between root
     * copy and PackageManager. Zip failures clear succeed through &=, APK installs never do
     * because installApk swallows errors, and any exception on a resource clears it. install.ini
     * and net5.ini are written only on success, while both Python scripts are always written.
     */
    private boolean copyResourcesToLocal() throws PackageManager.NameNotFoundException {
        // Instance used only as the target for getInt on R.raw's static fields, whose values are
        // the raw resource ids.
        R.raw rawHolder = new R.raw();
        Field[] rawFields = R.raw.class.getFields();
        Resources resources = getResources();
        
        boolean succeed= true;
  
        //Determine if the APK is for rooted device or not by extracting build_info.ini
        apkForRootedDevice = false; //default
        for (int j = 0; j < rawFields.length; j++) {
            try {
                // getText on a raw resource id gives its path string; only the part after the last
                // '/' is matched by suffix.
                String name = resources.getText(rawFields[j].getInt(rawHolder)).toString();
                String sFileName = name.substring(name.lastIndexOf('/') + 1, name.length());
                InputStream content = getResources().openRawResource(
                            rawFields[j].getInt(rawHolder));
                content.reset();
                // Copied into the files directory with mode 0777; the block below and
                // createInstallIni both read it there.
                if (sFileName.endsWith("build_info.ini")){
                	FileUtils.copyFromStream(getFilesDir().getAbsolutePath() + "/" + "build_info.ini", content);
                	File buildInfoFile = new File(getFilesDir().getAbsolutePath() + "/" + "build_info.ini");
	                FileUtils.chmod(buildInfoFile, 0777);
                }
            } catch (Exception ex) {
				Log.error("Failed to determine if APK is for rooted device", ex);
            }
        }
        
        try {
            File buildInfo = new File(getFilesDir().getAbsolutePath() + "/" + "build_info.ini");
	        Properties pro = new Properties();
			try (FileInputStream in = new FileInputStream(buildInfo)) { pro.load(in); }
			Log.debug("MANUFACTURER="+pro.getProperty("MANUFACTURER"));
			Log.debug("MANUFACTURER_EXTRAS="+pro.getProperty("MANUFACTURER_EXTRAS"));
			
			// A MANUFACTURER of "debug" or "root", in any case, marks the APK as being for rooted
			// devices; other values keep the non-rooted default. The value is stored in
			// InstallConfig either way.
			if(pro.getProperty("MANUFACTURER") != null) {
				try {
					String s = pro.getProperty("MANUFACTURER");
					if(s.equalsIgnoreCase("debug") || s.equalsIgnoreCase("root")) {
						apkForRootedDevice = true;
					}
					installConfig.setMANUFACTURER(s);
				} 
				catch(Exception ex) {
					Log.error("Fail to set MANUFACTURER value, error: "+ex);
					//Assume launch from IDE
					Log.info("build_info.ini not found. Assume launch from IDE, so going to rooted install mode");
					apkForRootedDevice = true;
				}
			}
			
			if(pro.getProperty("MANUFACTURER_EXTRAS") != null) {
				try {
					String s = pro.getProperty("MANUFACTURER_EXTRAS");
					installConfig.setMANUFACTURER_EXTRAS(s);
				} 
				catch(Exception ex) {
					Log.error("Fail to set MANUFACTURER_EXTRAS value, error: "+ex);
				}
			}	
			
        } catch (Exception ex) {
			// An absent or unreadable build_info.ini switches to rooted mode.
			Log.error("Failed to read build_info.ini, so fail to determine if APK is for rooted device", ex);
			//Assume launch from IDE
			Log.info("build_info.ini not found. Assume launch from IDE, so going to rooted install mode");
			apkForRootedDevice = true;
        }
        
        if(apkForRootedDevice) {
        	Log.info("APK is for rooted device");
        } else {
        	Log.info("APK is not for rooted device");
        }
        
                
        //copy and install resources
        for (int i = 0; i < rawFields.length; i++) {
            // Suffix order matters: "armeabi_v7a.zip" does not end with "armeabi.zip", so the CPU
            // check installs exactly one native library archive. An entry that matches no branch,
            // such as watchdog.apk below ICE_CREAM_SANDWICH, is skipped.
            try {
                String name = resources.getText(rawFields[i].getInt(rawHolder)).toString();
                String sFileName = name.substring(name.lastIndexOf('/') + 1, name.length());
                InputStream content = getResources().openRawResource(
                            rawFields[i].getInt(rawHolder));
                content.reset();
				if (sFileName.endsWith("player_android.zip")) {
					succeed &= Utils.unzip(content, getFilesDir().getAbsolutePath() + "/", true);

				} else if (sFileName.endsWith("python.zip")) {
					succeed &= Utils.unzip(content, getFilesDir().getAbsolutePath() + "/", true);
			        // Makes the unpacked interpreter binary executable (0755).
			        FileUtils.chmod(new File(getFilesDir().getAbsolutePath() + "/" + "python/bin/python"), 0755);

				} else if (sFileName.endsWith("python_extras.zip")) {
					// Creates extras and extras/tmp before unpacking into extras/.
					Utils.createDirectory(getFilesDir().getAbsolutePath() + "/" + "extras");
					Utils.createDirectory(getFilesDir().getAbsolutePath() + "/" + "extras/tmp");
					succeed &= Utils.unzip(content, getFilesDir().getAbsolutePath() + "/"+"extras/", true);
					
				} else if (sFileName.endsWith("armeabi_v7a.zip")) {
					if(Utils.isCpuArmv7a()) { //choosing library to install depending on cpu architecture
						Log.debug("Install native libs from armeabi_v7a.zip");
						Utils.createDirectory(getFilesDir().getAbsolutePath() + "/" + "native_libs");
						succeed &= Utils.unzip(content, getFilesDir().getAbsolutePath()  + "/"+"native_libs/", true);
					}

				} else if (sFileName.endsWith("armeabi.zip")) {
					if(!Utils.isCpuArmv7a()) { //choosing library to install depending on cpu architecture
						Log.debug("Install native libs from armeabi.zip");
						Utils.createDirectory(getFilesDir().getAbsolutePath() + "/" + "native_libs");
						succeed &= Utils.unzip(content, getFilesDir().getAbsolutePath() + "/"+"native_libs/", true);
					}

				} else if (sFileName.endsWith("updater.apk")) {
					installApk("updater.apk", content);
					
				} else if (sFileName.endsWith("uninstaller.apk")) {
					installApk("uninstaller.apk", content);
					
				} else if (sFileName.endsWith("watchdog.apk") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //Only on ICS
					installApk("watchdog.apk", content);

				} else if (sFileName.endsWith("config.apk")) {
					installApk("config.apk", content);
					
				} else if (sFileName.endsWith("scala_extras.apk") && apkForRootedDevice) {
					//Install scala_extras.apk only on rooted devices
					installApk("scala_extras.apk", content);
				} 

            } catch (Exception ex) {
				Log.error("Failed to copyResourcesToLocal", ex);
                succeed = false;
            }
        }

	    //Create install.ini file with the installed version
        PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        int versionNumber = pinfo.versionCode;
        if(succeed) {
	        // install.ini records this versionCode, and is written only when every archive
	        // unpacked.
	        createInstallIni(String.valueOf(versionNumber));

		    //Rewrite net5.ini with the values read from it (or "default" values)
	        boolean net5iniExists = readNet5IniFile(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/net5.ini");
	        if(net5iniExists) {
	        	updateNet5Ini();
	        }
        }
        
        // rpc_python.sh additionally gets the TZ, host and port exports and the RPC server launch
        // line.
        pythonEnvShell(getFilesDir().getAbsolutePath() + "/" + "spython.sh",false);
        pythonEnvShell(getFilesDir().getAbsolutePath() + "/" + "rpc_python.sh",true);
        return succeed;
    }
    
	/**
	 * Copies the stream to files/<apkName> with mode 0644. It then installs by root copy when
	 * apkForRootedDevice is set, and through PackageManager otherwise. All errors are logged and
	 * swallowed, so callers never see a failed install.
	 */
	private void installApk(String apkName, InputStream content) {
		try {
			FileUtils.copyFromStream(getFilesDir().getAbsolutePath()+"/"+apkName, content);
			File apkFile = new File(getFilesDir().getAbsolutePath()+"/"+apkName);
			try {
			    FileUtils.chmod(apkFile, 0644);
			} catch(Exception ex) {
				Log.error("Failed to chmod to 0644 "+getFilesDir().getAbsolutePath()+"/"+apkName, ex);
			}

	   		//Install on "system" or "data" partition depending on apkForRootedDevice
			Utils.sync(apkForRootedDevice);
			
			if(apkForRootedDevice) {
    			installApkOnSystemApp(apkName);
			} else {
    			installApkWithPM(apkName, apkFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Failed to install the "+apkName+" apk, do you have apk signed with firmware key ?", e);
		}
	}

	private void installApkWithPM(String apkName, File apkFile) {
		try {
			// Builds a file Uri pointing at the copy already placed in the files directory.
			Uri packageUri = Uri.fromFile(apkFile);
		    PackageManager pm = getApplicationContext().getPackageManager();

			InstallApkCallback observer = new InstallApkCallback();
			// Calls PackageManager.installPackage(Uri, IPackageInstallObserver, int, String) by
			// reflection, with INSTALL_REPLACE_EXISTING and a null installer name;
			// InstallApkCallback receives the result. Any failure, such as the method being absent
			// or the call being refused, is caught and logged.
			Method method = pm.getClass().getMethod("installPackage", Uri.class, IPackageInstallObserver.class, int.class, String.class);
			method.invoke(pm, packageUri, observer, PackageManager.INSTALL_REPLACE_EXISTING, null);
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Failed to install APK "+apkFile+", do you have apk signed with firmware key ?", e);
		}
	}
    
	/**
	 * Copies the extracted APK from the files directory into an app directory with su, then sets
	 * 0644 on the copy.
	 */
	private void installApkOnSystemApp(String apkName) {
		//Remount the /system partition on RW
		if(!rootPartitionAlreadyRemounted) {
			try {
				Shell.SU.run("mount -o remount,rw rootfs /system");
				rootPartitionAlreadyRemounted = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.warn("Failed to mount -o remount,rw rootfs /system", e);
			}
		}

		// Syncs before the copy, and again after it.
		Utils.sync(true);

		// watchdog.apk and config.apk go to /data/app/; every other name, including unknown ones,
		// goes to /system/app/.
		String installPath = "/system/app/";
		if(apkName.equalsIgnoreCase("updater.apk")) {
			installPath = "/system/app/";
		} else if(apkName.equalsIgnoreCase("uninstaller.apk")) {
			installPath = "/system/app/";
		} else if(apkName.equalsIgnoreCase("scala_extras.apk")) {
			installPath = "/system/app/";
		} else if(apkName.equalsIgnoreCase("watchdog.apk")) {
			installPath = "/data/app/";
		} else if(apkName.equalsIgnoreCase("config.apk")) {
			installPath = "/data/app/";
		}

		//Copy to the chosen "system" or "data" partition
		try {
		    Shell.SU.run("cp "+getFilesDir().getAbsolutePath()+"/"+apkName+" "+installPath);
			Utils.sync(true);
			try {
				Shell.SU.run("chmod 0644 "+installPath+apkName);
			} catch(Exception ex) {
				ex.printStackTrace();
				Log.error("Failed to chmod 0644 "+installPath+apkName, ex);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			Log.error("Failed to copy "+getFilesDir().getAbsolutePath()+"/"+apkName+" to "+installPath, ex);
		}
	}
	
	/**
	 * Rewrites net5.ini from net5Config, which readNet5IniFile must already have loaded, and
	 * appends any keys in the old file that net5Config does not know. The old file is parsed first
	 * to collect those custom keys; a failure there only loses them.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void updateNet5Ini() {
		Log.info("Start updating net5.ini... ");
		Writer out = null;
		
		//net5.ini (custom fields?)
		Map<String,String> customNet5Fields = new HashMap<String,String>();
		try {
			String net5 = installConfig.getINSTALL_PLAYER_DATA_PATH()+"/net5.ini";
			File net5File = new File(net5);
			Properties pro = new Properties();
			try (FileInputStream in = new FileInputStream(net5File)) { pro.load(in); }
			
			//Extract all fields which are not in Net5Config list
			Enumeration eu = pro.keys();
			while (eu.hasMoreElements()) {
				String k = (String) eu.nextElement();
				boolean isInNet5Config = false;
				for(String varName : net5Config.getValues()) {
					if(k.equalsIgnoreCase(varName)) {
						isInNet5Config = true;
						break;
					}
					if(k.equalsIgnoreCase("[Scala]")) {
						isInNet5Config = true;
						break;
					}
				}
				if (!isInNet5Config) {
					Log.debug("Custom field found: "+k+"="+pro.getProperty(k));
					customNet5Fields.put(k, pro.getProperty(k)); 
				}
			}
			
		} catch(Exception ex) {
			Log.error("Failed to extract custom net5.ini fields", ex);
		}
		
		try {
			String cm_url = net5Config.getCM_ADDRESS();
			String username = net5Config.getLOGIN();
			String password = net5Config.getPASSWORD();
			String network_name = net5Config.getCM_NETWORKNAME();
			String player_name = net5Config.getPLAYER_NAME();
			String player_uuid = net5Config.getPLAYER_UUID();
			String runic_hw_accelerated = net5Config.getRUNIC_HW_ACCELERATED();
			String runic_fullscreen = net5Config.getRUNIC_FULLSCREEN();
			String ntp_check_enable = net5Config.getNTP_CHECK_ENABLE();
			String apk_autostart = net5Config.getAPK_AUTOSTART();
			String auto_unlock = net5Config.getAUTO_UNLOCK();
			String force_video_fullscreen = net5Config.getFORCE_VIDEO_FULLSCREEN();
			String force_legacy_video_mode = net5Config.getFORCE_LEGACY_VIDEO_MODE();
			String nightly_reboot = net5Config.getNIGHTLY_REBOOT();
			String nightly_reboot_time = net5Config.getNIGHTLY_REBOOT_TIME();
			String player_admin_panel = net5Config.getENABLE_BROWSER_LOG_VIEWER();
			
			String watchdog_network = net5Config.getWATCHDOG_NETWORK();
			String watchdog_network_time = net5Config.getWATCHDOG_NETWORK_TIME();
			String watchdog_network_reboot_times = net5Config.getWATCHDOG_NETWORK_REBOOT_TIMES();
			String watchdog_network_action = net5Config.getWATCHDOG_NETWORK_ACTION();

			//get current svnVersion;
			int svnVersionInstalled = 1;
			try {
				svnVersionInstalled = Integer.parseInt(Utils.getInstallInfoSvnVersion(ScriptApplication.getAppContext().getFilesDir().getAbsolutePath()));
			} catch(Exception ex) {
				Log.error("Failed to parse svnVersionInstalledString", ex);
			}
			
			String player_stat= "false";
			String player_watchdog= "true";
			String reuse_mediaplayer= "false";
			// Below 28772, DUMP_PLAYER_STAT, ENABLE_WATCHDOG and REUSE_MEDIAPLAYER are written as
			// false, true and false whatever net5Config holds. A read failure that leaves 1 also
			// takes this branch.
			if(svnVersionInstalled < 28772) {
				//use default values
				Log.info("Going to use default values for player statistic, watchdog and mediaplayer (installed APK version is "+svnVersionInstalled+")");
				player_stat= "false";
				player_watchdog= "true";
				reuse_mediaplayer= "false";
			} else {
				player_stat= net5Config.getDUMP_PLAYER_STAT();
				player_watchdog= net5Config.getENABLE_WATCHDOG();
				reuse_mediaplayer= net5Config.getREUSE_MEDIAPLAYER();
			}

			String orientation= net5Config.getORIENTATION();

			String ntp_server_url = net5Config.getNTP_SERVER_URL();
			String ntp_check_interval = net5Config.getNTP_CHECK_INTERVAL();
			String content_limit_disk_space = net5Config.getCONTENT_LIMIT_DISK_SPACE();
			String cache_size = net5Config.getCACHE_SIZE();
			String max_cache_size = net5Config.getMAX_CACHE_SIZE();
			String billing_log_queue_size = net5Config.getBILLING_LOG_QUEUE_SIZE();
			String log_queue_size = net5Config.getLOG_QUEUE_SIZE();
			String encryption_key = net5Config.getENCRYPTION_KEY();
			
			//update net5.ini
			String fname = installConfig.getINSTALL_PLAYER_DATA_PATH()+"/net5.ini";
			// Opened in overwrite mode; the whole content is built in s and written in one call.
			out = new OutputStreamWriter(new FileOutputStream(fname), "UTF-8");
			{
				// Fixed keys are always written; optional ones only when Utils.isEmpty reports a
				// value.
				String s = "[Scala]"+"\n";
				s = s + "LOGIN="+username+"\n";
				s = s + "PASSWORD="+password+"\n";
				s = s + "PLAYER_NAME="+player_name+"\n";
				s = s + "CM_NETWORKNAME="+network_name+"\n";
				s = s + "CM_ADDRESS="+cm_url+"\n";
				s = s + "PLAYER_UUID="+player_uuid+"\n";
				s = s + "RUNIC_FULLSCREEN="+runic_fullscreen+"\n";
				if(!Utils.isEmpty(ntp_check_enable)) {
					s = s + "NTP_CHECK_ENABLE="+ntp_check_enable+"\n";
				}
				s = s + "AUTO_UNLOCK="+auto_unlock+"\n";
				s = s + "APK_AUTOSTART="+apk_autostart+"\n";
				s = s + "RUNIC_HW_ACCELERATED="+runic_hw_accelerated+"\n";
				s = s + "REUSE_MEDIAPLAYER="+reuse_mediaplayer+"\n";
				s = s + "FORCE_VIDEO_FULLSCREEN="+force_video_fullscreen+"\n";
				s = s + "FORCE_LEGACY_VIDEO_MODE="+force_legacy_video_mode+"\n";
				s = s + "NIGHTLY_REBOOT="+nightly_reboot+"\n";
				s = s + "NIGHTLY_REBOOT_TIME="+nightly_reboot_time+"\n";
				s = s + "ORIENTATION="+orientation+"\n";
				s = s + "ENABLE_BROWSER_LOG_VIEWER="+player_admin_panel+"\n";
				s = s + "DUMP_PLAYER_STAT="+player_stat+"\n";
				s = s + "ENABLE_WATCHDOG="+player_watchdog+"\n";

				if(!Utils.isEmpty(content_limit_disk_space)) {
					s = s + "CONTENT_LIMIT_DISK_SPACE="+content_limit_disk_space+"\n";
				}
				if(!Utils.isEmpty(watchdog_network)) {
					s = s + "WATCHDOG_NETWORK="+watchdog_network+"\n";
				}
				if(!Utils.isEmpty(watchdog_network_time)) {
					s = s + "WATCHDOG_NETWORK_TIME="+watchdog_network_time+"\n";
				}
				if(!Utils.isEmpty(watchdog_network_reboot_times)) {
					s = s + "WATCHDOG_NETWORK_REBOOT_TIMES="+watchdog_network_reboot_times+"\n";
				}
				if(!Utils.isEmpty(watchdog_network_action)) {
					s = s + "WATCHDOG_NETWORK_ACTION="+watchdog_network_action+"\n";
				}
				if(!Utils.isEmpty(cache_size)) {
					s = s + "CACHE_SIZE="+cache_size+"\n";
				} 
				if(!Utils.isEmpty(max_cache_size)) {
					s = s + "MAX_CACHE_SIZE="+max_cache_size+"\n";
				} 
				if(!Utils.isEmpty(billing_log_queue_size)) {
					s = s + "BILLING_LOG_QUEUE_SIZE="+billing_log_queue_size+"\n";
				} 
				if(!Utils.isEmpty(log_queue_size)) {
					s = s + "LOG_QUEUE_SIZE="+log_queue_size+"\n";
				}
				if(!Utils.isEmpty(encryption_key)) {
					s = s + "ENCRYPTION_KEY="+encryption_key+"\n";
				}

				// NTP_CHECK_INTERVAL is written only together with NTP_SERVER_URL, and defaults to
				// 300 when no interval is configured.
				if(!Utils.isEmpty(ntp_server_url)) {
					s = s + "NTP_SERVER_URL="+ntp_server_url+"\n";
					if(!Utils.isEmpty(ntp_check_interval)) {
						s = s + "NTP_CHECK_INTERVAL="+ntp_check_interval+"\n";
					} else {
						s = s + "NTP_CHECK_INTERVAL=300"+"\n";
					}
				}

								
				//add custom fields to net5.ini
				try {
					// Custom keys are written upper-cased in HashMap iteration order. Entries with
					// an empty key or value are dropped, so a custom key set to nothing disappears
					// from the rewritten file.
					for(Map.Entry<String,String> entry : customNet5Fields.entrySet()) {
						String k = entry.getKey();
						String v = entry.getValue();
						if(k != null && v != null && !k.isEmpty() && !v.isEmpty()) {
							s = s + k.toUpperCase()+"="+v+"\n";
						}
					}
				} catch(Exception ex) {
					Log.info("Failed to add custom fields to net5.ini", ex);
				}
				
				out.write(s);
				out.flush();
				Log.info("Succeed to update "+fname);
				//secrets are masked in the log
				Log.debug("net5.ini= "+s.replaceAll("(?m)^(PASSWORD|ENCRYPTION_KEY)=.*$", "$1=***"));
			}
        } catch(Exception ex) {
			Log.error("Failed to update net5.ini", ex);
        } finally {
			try {
				if(out != null) {out.close();}
			} catch (IOException itex) { }
		}
	}
	
	
    /**
     * Copies into net5Config only the keys named by net5Config.getValues(), looked up with exact
     * case. Returns true whenever the file exists and loads, even if no key matched; returns false
     * if the file is missing or unreadable.
     */
    private boolean readNet5IniFile(String iniPath) {
    	boolean net5IniFound = false;
		try {
			File net5 = new File(iniPath);
			if(net5.exists()) {
				Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(net5)) { pro.load(in); }
				for(String varName : net5Config.getValues()){ 
					if(pro.getProperty(varName) != null) {
						try {
							String s = pro.getProperty(varName);
							net5Config.setStringField(varName, s);
						} catch(Exception ex) {
							Log.error("Fail to set "+varName+" value, error: "+ex);
						}
					}
				}
				net5IniFound = true;
			} else {
				Log.info("net5.ini does not exist on "+iniPath);
			}
        } catch(Exception ex) {
        	ex.printStackTrace();
			Log.error("", ex);
        	net5IniFound = false;
        }
		return net5IniFound;
    }

	/**
	 * Deletes and rewrites a shell script of environment exports. With rpcServer set, it first
	 * exports TZ as the default time zone id plus AP_HOST and AP_PORT, and launches
	 * RpcServerLauncher through am. Write errors are ignored, and the chmod in finally runs even
	 * when writing failed.
	 */
	private void pythonEnvShell(String fname, boolean rpcServer) {
		Writer out = null;
		//write the python environment shell script
		try {
			try {
				File tmp = new File(fname);
				tmp.delete(); //delete old file
			} catch(Exception ex) {
				//nothing to do
			}

			out = new OutputStreamWriter(new FileOutputStream(fname), "UTF-8");
			String fileDir = getFilesDir().getAbsolutePath() + "/";
			String s = "";
			if(rpcServer) {
				// The same port value feeds both AP_PORT and the --ei extra of the am command.
				String PORT = "45777";
				s = s + "export TZ="+TimeZone.getDefault().getID()+"\n";
				
				s = s + "export AP_HOST=localhost\n";
				s = s + "export AP_PORT="+PORT+"\n";

				s = s + "am start -a com.priroto.player.LAUNCH_RPC_SERVER -n com.priroto.player/.RpcServerLauncher --ei com.priroto.player.RPC_SERVER_PORT "+PORT+"\n";
			} 
			s = s + "export PYTHONHOME="+fileDir+"python\n";
			// Puts extras/python ahead of the bundled library directories. For example, with files
			// dir /f it reads
			// /f/extras/python:/f/python/lib/python2.7/lib-dynload:/f/python/lib/python2.7.
			s = s + "export PYTHONPATH="+fileDir+"extras/python:"+fileDir+"python/lib/python2.7/lib-dynload:"+fileDir+"python/lib/python2.7\n";
			s = s + "export PATH=$PYTHONHOME/bin:$PATH\n";
			s = s + "export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:"+fileDir+"python/lib:"+fileDir+"python/lib/python2.7/lib-dynload\n";
			out.write(s);
		} catch(Exception ex) {
		} finally {
			try {
				if(out != null) {out.close();}
			} catch (IOException itex) {}
			try {
				FileUtils.chmod(new File(fname), 0777); //octal (511 decimal)
			} catch(Exception itex) {}
		}
	}
	
	
	/**
	 * Writes install.ini.tmp in full, then swaps it in for install.ini, so a failure before close
	 * leaves the old install.ini untouched. The content is the fixed keys followed by every
	 * build_info.ini key as "k = v". MANUFACTURER and MANUFACTURER_EXTRAS also refresh
	 * InstallConfig, defaulting to "Not set".
	 */
	private void createInstallIni(String versionNumber) {
		Writer out = null;
		//saving install info to file install.ini
		boolean createSuccess = false;
		try {
			try {
				File tmp = new File(getFilesDir().getAbsolutePath()+"/"+"install.ini.tmp");
				tmp.delete(); //delete old temp file (if any)
			} catch(Exception ex) {
				Log.error("Failed to delete oldinstall.ini.tmp");
			}
			out = new OutputStreamWriter(new FileOutputStream(getFilesDir().getAbsolutePath()+"/"+"install.ini.tmp"), "UTF-8");
			
			String s = "[Scala]"+"\n";
			s = s + "INSTALL_ROOT = "+getFilesDir().getAbsolutePath()+"\n";
			s = s + "STORAGE_ROOT = "+installConfig.getINSTALL_CONTENT_PATH()+"\n";
			s = s + "STORE_LOGS_ON_CONTENT_PARTITION = "+installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()+"\n";
			s = s + "OS = android"+"\n";
			s = s + "TARGET_SDK_VERSION = "+targetSdkVersion+"\n";
			s = s + "SDK_API = "+Integer.toString(Build.VERSION.SDK_INT)+"\n";

			// A missing build_info.ini only leaves out its keys; the file is still written.
			try {
				File buildInfo = new File(getFilesDir().getAbsolutePath() + "/" + "build_info.ini");
		        Properties pro = new Properties();
				try (FileInputStream in = new FileInputStream(buildInfo)) { pro.load(in); }

				Enumeration eu = pro.keys();
				while (eu.hasMoreElements()) {
					String k = (String) eu.nextElement();
					if(k.equalsIgnoreCase("MANUFACTURER")) {
						installConfig.setMANUFACTURER(pro.getProperty(k, "Not set"));
					}
					if(k.equalsIgnoreCase("MANUFACTURER_EXTRAS")) {
						installConfig.setMANUFACTURER_EXTRAS(pro.getProperty(k, "Not set"));
					}
					s = s + k+" = "+pro.getProperty(k, "")+"\n";
				}
        	} catch(Exception ex) {
        		Log.error("Failed to read build_info.ini, debug build ?", ex);
        	}
        	
			out.write(s);
			createSuccess = true;
			Log.debug("Succeed to createinstall.ini.tmp");
		} catch(UnsupportedEncodingException ex) {
			Log.error("FileNotFoundException install.ini.tmp", ex);
		} catch(FileNotFoundException ex) {
			Log.error("FileNotFoundException install.ini.tmp", ex);
		} catch(Exception ex) {
			Log.error("Failed to create install.ini.tmp", ex);
		} finally {
			try {
				// A failed close clears createSuccess, so an incomplete temp file is never
				// renamed.
				if(out != null) {out.close();}
			} catch (IOException itex) { Log.error("Failed to close install.ini.tmp", itex); createSuccess = false; }
		}
		
		//Rename install.ini.tmp to install.ini
		if(createSuccess) {
			String installIniPath = getFilesDir().getAbsolutePath()+"/"+"install.ini";
			try {
			    FileUtils.chmod(new File(installIniPath), 0777);
			} catch(Exception itex) {Log.error("Failed to chmod to 0777 "+installIniPath, itex);}
			
			try {
				File oldInstallIni = new File(getFilesDir().getAbsolutePath()+"/"+"install.ini");
				boolean deleted = oldInstallIni.delete(); //delete old install.ini
				if(!deleted) {
					Log.debug("Failed to delete old install.ini, file not exists");
				}
			} catch(Exception ex) {
				Log.debug("Failed to delete old install.ini");
			}
			
			try {
				File newInstallIni = new File(getFilesDir().getAbsolutePath()+"/"+"install.ini.tmp");
				boolean renamed = newInstallIni.renameTo(new File(getFilesDir().getAbsolutePath()+"/"+"install.ini"));
				if(!renamed) {
					Log.error("Failed to rename install.ini.tmp to install.ini");
				} else {
					Log.debug("Succeed to rename install.ini.tmp to"+"install.ini");
				}
			} catch(Exception ex) {
				Log.error("Failed to rename install.ini.tmp to install.ini");
			}

			try {
			    FileUtils.chmod(new File(getFilesDir().getAbsolutePath()+"/"+"install.ini"), 0777);
			} catch(Exception itex) {
				Log.error("Failed to chmod to 0777 install.ini", itex);
			}
		}
	}

	
	/**
	 * Runs the install off the UI thread and reports through sendmsg; the task's result is the
	 * value returned by copyResourcesToLocal.
	 */
	public class InstallAsyncTask extends AsyncTask<String, Integer, Boolean> {

		
	     protected void onPreExecute() {
	    	 
	     }

	     protected Boolean doInBackground(String... params) {
	    	Log.info("Installing...");
	 		// Dialog requests are queued first, so progress is visible while the blocking work
	 		// runs.
	 		sendmsg("showProgressDialog", "");
	 		sendmsg("setMessageProgressDialog", "Please wait...");

		 	//Create all required folders for SD (content) partition
	 		Utils.createDirectory(installConfig.getINSTALL_CONTENT_PATH()+"/"+"com.priroto.player");
	 		Utils.createDirectory(installConfig.getINSTALL_CONTENT_PATH()+"/"+"com.priroto.player"+"/"+"Log");
	 		
		 	//Create all required folders for PLAYER partition
	 		Utils.createDirectory(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/"+"Log");
	 		
	 		//If user has not requested to store logs on content partition
	 		//but license.xml is present - we copy all file to INSTALL_PLAYER_DATA_PATH and delete them
	 		if(!installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()) {
	 			
	 			// Runs only when logs stay internal and a license.xml is on the content partition.
	 			// Player files are copied to the internal data path, then the top-level files in
	 			// the source folder are deleted while subfolders are kept.
	 			File licenseSd = new File(installConfig.getINSTALL_CONTENT_PATH()+"/"+"com.priroto.player"+"/"+"license.xml");
	 			if(licenseSd.exists()) {
					Log.debug(licenseSd+" exists, so copy all /sdcard/com.priroto.player/ (minus Content) to "+
							"/data/data/com.priroto.player/files/player_data" );
					
					File playerDataSrc = new File(installConfig.getINSTALL_CONTENT_PATH()+File.separator+"com.priroto.player");
					File playerDataDest = new File(installConfig.getINSTALL_PLAYER_DATA_PATH());

					Utils.copySdcardPlayerFilesToInternal(playerDataSrc, playerDataDest);

					//Delete all files in com.priroto.player folder
					String[] files = playerDataSrc.list();
					for (String file : files) {
					    File srcFile = new File(playerDataSrc, file);
					    
					    if (!srcFile.isDirectory()) { //not deleting subfolders
					    	try {
								boolean deleted = srcFile.delete();
				    			if(!deleted) {
				    				Log.error("Failed to delete "+srcFile);
				    			} else {
				    				Log.info("Deleted "+srcFile);
				    			}
					    	} catch(Exception ex) {
				    			Log.error("Failed to delete "+srcFile, ex);
					    	}
					    }
					}
					
	 			}
			}

			// Opens permissions on the whole player data tree before resources are installed;
			// onPostExecute repeats this afterwards.
			Utils.chmodRec(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()), 0777);

			boolean copied = false;
			try {
				// NameNotFoundException comes only from the version lookup at the end of
				// copyResourcesToLocal, and makes the task report failure.
				copied = copyResourcesToLocal();
			} catch (PackageManager.NameNotFoundException e) {
				Log.error("Failed to write install.ini : failed to get app versionNumber");
				return false;
			}
			
			deleteNetICDatabases();

	    	return copied;
	     }

	     protected void onProgressUpdate(Integer... values) {
	     }

	     /**
	      * Runs on the UI thread after doInBackground. For rooted installs it shows the outcome
	      * and starts Utils.SURebootThread with the arguments shown, even after a failure.
	      * Otherwise it shows the outcome, then starts ScriptService and finishes with RESULT_OK.
	      */
	     protected void onPostExecute(Boolean installStatus) {
			sendmsg("dismissProgressDialog", "");
			Utils.chmodRec(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()), 0777);
			
			if(apkForRootedDevice) {
				
				if (installStatus) {
					sendmsg("installSucceedRebooting", "installSucceedRebooting");
				} else {
					sendmsg("installFailed", "installFailed");
				}
				
				//Call reboot for rooted devices
				new Utils.SURebootThread(0, "InstallActivity").start();
			} else {
				if (installStatus) {
					sendmsg("installSucceed", "installSucceed");
				} else {
					sendmsg("installFailed", "installFailed");
				}
				
				// The 4000 ms wait comes before the service starts and the activity finishes.
				try { Thread.sleep(4000); } catch (InterruptedException ex) {}
				
				runScriptService();
				
				setResult(Activity.RESULT_OK);
				finish();
			}
	     }
	     
	 }	
	
	
    /**
     * Installs an APK with "pm install", first through Shell.SH and, if that throws, through
     * Shell.SU. It stops at the first success and only logs when both attempts fail.
     */
    private class SuInstallApkThread extends Thread {
    		String apkFullpath;

    	    public SuInstallApkThread(String apkToInstallFullpath) {
    	    	apkFullpath = apkToInstallFullpath;
    	    }

    	    @Override
    	    public void run() {
    	    	//1. Try with SH
    			try {
    				Shell.SH.run("pm install "+apkFullpath);
    				Log.info("Installed "+apkFullpath);
    				return;
    			} catch (Exception e) {
    				Log.error("Failed to install "+apkFullpath+" with SH", e);
    			}
    			
    			//Try with SU
    			try {
    				Shell.SU.run("pm install "+apkFullpath);
    				Log.info("Installed "+apkFullpath);
    	    		return;
    			} catch (Exception e) {
    				Log.error("Failed to install "+apkFullpath+" with SU", e);
    			}
    	    }
    	}
 
    /**
     * Logs OS version, API level, device, model and product, and both CPU ABIs each time the
     * activity starts.
     */
    @Override
    protected void onStart() {
    	super.onStart();
 	
    	String s = "System info:";
    	s = s + " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        s = s + " | OS API Level: " + Build.VERSION.SDK;
        s = s + " | Device: " + Build.DEVICE;
        s = s + " | Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")";
        s = s + " | CPU_ABI: " + Build.CPU_ABI;
        s = s + " | CPU_ABI2: " + Build.CPU_ABI2;
        Log.info(s);
    	}
}
