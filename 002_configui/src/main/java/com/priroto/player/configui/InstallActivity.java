/*
 * Decides at launch whether the bundled configic zip resources must be unpacked into the app's
 * files dir, then hands over to ConfigicWebview. onCreate first reads the player's install.ini
 * into the shared InstallConfig singleton, so the logback file path it builds next already
 * reflects STORAGE_ROOT and the log-partition flag. When unpacking is needed it runs on an
 * AsyncTask that drives a progress dialog and toasts through a static Handler, using one Bundle
 * key per message. A new install.ini holding the app's version code is written only after every
 * unpack succeeds. On both paths the web view is started and this activity finishes.
 */
package com.priroto.player.configui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.priroto.player.configui.config.InstallConfig;
import com.priroto.player.configui.config.ScalaConstants;
import com.priroto.player.configui.support.Utils;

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
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	public class InstallActivity extends Activity {
		private static final Logger Log = LoggerFactory.getLogger(InstallActivity.class);
		/**
		 * Holds the latest created instance so the static handler has a Context for the dialog and
		 * toasts; it is set in onCreate before the task can post anything.
		 */
		public static Activity me=null;
		/**
		 * Created only by the showProgressDialog message, so the set-message and dismiss branches
		 * rely on that message arriving first, which the send order in doInBackground gives.
		 */
		static  ProgressDialog  myProgressDialog ;
		
		/**
		 * Process-wide singleton: readPlayerInstallIniFile writes into it and the logger path
		 * below reads from it, so those two calls must stay in this order.
		 */
		InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.debug("InstallActivity::onCreate");
			me=this;
			
			//read settings from the player's install.ini
			readPlayerInstallIniFile();
			//setLogger can be done now
			Utils.setLogger(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()+File.separator+"logback-configic.xml"), "configic", "DEBUG");
			
			PackageInfo pinfo = null;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e1) {
				Log.error("Failed to get app versionNumber",e1);
				e1.printStackTrace();
			}
			int versionNumber = pinfo.versionCode;
			
			//log filesdir
			Log.info("App files dir = "+getFilesDir().getAbsolutePath());
			
			// Utils.isInstallNeeded is given the files dir and the current version code; the same
			// version code is what createInstallIni later writes as VERSION.
			boolean installNeeded=Utils.isInstallNeeded(getFilesDir().getAbsolutePath(),versionNumber);
			if (installNeeded) {
				setContentView(R.layout.install);
				//install in background in AsyncTask
				InstallAsyncTask installTask=new InstallAsyncTask();
				// THREAD_POOL_EXECUTOR is requested from API 13 on, and older levels use plain
				// execute; the empty string argument is never read by doInBackground.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

					installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
				} else {

					installTask.execute();
				}
				
			}else {
				//already installed directly run the configurationActivity
				runConfigurationActivity();
				// Finishing here leaves the started web view as the only screen for this launch.
				finish();
			}
			

		}
		
		@Override
		protected void onStop() {
			super.onStop();
			Log.debug("onStop");
		}
		
		/**
		 * Loads key=value pairs with java.util.Properties and copies up to three of them into
		 * InstallConfig. A missing file is only logged, and each key has its own try, so a bad
		 * value for one key does not stop the others and onCreate always continues.
		 */
		private void readPlayerInstallIniFile() {
			try{ 
				String fname=ScalaConstants.PLAYER_PACKAGE_FILES_PATH+"/"+ScalaConstants.INSTALL_INI;
				File installIni = new File(fname);
				if (installIni.exists()) {
					Properties pro= new Properties();
					try (FileInputStream in = new FileInputStream(installIni)) { pro.load(in); }
					Log.info("STORAGE_ROOT="+pro.getProperty("STORAGE_ROOT"));
					Log.info("MANUFACTURER="+pro.getProperty("MANUFACTURER"));
					Log.info("STORE_LOGS_ON_CONTENT_PARTITION="+pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));

					if (pro.getProperty("MANUFACTURER")!=null) try{
						String s=pro.getProperty("MANUFACTURER");
						installConfig.setMANUFACTURER(s);
						Log.debug("setted MANUFACTURER in InstallConfig: "+s);
					}catch(Exception e){
						Log.error("Fail to set MANUFACTURER in InstallConfig, error: "+e);
					}

					if (pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION")!=null) try{
						// The boolean stored here decides, in the next block, whether STORAGE_ROOT
						// is used at all.
						boolean b=Utils.fixBoolean(pro.getProperty("STORE_LOGS_ON_CONTENT_PARTITION"));
						installConfig.setSTORE_LOGS_ON_CONTENT_PARTITION(b);
						Log.debug("setted STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig: "+b);
					}catch(Exception e){
						Log.error("Fail to set STORE_LOGS_ON_CONTENT_PARTITION in InstallConfig, error: "+e);
					}
					
					// This depends on the STORE_LOGS_ON_CONTENT_PARTITION block above running
					// first. With STORAGE_ROOT=/mnt/sdcard and that flag true, the data path
					// becomes /mnt/sdcard/com.priroto.player; with the flag false, STORAGE_ROOT is
					// ignored.
					if (pro.getProperty("STORAGE_ROOT")!=null) try{
						String s=pro.getProperty("STORAGE_ROOT");
						if (installConfig.isSTORE_LOGS_ON_CONTENT_PARTITION()){
							installConfig.setINSTALL_PLAYER_DATA_PATH(s+"/com.priroto.player");
							Log.debug("setted INSTALL_PLAYER_DATA_PATH in InstallConfig: "+s);
						}
					}catch(Exception e){
						Log.error("Fail to set INSTALL_PLAYER_DATA_PATH in InstallConfig, error: "+e);
					}

				}
				else Log.info(fname+" does not exist on "+installIni);
			} catch(Exception e){
			e.printStackTrace();
			Log.error("readPlayerInstallIniFile",e);
			}

		}
		
	    /**
	     * Each message carries one key, as built by sendmsg, and the else-if chain acts on the
	     * first key it finds; messages to one handler are handled in the order sent.
	     */
	    private static Handler installerHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Bundle b=message.getData();
			
				if (b.containsKey("showProgressDialog")){
					myProgressDialog= ProgressDialog.show(me, "Installing Scala ConfigIC",
					        "Loading", true);            	
				}
				else if (b.containsKey("setMessageProgressDialog")){
					if (myProgressDialog.isShowing()) myProgressDialog.setMessage(b.getString("setMessageProgressDialog"));
				}
				else if (b.containsKey("dismissProgressDialog")){
					if (myProgressDialog.isShowing()) myProgressDialog.dismiss();
				}
				
				else if (b.containsKey("installSucceed")){
    				Toast.makeText(me, "Install Succeed", Toast.LENGTH_LONG).show();
				}
				
				else if (b.containsKey("installFailed")){
    				Toast.makeText(me, "Install Failed. Please check logs.", Toast.LENGTH_LONG).show();

				}
				
							
			}
	    };
	    
		/**
		 * Wraps one key/value pair into a Bundle and posts it, so doInBackground, which runs off
		 * the UI thread, can drive the dialog and toasts; the value is read only for the progress
		 * text.
		 */
		private void sendmsg(String key, String value){
			Message message=installerHandler.obtainMessage();
			Bundle bundle=new Bundle();
			bundle.putString(key,value);
			message.setData(bundle);
			installerHandler.sendMessage(message);
		}
		
		
		public class InstallAsyncTask extends AsyncTask<String,Integer, Boolean>{
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(String... params) {
				Log.info("Installing...");
				sendmsg("showProgressDialog","");
				sendmsg("setMessageProgressDialog","Please wait...");
				try {
					if (!copyResourcesToLocal()) return false;
				} catch (PackageManager.NameNotFoundException e) {
					Log.error("Failed to write install.ini : failed to get app versionNumber");
					return false;
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
			}

			@Override
			protected void onPostExecute(Boolean installStatus) {
				sendmsg("dismissProgressDialog","");
				if (installStatus) sendmsg("installSucceed","");
				else sendmsg("installFailed","");

				runConfigurationActivity();
				
				finish();
			}

		}
		
		/**
		 * Starts the intent from the application context with FLAG_ACTIVITY_NEW_TASK, so it does
		 * not depend on this activity, which finishes right after; a failure to start is only
		 * logged.
		 */
		private void runConfigurationActivity() {
            try{
				Intent intent =new Intent(getBaseContext(), ConfigicWebview.class);	
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
            } catch (Exception e){
            	Log.error("Failed to start ConfigurationActivity: ",e);
            }
		}


		/**
		 * Walks every raw resource by reflection and unzips those whose file name ends in
		 * configic.zip. For example, a resource text of "res/raw/configic.zip" gives
		 * "configic.zip". install.ini is written only if every step succeeded, and the result
		 * tells whether all of them, install.ini included, did.
		 */
		private boolean copyResourcesToLocal() throws PackageManager.NameNotFoundException {
			// Needed only as the receiver for Field.getInt; the R.raw fields are static, so the
			// object itself is not read.
			R.raw myResource = new R.raw();
			Field[] retrievedFields = R.raw.class.getFields();
			Resources res = getResources();
			boolean copySucceeded=true;
			
			for(int i = 0; i < retrievedFields.length; i++){
				try {
					String name = res.getText(retrievedFields[i].getInt(myResource)).toString();
					String sFileName=name.substring(name.lastIndexOf('/')+1,name.length());
					InputStream content= getResources().openRawResource(retrievedFields[i].getInt(myResource));
					content.reset();

					// The &= keeps copySucceeded false once any unzip fails.
					if (sFileName.endsWith(ScalaConstants.CONFIGIC_ZIP_NAME)) copySucceeded&=Utils.unzip(content,getFilesDir().getAbsolutePath()+"/",true);

				} catch (Exception e) {
					// One failing resource marks the whole copy failed, but the loop goes on with
					// the rest.
					Log.error("Failed to copyResourcesToLocal",e);
					copySucceeded=false;
				}
			}
			// A NameNotFoundException from this lookup propagates to doInBackground, which reports
			// it as a failed install.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;

			// The && short-circuits: when any unpack failed, createInstallIni is not called and
			// any existing install.ini is left as it was.
			return copySucceeded && createInstallIni(String.valueOf(versionNumber));
		}
		
		/**
		 * Writes to install.ini.tmp and replaces install.ini only after both the write and the
		 * close succeed, so a failed write leaves the old file untouched. For a files dir of
		 * /x/files and version 12, the text is "[Scala]", "INSTALL_ROOT = /x/files", "OS =
		 * android" and "VERSION = 12", one per line. Returns true only if the final rename
		 * succeeds.
		 */
		private boolean createInstallIni(String versionNumber){
			Writer out =null;
			boolean createSuccess=false;
			try{
				try{
					File tmp = new File (getFilesDir().getAbsolutePath()+"/install.ini.tmp");
					// Clears a leftover temporary file; when none exists, delete just returns
					// false and nothing happens.
					tmp.delete();
				}catch(Exception e){Log.error("Failed to delete oldinstall.ini.tmp");}
				out = new OutputStreamWriter(new FileOutputStream(getFilesDir().getAbsolutePath()+"/install.ini.tmp"), "UTF-8");
				String s="[Scala]\n";
				s+="INSTALL_ROOT = "+getFilesDir().getAbsolutePath()+"\n";
				s+="OS = android\n";
				s+="VERSION = "+versionNumber+"\n";
	            out.write(s);
	            createSuccess=true;
	            Log.debug("Succeed to createinstall.ini.tmp");
			}catch(UnsupportedEncodingException e){
				Log.error("FileNotFoundException install.ini.tmp", e);
			}catch(FileNotFoundException e){
				Log.error("FileNotFoundException install.ini.tmp", e);

			}catch(Exception e){
				Log.error("Failed to create install.ini.tmp",e);

			}finally{
				
				// The writer buffers its text, so a failing close can mean the text never reached
				// the file; that is why it cancels success.
				try{if (out!=null) out.close();}
				catch(IOException e){
					Log.error("Failed to close install.ini.tmp",e);
					createSuccess=false;

				}
			}
			if (createSuccess){
				try{
					File oldInstallIni =  new File (getFilesDir().getAbsolutePath()+"/install.ini");
					// A false result usually means there was no earlier install.ini, so it is
					// logged at debug level and not treated as an error.
					boolean b=oldInstallIni.delete();
					if (!b) Log.debug("Failed to delete old install.ini, file not exists");
				}catch(Exception e){
					Log.debug("Failed to delete old install.ini");
							}
				try{
					File newInstallIni =  new File (getFilesDir().getAbsolutePath()+"/install.ini.tmp");
					// The rename result becomes the method's result.
					boolean b=newInstallIni.renameTo(new File (getFilesDir().getAbsolutePath()+"/install.ini"));
					createSuccess=b;
					if (!b) Log.error("Failed to rename install.ini.tmp to install.ini");
					else Log.debug("Succeed to rename install.ini.tmp toinstall.ini");
				}
				catch(Exception e){
					Log.error("Failed to rename install.ini.tmp to install.ini");
					createSuccess=false;
				}
			}
			return createSuccess;
		}


		/**
		 * Logs OS version, API level, device and model every time the activity becomes visible.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			//log system stats
			String s="System info:";
	        s+=" OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
	        s+=" | OS API Level: " + android.os.Build.VERSION.SDK;
	        s+=" | Device: " + android.os.Build.DEVICE;
	        s+=" | Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

	        Log.info(s);
		}
	}
