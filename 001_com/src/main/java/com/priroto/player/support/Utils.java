/*
 * Static helpers for the player app. They cover shell sync and reboot threads, logback setup,
 * device and CPU detection, the install revision check, zip and unzip, logcat dumps, and recursive
 * copy, delete and chmod. Two config singletons are read when the class loads and are shared by
 * every method. setLoggerRootPath writes a logback XML file and only then reloads logging from it.
 * Both unzip variants guard each entry with isInsideDir and clear existing targets with deleteDir.
 * The reboot threads raise the rebooting flag and disable the watchdog over HTTP before rebooting,
 * and undo both only if the device is still up afterwards.
 */
package com.priroto.player.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Xml;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.googlecode.jalberel.FileUtils;
import com.priroto.player.ScriptApplication;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class Utils {
	/**
	 * Chunk size in bytes for compressStreamToStream; each read and write moves at most this many
	 * bytes.
	 */
	final static int ZIP_BUFFER_SIZE = 2048;
	private final static Logger Log = LoggerFactory.getLogger(Utils.class);
	/**
	 * Both singletons are fetched once at class initialisation, so every static method and both
	 * reboot threads share the same config objects.
	 */
	static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	static RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
	
	
	/**
	 * Flushes filesystem buffers twice, first through the plain shell and then through the root
	 * shell. Failures are ignored, so a device without root still gets the unprivileged sync.
	 */
	public static void sync(){
		// sync
		try{
        	Shell.SH.run("sync");
        } catch (Exception e){
        }
        try{
	        // sync
	        Shell.SU.run("sync");
        }catch(Exception e){}
        // The 500 ms pause gives the writes time to land before callers go on, for example to
        // reboot.
        try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that InterruptedException cleared, so callers up the
			// stack can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}
	/**
	 * Runs only one sync, as root or as the plain shell depending on withRoot. It waits 100 ms
	 * before and after, which is shorter than the 500 ms in the no-argument version.
	 */
	public static void sync(boolean withRoot){
		// sync
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (withRoot){
			 // sync
	        	  try{Shell.SU.run("sync");} catch(Exception e){}
		}
		else{
			// sync
	        	try{Shell.SH.run("sync");} catch(Exception e){}
		}
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Builds a logback configuration with two appenders, logcat and a daily rolling file. It
	 * writes the XML to logbackTemp and then reloads logging from that file.
	 */
	public static void setLoggerRootPath(File logbackTemp){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<configuration debug=\"false\">");
		sb.append("<appender name=\"LOGCAT\" class=\"ch.qos.logback.classic.android.LogcatAppender\">");
		sb.append("<tagEncoder><pattern>%logger{0}</pattern></tagEncoder>");
		sb.append("<encoder><pattern>%logger{5} [%method] > %msg%n</pattern></encoder>");
		sb.append("</appender>");
		
		sb.append("<appender name=\"FILE\" class=\"com.priroto.player.config.CustomRollingFileAppender\" >");
		sb.append("<File>");
		// The active log file is <INSTALL_PLAYER_DATA_PATH>/Log/apk.log. The path is read from the
		// install config each time this method runs.
		sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log");
		sb.append("/apk.log</File>");
		sb.append("<rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\" >");
		sb.append("<fileNamePattern>"); 
		sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log");
		// Daily rollover: the %d{yyyy_MM_dd} token produces one archived file per day, such as
		// apk_<date>.log.
		sb.append("/apk_%d{yyyy_MM_dd}.log");
		sb.append("</fileNamePattern>");
		// Keeps seven rolled files; older archives are removed by the time-based policy.
		sb.append("<MaxHistory>7</MaxHistory>");
		
		
		sb.append("</rollingPolicy>");
		sb.append("<encoder><pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %logger{5} - %-5level - [%method] > %msg%n</pattern></encoder>");
		sb.append("</appender>");
		
		// The root level is DEBUG here; setRootLoggerLevel can lower or raise it afterwards from
		// the run config.
		sb.append("<root level=\"DEBUG\" >");
		sb.append("<appender-ref ref=\"LOGCAT\" />");
		sb.append("<appender-ref ref=\"FILE\" />");
		sb.append("</root>");
		sb.append("</configuration>");
		
		// If writing fails, the error is only logged and the reload below still runs against
		// whatever file is at that path.
		try (FileWriter out = new FileWriter(logbackTemp)) {
			out.write(sb.toString());
			} catch (Exception e) {
							e.printStackTrace();
							Log.error("Fail to create logback-player configuration", e);
			} 
		
		Utils.reloadLoggingConfiguration(logbackTemp);
	}
	
	/**
	 * Swaps the live logback setup for the one in the given file. A missing file leaves the
	 * current configuration untouched.
	 */
	public static void reloadLoggingConfiguration(File log_configuration){
		// Reload logback config
		Log.debug("Reloading logback configuration from " + log_configuration.getName());
		
		try{
			if(!log_configuration.exists()){
				Log.debug(log_configuration + " does not exists");
			}else{
				LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
				try {
					JoranConfigurator configurator = new JoranConfigurator();
					configurator.setContext(context);
					// reset() drops all existing appenders and loggers' settings before
					// doConfigure. If the new XML then fails to parse, logging may be left partly
					// configured until the next reload.
					context.reset();
					configurator.doConfigure(log_configuration);
				}catch (JoranException je) {
					Log.error("Fail reloading logback configuration", je);
				}
			}
		} catch (Exception e) {
		  e.printStackTrace();
		  Log.error("Fail to reload logback configuration", e);
		}

	}
	
	/**
	 * Sends a GET to the watchdog's force-disable URL in the background. It is used before a
	 * reboot so the watchdog does not act while the player is going down.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void forceDisableWatchdog(){
		final HttpWs request = new HttpWs("GET", null, ScalaConstants.WATCHDOG_FORCE_DISABLE_URL, null, "text/plain");

		// From HONEYCOMB_MR2 on, the request runs on the shared thread pool so it does not queue
		// behind other AsyncTasks on the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}else{
			request.execute();
		}
	}
	
	/**
	 * Counterpart of forceDisableWatchdog, and dispatched the same way. It calls the URL that
	 * lifts the forced disable.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void noForceDisableWatchdog(){
		final HttpWs request = new HttpWs("GET", null, ScalaConstants.WATCHDOG_NO_FORCE_DISABLE_URL, null, "text/plain");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}else{
			request.execute();
		}
	}
	
	// Get lib path
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String nativeLibPath(Context ctx){
		// Always returns a path ending in "/", so callers can append a library file name directly.
		// On releases before Gingerbread it falls back to <dataDir>/lib/.
		String path ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			path = ctx.getApplicationInfo().nativeLibraryDir;
			if (!path.endsWith("/")){
				path = path + "/";
			}
		}else{
			path = ctx.getApplicationInfo().dataDir + "/lib/";
		}
		return path;
	}
	
	/**
	 * Returns true if either reported ABI matches the armeabi-v7a constant by substring, lowercase
	 * substring or case-insensitive equality. CPU_ABI2 is checked before CPU_ABI at each step.
	 */
	public static boolean isCpuArmv7a(){
		boolean isArm7 = false;
		try{
			if (Build.CPU_ABI2.contains(ScalaConstants.ARMEABI_V7A_CPU_STRING_NAME)){
				isArm7 = true;
			}else if (Build.CPU_ABI.contains(ScalaConstants.ARMEABI_V7A_CPU_STRING_NAME)){
				isArm7 = true;
			}else if (Build.CPU_ABI2.toLowerCase().contains(ScalaConstants.ARMEABI_V7A_CPU_STRING_NAME)){
				isArm7 = true;
			}else if (Build.CPU_ABI.toLowerCase().contains(ScalaConstants.ARMEABI_V7A_CPU_STRING_NAME)){
				isArm7 = true;
			}else if (Build.CPU_ABI2.equalsIgnoreCase(ScalaConstants.ARMEABI_V7A_CPU_STRING_NAME)){
				isArm7 = true;
			}else if (Build.CPU_ABI.equalsIgnoreCase(ScalaConstants.ARMEABI_V7A_CPU_STRING_NAME)){
				isArm7 = true;
			}else{
				isArm7 = false;
			}
		}catch(Exception e){}
		
		return isArm7;
	}
	
	/**
	 * Detects an IAdea device by reading the ro.adapi.family system property through reflection on
	 * the hidden android.os.SystemProperties.get. Any non-empty value means true.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isIadeaDevice(){
		boolean rVal = false;
		try{
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
			Method method = SystemProperties.getMethod("get", String.class);
			final String fam = (String) method.invoke(null, "ro.adapi.family");
			if (fam != null && !fam.isEmpty()){
				rVal = true;
			}else{
				rVal = false;
			}
		}catch(Exception e){
			// Reflection failures are logged and the method reports false.
			Log.error("Failed to get if device is IAdea type", e);
		}
		return rVal;
	}
	
	/**
	 * Reports true when the marker file named by ScalaConstants.AVNET_FILE exists.
	 */
	public static boolean isAvnetDevice(){
		boolean rVal = false;
		try{
			File f = new File(ScalaConstants.AVNET_FILE);
			if (f.exists()){
				rVal = true;
			}else{
				rVal = false;
			}
		}catch(Exception e){
			Log.error("Failed to determine if device is AVNet type", e);
		}
		return rVal;
	}
	
	/**
	 * Auto-start is skipped on IAdea or AVNet hardware. The IAdea check runs first, and the AVNet
	 * file check only runs if it returns false.
	 */
	public static boolean skipAutoStart(){
		return  (Utils.isIadeaDevice() || Utils.isAvnetDevice());
	}
	
	public static  boolean skipNightlyReboot(){
		return false;
	}
	
	/**
	 * Collects candidate storage mount points. The primary external storage comes first, except on
	 * AVNet devices where it is appended last. Removable volumes are taken from /proc/mounts.
	 */
	public static ArrayList<String> getStorageDirectories() {
        BufferedReader bufReader = null;
        ArrayList<String> list = new ArrayList<String>();
        try {

            // Add the primary SD-Card to the list
            if (!installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_AVNET_TAG)) list.add(Environment.getExternalStorageDirectory().getPath());

            // Each /proc/mounts line is "device mountpoint fstype options ..." separated by
            // spaces, so the second token is the mount point.
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));

            // Parse the output and add self-mountable devices to the list
            String line;
            while ((line = bufReader.readLine()) != null) {

                // Example: the line "/dev/block/vold/x /mnt/ext vfat rw 0 0" passes this filter
                // and the vold check, and adds "/mnt/ext".
                if(line.contains("vfat") || line.contains("/mnt")){
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mountpoint = tokens.nextToken(); //mount point

                    // Skip the primary storage, already handled above
                    if(mountpoint.equals(Environment.getExternalStorageDirectory().getPath())) continue;

                    // Only vold-managed block devices are kept. Secure, asec, obb, device-mapper
                    // and tmpfs mounts are rejected even under /mnt.
                    if (line.contains("/dev/block/vold")) {
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")
                                ){
                            list.add(mountpoint);
                        }
                    }
                }
            }
            
            if (installConfig.getMANUFACTURER().equalsIgnoreCase(ScalaConstants.MANUFACTURER_AVNET_TAG)) list.add(Environment.getExternalStorageDirectory().getPath());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {}
        finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {}
            }
        }

        return list;
    }
	
	
	/**
	 * Treats only the zero-length string as empty; a null argument throws NullPointerException.
	 */
	public static boolean isEmpty(String s){
		return s.length() == 0;
	}
	
	
	/**
	 * Reads the REVISION key from <player_path>/install.ini. It returns "" when the file is
	 * missing or cannot be read, and null when the file has no REVISION key.
	 */
	public static String getInstallInfoSvnVersion(String player_path){
		String rVal = "";

		File installIni = new File(player_path + "/install.ini");
		if (installIni.exists()) {
				   FileInputStream ins = null;
					try {
						Properties pro = new Properties();
						ins = new FileInputStream(installIni);
						pro.load(ins);
						rVal = pro.getProperty("REVISION");
					} catch (Exception e) {
						Log.error("Fail to read version, error: " + e);
					}finally{
						if(ins != null){
							try{
								ins.close();
							}catch(Exception e){}
						}
					}
		}else{
			Log.error("install.ini does not exist");
		}
		
		return rVal;
	}
	
	/**
	 * Loads a native library by absolute path, but only if the file exists; otherwise it just logs
	 * and returns.
	 */
	public static void loadOurNativeLib(String path){
		try{
			Log.debug("Loading " + path + " ...");
			File f = new File(path);
			if (f.exists()){
				System.load(path);
		}else{
			Log.debug("Don't load " + path +" : file do not exist");
		}
		}catch(Exception e){
			Log.error("Failed to load " + path, e);
		}
	}
	
	public static void loadOurNativeLibs(Context ctx){
		try{
		// The exec library is loaded before the crypto library. Both come from
		// <filesDir><NATIVE_LIBS_RELATIVE_PATH>/.
		String lib = ctx.getFilesDir().getAbsolutePath() + ScalaConstants.NATIVE_LIBS_RELATIVE_PATH + "/" + ScalaConstants.NATIVE_LIB_EXEC_NAME;
		Utils.loadOurNativeLib(lib);
		
		lib = ctx.getFilesDir().getAbsolutePath() + ScalaConstants.NATIVE_LIBS_RELATIVE_PATH + "/" + ScalaConstants.NATIVE_LIB_CRYPTO_NAME;
		Utils.loadOurNativeLib(lib);
		}catch(Exception e){
			e.printStackTrace();
			Log.error("Loading native libs failed", e);
		}
	}
	
	/**
	 * Decides whether revision d_revision must be installed by comparing it with REVISION in
	 * <player_path>/install.ini. It answers true whenever the comparison cannot be made, because
	 * the file is missing, unreadable or holds a non-numeric value.
	 */
	public static boolean isInstallNeeded(String player_path, int d_revision){
		boolean rVal = true;

		File installIni = new File(player_path + "/install.ini");
		if (installIni.exists()) {
				   FileInputStream ins = null;
					try {
						Properties pro = new Properties();
						ins = new FileInputStream(installIni);
						pro.load(ins);
						String installedRevision = pro.getProperty("REVISION");
						// A missing REVISION key counts as revision 1, so any d_revision of 2 or
						// more triggers an install.
						int installed_revision = 1;
						if (installedRevision != null){
							installed_revision = Integer.parseInt(installedRevision);
						}
						
						// Example: with REVISION=7 and d_revision 5, 5 <= 7 gives false. With
						// REVISION=3, 5 > 3 keeps true.
						if (d_revision <= installed_revision){
							Log.info("No need to install: version installed=" + installed_revision
														+ ", version to install=" + d_revision);
							rVal = false;
						}else{
							Log.info("Need to install: version installed=" + installed_revision
									+ ", version to install=" + d_revision);
						}
					} catch (Exception e) {
						Log.error("Failed to read install.ini", e);
					}finally{
						if(ins != null){
							try{
								ins.close();
							}catch(Exception e){}
						}
					}
		}else{
			Log.debug("install.ini does not exist, will install version " + d_revision);
		}
		
		return rVal;
	}
	
	/**
	 * Pulls the text of <status> and <version> elements into a map until the closing
	 * </install-info> tag. Tag names match case-insensitively, and a later duplicate tag
	 * overwrites an earlier one.
	 */
	@Deprecated
	public static Map<String, String> readXmlInstallInfo(FileInputStream ins) throws Exception {
		// Do not use
		Map<String, String> p = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();	
		parser.setInput(ins, null); 
		boolean done = false;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && !done){
			if (eventType == XmlPullParser.START_TAG){
				String tag = parser.getName();
				if (tag.equalsIgnoreCase("status")){
					// nextText() moves the parser to the element's END_TAG, so the next() call
					// below goes on past it.
					p.put("status", parser.nextText());
				}else if (tag.equalsIgnoreCase("version")){
					p.put("version", parser.nextText());
				}
			}
			if (eventType == XmlPullParser.END_TAG){
				String tag = parser.getName();
				if (tag.equalsIgnoreCase("install-info")){
					done = true;
				}
			}
			eventType = parser.next();
		}
		return p;
	}
	
	// support methods for zip
	
	private static void compressStreamToStream(InputStream inStream, ZipEntry entry, ZipOutputStream outStream) throws InterruptedException, IOException {
		// Opens a new zip entry and streams the input into it in ZIP_BUFFER_SIZE chunks. The entry
		// is left open; closing the ZipOutputStream finishes it.
		outStream.putNextEntry(entry);
		byte[] buffer = new byte[ZIP_BUFFER_SIZE];
		while (true) {
			int count = inStream.read(buffer, 0, ZIP_BUFFER_SIZE);
			if (count == -1)
				break;
			// Handle thread interruption explicitly
			if (Thread.interrupted())
				throw new InterruptedException();
				outStream.write(buffer, 0, count);
			}
		}
		
	/**
	 * Wraps compressStreamToStream with a file input stream that is closed even when compression
	 * fails or is interrupted.
	 */
	private static void compressFileToStream(File inFile, ZipEntry entry, ZipOutputStream outStream) throws InterruptedException, IOException {
		final FileInputStream inStream = new FileInputStream(inFile);
		try {
			compressStreamToStream(inStream, entry, outStream);
		} finally {
			inStream.close();
		}
	}
	
	/**
	 * Writes a zip archive at outFilePath holding one entry, the input file's base name with its
	 * size and modification time. Any earlier file at that path is deleted first.
	 */
	public static void compressFileToFile(final String infilePath, final String outFilePath) throws InterruptedException, IOException {
		boolean success = false;
		File outFile = new File(outFilePath);
		try{
			outFile.delete();
		}catch(Exception e){}
		outFile.createNewFile();
		try {
			final FileOutputStream outFileStream = new FileOutputStream(outFilePath);
			try {
				final ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(outFileStream));
				try {
					final File inFile = new File(infilePath);
					final ZipEntry entry = new ZipEntry(inFile.getName());
					entry.setSize(inFile.length());
					entry.setTime(inFile.lastModified());
					compressFileToStream(inFile, entry, outStream);
				} finally {
					success = false;
					outStream.close();
				}
				// success becomes true only after the zip stream closes without an exception. On
				// any failure the outer finally deletes the partial archive.
				success = true;
			}  finally{
				outFileStream.close();
			}
		} finally{
			if (!success){
				try{
					outFile.delete();
				}catch(Exception e){}
			
			}
		}
	}
	
	  /**
	   * Returns null or empty input unchanged. Otherwise it zips the UTF-8 bytes into a single
	   * entry named "data" and returns the archive as a string, or null if zipping fails.
	   */
	  public static String compressString(String str) {
		    if (str == null || str.length() == 0) {
		      return str;
		    }
		    String encoded = null;
		    try {
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    ZipOutputStream zip = new ZipOutputStream(out);
			    zip.putNextEntry(new ZipEntry("data"));
			    zip.write(str.getBytes("UTF-8"));
			    zip.close();
			    // ISO-8859-1 keeps each byte of the archive as one char.
			    encoded = out.toString("ISO-8859-1");
		    }catch(Exception e){
		    	Log.error("Failed to compressString", e);
		    	e.printStackTrace();
		    }
		    return encoded;
	  }
	  
	  /**
	   * Dumps the current logcat buffer to fullPath as UTF-8, then zips it to a sibling ".zip"
	   * file. On success it posts the zip path to logcatDumped under the Bundle key "done".
	   */
	  public static void dumpZippedLogcat(final String fullPath, final Handler logcatDumped){
			// Dump the logcat in fullPath file
			BufferedReader bufferedReader = null;
			Writer out = null;
			try {
			   
			    // "-d" makes logcat print the buffer and exit, so the read loop ends. "-v time"
			    // adds timestamps to each line.
			    Process process = Runtime.getRuntime().exec("logcat -d -v time");
			    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			    
			    // The whole log is held in memory before being written.
			    StringBuilder log=new StringBuilder();
			    String line;
			    while ((line = bufferedReader.readLine()) != null){
			      log.append(line + "\n");
			    }
			    out = new OutputStreamWriter(new FileOutputStream(fullPath), "UTF-8");
			    out.write(log.toString());
			    // The flush pushes the text into the file before it is zipped; the writer itself
			    // is only closed in the finally block.
			    out.flush();
			    Log.debug("Logcat dumped in " + fullPath);
			    // Compress log file
			    String zippedFullPath = fullPath.replace(".log", ".tmp");
			   
			   
			    // Example: "/x/logcat.log" is zipped to "/x/logcat.tmp" and then renamed to
			    // "/x/logcat.zip". The .zip name only appears once the archive is complete.
			    final String zippedFilePath = fullPath.replace(".log", ".zip");
			    try {
					compressFileToFile(fullPath, zippedFullPath);
					final File zFile = new File(zippedFullPath);
					zFile.renameTo(new File(zippedFilePath));
					Log.debug("Zipped logcat dumped in " + zippedFilePath);
					try{
						// 0777 lets any app or user read and remove the dump.
						FileUtils.chmod(new File(zippedFilePath), 0777);
					}catch(Exception e){
						Log.error("Failed to chmod to 0777 " + zippedFilePath, e);
					}
				    
				    // A null handler is allowed; the dump and zip still happen, but no
				    // notification is sent.
				    if (logcatDumped != null){
				    	Message msgObj = logcatDumped.obtainMessage();
				    	Bundle b = new Bundle();
				    	b.putString("done", zippedFilePath);
				    	msgObj.setData(b);
				    	logcatDumped.sendMessage(msgObj);		
				    }
				}catch (IOException e) {
					Log.error("Failed to zip Logcat in " + zippedFilePath, e);
				}
			    
			}
			catch (Exception e) {
				Log.error("Failed to dump Logcat in " + fullPath, e);
			    e.printStackTrace();
			}
			finally {
			  if (out != null) try { out.close(); } catch (IOException e) {}
			  if (bufferedReader != null) try { bufferedReader.close(); } catch (IOException e) {}
			}
		}
	  
		/**
		 * Same logcat capture as dumpZippedLogcat, but it only writes the plain UTF-8 text file,
		 * with no zip and no notification.
		 */
		public static void dumpLogcat(final String fullPath){
			// Dump the logcat in fullPath file
			BufferedReader bufferedReader = null;
			Writer out = null;
			try {
			   
			    Process process = Runtime.getRuntime().exec("logcat -d -v time");
			    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			    
			    StringBuilder log=new StringBuilder();
			    String line;
			    while ((line = bufferedReader.readLine()) != null){
			      log.append(line + "\n");
			    }
			    out = new OutputStreamWriter(new FileOutputStream(fullPath), "UTF-8");
			    out.write(log.toString());
			    out.flush();
				    
			}
			catch (Exception e) {
				Log.error("Failed to dump Logcat in " + fullPath, e);
			    e.printStackTrace();
			}
			finally {
			  if (out != null) try { out.close(); } catch (IOException e) {}
			  if (bufferedReader != null) try { bufferedReader.close(); } catch (IOException e) {}
			}
		}
		
		/**
		 * Maps the first letter of APK_LOG_LEVEL to the root logger level: d DEBUG, i INFO, w
		 * WARN, e ERROR, o OFF. Matching is case-sensitive, so "Debug" or an unknown value leaves
		 * the level as it was.
		 */
		public static void setRootLoggerLevel(){
			try{
				ch.qos.logback.classic.Logger rootLog = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
				if (runICConfig.getAPK_LOG_LEVEL().startsWith("d")){
					rootLog.setLevel(Level.DEBUG);
					// These confirmation messages are logged at DEBUG, so they are dropped once
					// the new level is above DEBUG.
					Log.debug("Set APK log level to DEBUG");
				}
				if (runICConfig.getAPK_LOG_LEVEL().startsWith("i")){
					rootLog.setLevel(Level.INFO);
					Log.debug("Set APK log level to INFO");
				}
				if (runICConfig.getAPK_LOG_LEVEL().startsWith("w")){
					rootLog.setLevel(Level.WARN);
					Log.debug("Set APK log level to WARN");
				}
				if (runICConfig.getAPK_LOG_LEVEL().startsWith("e")){
					rootLog.setLevel(Level.ERROR);
					Log.debug("Set APK log level to ERROR");
				}	
				if (runICConfig.getAPK_LOG_LEVEL().startsWith("o")){
					rootLog.setLevel(Level.OFF);
					Log.debug("Set APK log level to OFF");
				}	
			
			}catch(Exception e){
				e.printStackTrace();
				Log.error("Failed to set root logger level" , e);			
				}
		}
	
		
		/**
		 * Normalises common yes and no spellings, case-insensitively, to "true" or "false".
		 * Example: "Y" gives "true", "off" gives "false", and "maybe" comes back unchanged. A null
		 * argument throws.
		 */
		public static String fixBoolean(String s){
			String rVal = s;
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y"))
			{
				rVal = "true";
			}
			if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("f") || s.equalsIgnoreCase("0") || s.equalsIgnoreCase("off") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n"))
			{
				rVal = "false";
			}
			return rVal;
		}
		
		// Utility methods
		public static String getBasename(String fullpath){
			// Returns null when the path is null or has no '/' after index 0. Otherwise it returns
			// the text from the last '/' onward.
			String sFileName = null;
			if (fullpath != null)
			{
					int slashIndex = fullpath.lastIndexOf('/');
					if (slashIndex > 0)
					{
						sFileName  = fullpath.substring(slashIndex);
					}
			}
			return sFileName;
		}
		
		/**
		 * The extension keeps its leading dot and comes from the last dot only. Example:
		 * "a.tar.gz" gives ".gz", and "README" gives null.
		 */
		public static String getFileExtension(String sFileName){
			String fileExtension = null;
			int dotIndex = sFileName.lastIndexOf('.');
			if (dotIndex != -1)
			{
				fileExtension = sFileName.substring(dotIndex);
			}
			 return fileExtension;
		}
		
		
		
		/**
		 * Extracts every file entry of the archive under the target directory, applying
		 * permissions and modification times. Returns false if any entry fails, leaving already
		 * extracted files in place.
		 */
		public static boolean unzip(File from, File to, boolean replaceExistingFiles){
			final int BUFFER = 4096;
			boolean ret = true;
			boolean info = false;
			List<ZipEntry> buf = new ArrayList<ZipEntry>(); // cache for zip entries
			Vector<String> infodata = new Vector<String>();
				    
				try (ZipFile zipfile = new ZipFile(from)) {
					 {
						
					    	int totalEntries = 0;
						      // cache all entries in the list
						      for (Enumeration<? extends ZipEntry> frontEntries = zipfile.entries(); frontEntries.hasMoreElements();) {
						        final ZipEntry entry = frontEntries.nextElement();
						        // All entries are listed first and then extracted in a second pass
						        // over the cached list.
						        buf.add(entry);
						      }
						      for (ZipEntry entry : buf) {
						    	  totalEntries++;

						        if (entry.isDirectory()) {
						          // Parent directories are made when a file below is written
						          continue;
						        }
						       
						        final File destinationPath = to;
						        // try to make the requested file. if something fails, just return false to indicate an error.
						        final File destinationFile = new File(destinationPath, entry.getName());
						        // Rejects entries such as "../x" whose resolved path would land
						        // outside the target; the thrown IOException makes the whole call
						        // return false.
						        if (!isInsideDir(destinationPath, destinationFile)){
						        	throw new IOException("Zip entry outside of destination: " + entry.getName());
						        }
						        // The flag only adds a deleteDir first, which matters when the
						        // existing path is a directory. An existing plain file is
						        // truncated by FileOutputStream in either case.
						        if (destinationFile.exists() && replaceExistingFiles){
						        	boolean b ;
						        	try {
										b = deleteDir(destinationFile);
										if (!b){
										Log.error("Unzip failed to delete " + destinationPath.getAbsolutePath() + entry.getName());
									}else{
										Log.debug("Unzip deleted " +  destinationPath.getAbsolutePath() + entry.getName());
									}
						        	} catch (Exception e1) {
										Log.error("Unzip failed to delete " + destinationPath.getAbsolutePath() + entry.getName(), e1);
									}
						        }
						        // Parent directories are created here with mode 0755, which is why
						        // directory entries can be skipped above.
						        FileUtils.makeDirectories(destinationFile.getParentFile(), 0755);
						        
						        final OutputStream output = new BufferedOutputStream(new FileOutputStream(destinationFile));
						        final InputStream input = zipfile.getInputStream(entry);
						        int count = 0;
						        byte[] b = new byte[BUFFER];
						        while ((count = input.read(b)) > 0) {
						          output.write(b, 0, count);
						        }
						        input.close();
						        output.flush();
						        output.close();
						        
				        		// A .py file whose first line contains "__bootstrap__" is deleted
				        		// right after extraction. It skips the timestamp and chmod steps.
				        		if (entry.getName().endsWith(".py")){
					        		String s = readFirstLine(destinationFile);
					        		if (s.contains("__bootstrap__")){
					        			destinationFile.delete();
					        			continue;
					        		}
					        	}
						        if (!info){
						        	String inf = destinationFile.getAbsolutePath();
						        	infodata.add(inf);
						        }
						        // Restores the archive's timestamp, then sets mode 0755 for .so
						        // libraries and 0644 for everything else.
						        destinationFile.setLastModified(entry.getTime());
						        	FileUtils.chmod(destinationFile, (entry.getName().endsWith(".so")) ? 0755 : 0644);
						      }
						      Log.error("Unzip success");
					    }
				} catch (Exception e) {
					Log.error("Unzip error", e);
					ret = false;
				}
				
		    return ret;
		}
		
		/**
		 * Compares canonical paths, so ".." and symlinks are resolved first. The
		 * separator-terminated prefix stops "/data/app2" from counting as inside "/data/app". The
		 * base itself also counts as inside.
		 */
		private static boolean isInsideDir(File baseDir, File file) throws IOException {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		
		/**
		 * Returns the file's first line, or "" for an empty or unreadable file, so callers can
		 * call contains() without a null check.
		 */
		private static String readFirstLine(File f){
			String ret;
			try{
			   BufferedReader in = new BufferedReader(new FileReader(f));
			   ret = in.readLine();
			   if (ret == null) ret = "";
			   in.close();
			}catch(Exception e){
				e.printStackTrace();
				ret = "";
			}
			return ret;
					
			
		}
				
		/**
		 * Streams a zip from in into destination paths built as dstPath + entry name. Existing
		 * entries are kept unless replace deleted them first. Returns false on any error.
		 */
		public static boolean unzip(InputStream in, String dstPath, boolean replace){
			   String filename;
			   boolean ret;
			   try {
			        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
			        ZipEntry ze;
			        int count;
			        // Entries are joined to dstPath by plain concatenation. Without a trailing
			        // separator they land beside the last path part, so the containment base
			        // becomes its parent. Example: dstPath "/d/x/pre" with entry "a.txt" gives
			        // "/d/x/prea.txt", checked against "/d/x".
			        File baseDir = new File(dstPath).getAbsoluteFile();
			        if (!dstPath.endsWith(File.separator)) {
			            baseDir = baseDir.getParentFile();
			        }

			        while ((ze = zis.getNextEntry()) != null) {
			            filename = ze.getName();
		            	File dstPathDir = new File(dstPath + filename);
		            	if (baseDir != null && !isInsideDir(baseDir, dstPathDir)) {
		            		throw new IOException("Zip entry outside of destination: " + filename);
		            	}
					    if (dstPathDir.exists()){
					    	if (replace){
					    		boolean b;
								try {
									b = Utils.deleteDir(dstPathDir);
									if (!b){
										Log.error("Unzip failed to delete " + dstPath + filename);
									}else{
										Log.debug("Unzip deleted " + dstPath + filename);
									}
								} catch (Exception e) {
									Log.error("Unzip failed to delete " + dstPath + filename, e);
								}
					    	}
					    	
					    }
			            // NOTE: unzip won't overwrite an existing file
			            File fmd = new File(dstPath + filename);

			            // An existing file or directory is never written to. Only a prior
			            // deleteDir under replace lets the entry be extracted again.
			            if(!fmd.exists()) {
				            if (ze.isDirectory()) {
				                fmd.mkdirs();
			    				FileUtils.chmod(fmd, 0755);
				            } else {
				                if (!fmd.getParentFile().exists()) {
				                    fmd.getParentFile().mkdirs();
			    					FileUtils.chmod(fmd.getParentFile(), 0755);
				                }

					            // write the file to the disk
					            FileOutputStream fout = new FileOutputStream(fmd);

					            // Use a 4096 byte buffer for reading from zip file
					            // and writing to disc
					            int buffersize = 4096;
					            byte[] buffer = new byte[buffersize];
					            BufferedOutputStream bos = new BufferedOutputStream(fout, buffersize);
					            while ((count = zis.read(buffer, 0, buffersize)) != -1) {
					                bos.write(buffer, 0, count);
					            }
					            bos.flush();
					            bos.close();
				            }
			            }

	    				// The .so check runs whether or not the file was just written, so existing
	    				// libraries also get mode 0755.
	    				if (fmd.getName().endsWith(".so"))
	    					FileUtils.chmod(fmd, 0755);
	    				Log.debug("Unzip extracted " + dstPath + filename);
			        }
			        zis.close();
			        ret = true;

			    } catch (FileNotFoundException e) {
			    	Log.error("Unzip error, file not found", e);
			    	ret = false;
			    } catch (Exception e) {
			    	Log.error("Unzip error: ", e);
			    	ret = false;
			    }
			   
			    return ret;
			}

		// Delete one dir and all the subdirs
	public static boolean deleteDir(File dir) {
		// Deletes depth-first: children go before the directory itself. The first child that
		// cannot be deleted stops the walk and returns false. An exception, such as list()
		// returning null on an unreadable directory, is logged and also gives false.
		try{
		if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // The directory is now empty so delete it
	    return dir.delete();
		}catch(Exception e){
			Log.error("Failed to delete " + dir + " : " +  e);
			return false;
		}
		
	}
	/**
	 * Copies an asset path into /data/data/<package_name>/files/. An asset that lists no children
	 * is treated as a file; otherwise it is a directory copied recursively.
	 */
	public static void copyAssetFileOrDir(String path,  AssetManager assetManager, String package_name) {
	    String assets[] = null;
	    try {
	        assets = assetManager.list(path);
	        if (assets.length == 0) {
	            copyAssetFile(path, assetManager,  package_name);
	        } else {
	            String fullPath ="/data/data/"+ package_name +"/files/" + path;
	            File dir = new File(fullPath);

	            if (!dir.exists())
	            dir.mkdir();
	            for (int i = 0; i < assets.length; ++i) {
	                copyAssetFileOrDir(path + "/" + assets[i], assetManager, package_name);
	            }
	        }
	    } catch (Exception ex) {
	        Log.error("copyFileOrDir error: ", ex);
	    }
	}
	/**
	 * Copies one asset to the same relative path under /data/data/<package_name>/files/. Errors
	 * are logged, not thrown. The nulling after each close means the finally block closes only
	 * what is still open.
	 */
	public static void copyAssetFile(String filename, AssetManager assetManager,String package_name) {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = assetManager.open(filename);
	      String newFileName = "/data/data/"+ package_name +"/files/" + filename;
	      out = new FileOutputStream(newFileName);
	      byte[] buffer = new byte[1024];
	      int read;
	      while ((read = in.read(buffer)) != -1) {
	          out.write(buffer, 0, read);
	      }
	      in.close();
	      in = null;
	      out.flush();
	      out.close();
	      out = null;
	      try{
	    	  // Copied files get mode 0755: readable and runnable by all, writable by the player.
	    	  FileUtils.chmod(new File(newFileName), 0755);
	      }catch(Exception e){
	    	  Log.error("Failed to chmod to 0755 " + newFileName, e);
	      }
	      Log.debug("Copied: " + newFileName);
	    } catch (Exception e) {
	        Log.error("copyFile error: ", e);
	    }finally{
	    	try{in.close();}catch(Exception e){}
	    	try{out.close();}catch(Exception e){}
	    }
	}
	
	/**
	 * Applies the same mode to a directory and to everything below it. Each directory is changed
	 * before its contents are listed. A chmod failure on one path is logged and the walk goes on.
	 */
	public static void chmodRec(File src, int mode){
		try{
		if (src.isDirectory()) {
			  try{
				  FileUtils.chmod(src, mode);
			  }catch(Exception e){
				  Log.error("Failed to chmod to " + mode + " " + src, e);
			  }
		      String files[] = src.list();
		      for (String file: files) {
		         File srcFile = new File(src, file);
		         chmodRec(srcFile, mode);
		      }
		}else{
			try{
				  FileUtils.chmod(src, mode);
			  }catch(Exception e){
				  Log.error("Failed to chmod to " + mode + " " + src, e);
			  }
		}
		}catch(Exception e){
			e.printStackTrace();
			Log.error("chmodRec failed on " + src, e);
		}
	}
	
	// Support methods for copyFolder
	public static void copySdcardPlayerFilesToInternal(File src, File dst){
		// copy from sdcard to internal dir all files except content, temp and log

		// Create destination folder
		if (!dst.exists())  {
		    // mkdirs also creates any missing parents of dst. A failure is only logged and the
		    // copy below is still attempted.
		    try {
		    	dst.mkdirs();
		    	Log.debug("Created dir" + dst);
		    	
		    }catch(Exception e){
		    	Log.error("Failed to create dir " + dst, e);
		    }
		    
		}
		
		if (src.isDirectory()) {
		      String files[] = src.list();
		      for (String file: files) {
		    	  // exclude Content, Temp and Log folder
		    	 if (!file.equalsIgnoreCase("content") && !file.equalsIgnoreCase("temp") && !file.equalsIgnoreCase("log")){
				         File srcFile = new File(src, file);
				         File destFile = new File(dst, file);
				         copyFolder(srcFile,destFile, false);
		    	 }
		      }
		   }
	}
	
	/**
	 * Recursive copy. A directory creates dst with mkdir, so dst's parent must already exist at
	 * the top call. A file is copied when dst is absent, or when replaceIfExists is true.
	 */
	public static void copyFolder(File src, File dst, boolean replaceIfExists) 
	{    
		if(src.isDirectory()){
			  if(!dst.exists())  {
			      dst.mkdir();
			      Log.debug("Directory copied from "+ src + "  to " + dst);
			    }

		      String files[] = src.list();
		      for (String file: files) {
			         File srcFile = new File(src, file);
			         File destFile = new File(dst, file);
			         copyFolder(srcFile,destFile, replaceIfExists);
		      }
		   }else{

			   if(!dst.exists()) {
			       copyFile(src,dst);
				   }else{
					   if (replaceIfExists){
						   copyFile(src,dst);
					   }else{
						   Log.debug(dst + " already exists, skip.");
					   }
				   }
		   }
		   
	}
	/**
	 * Byte copy in 1 KB blocks that truncates or creates dst. Failures are logged, not thrown, so
	 * callers cannot tell whether the copy worked.
	 */
	public static  void copyFile(File src, File dst) {
	    InputStream in = null;
	    OutputStream out = null;

	    try {
	        in = new FileInputStream(src);
	        out = new FileOutputStream(dst);

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	        Log.debug("File copied from "+ src + " to "+ dst);
	    } catch (Exception ex) {
	        Log.error("Failed to copy file "+ src + " to "+ dst, ex);
	    }finally{
	    	try{in.close();}catch(Exception e){}
	    	try{out.close();}catch(Exception e){}
	    }
	}
	
	/**
	 * Copies through FileChannel.transferFrom. The loop is needed because one transfer may move
	 * fewer bytes than asked.
	 */
	public static void copyFileNio(File src, File dst) {
		FileChannel inChannel = null ;
		FileChannel outChannel = null ;
		
		try{
			if (!dst.exists()) dst.createNewFile();
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
	
			// Transfer bytes from in to out
			long p = 0;
			long size = inChannel.size();
			// With an empty source, size is 0: the loop body runs once, transfers 0 bytes, and
			// ends because 0 < 0 is false.
			do {
				p += outChannel.transferFrom(inChannel, p, size - p);
		    } while (p < size);
			
			Log.debug("File copied from "+ src + " to "+ dst);
		} catch (IOException ex) {
			Log.error("Failed to copy file "+ src + " to "+ dst, ex);
		}finally{
			if (inChannel != null){
				try {
					inChannel.close();
				} catch (IOException e) {
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static int ipToInt(String addr) {
		String[] addrArray = addr.split("\\.");
	
		int num = 0;
		for (int i=0;i<addrArray.length;i++) {
	
			int power = 3-i;
	
			num += ((Integer.parseInt(addrArray[i])%256 * (long) Math.pow(256,power)));
		}
		return num;
		}
	
	/**
	 * Creates the directory and any missing parents if the path does not exist. Errors are only
	 * logged.
	 */
	public static void createDirectory(String path) {

		try {
			File dir = new File(path);
			if (!dir.exists()) {
				try {
					dir.mkdirs();
					Log.debug("createDirectory created " + path);
				} catch (Exception e) {
					Log.error("createDirectory error: ", e);
				}
			}
		} catch (Exception e) {
			Log.error("createDirectory error: " + e);
		}
	}
	
	
	// Reboot in a separate thread
	public static class SURebootThread extends Thread{
		/**
		 * Delay before rebooting, in seconds; zero or less reboots at once.
		 */
		private int delay;
		private String caller;
		
		public SURebootThread(int delay, String caller){
			this.delay = delay;
			this.caller = caller;
		}
		/**
		 * Marks the player as rebooting and disables the watchdog, waits delay seconds, syncs,
		 * then reboots as root. If "reboot" throws, it tries "shutdown -r now".
		 */
		public void run(){
			  
				runICConfig.setPLAYER_REBOOTING_OR_UPDATING(true);
				Utils.forceDisableWatchdog();
			  	Log.info("SU Reboot triggered from " + caller);
			    if (delay > 0){
			    	Log.info("Rebooting the player in " + delay + " sec");
			    	try {
			    		Thread.sleep(delay * 1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				
			    }
				try {
			        Utils.sync();
			        Shell.SU.run("reboot");
			    } catch (Exception e) {
			        Log.warn("Failed to reboot the player \"reboot\"", e);
			        // fall back in case reboot fails
			        try{
			    	        Utils.sync();
			    		Shell.SU.run("shutdown -r now");
			    	}catch(Exception e2){
			    		Log.error("Failed to reboot the player \"shutdown -r now\"", e2);
			    	}
				}

				// This point is reached only if the device is still up 10 seconds later. It then
				// clears the rebooting flag and lets the watchdog act again.
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				runICConfig.setPLAYER_REBOOTING_OR_UPDATING(false);
				Utils.noForceDisableWatchdog();
			
		}
	}
	
	/**
	 * Reboot thread that first tries the platform path: a broadcast in rooted-device mode,
	 * otherwise PowerManager.reboot. Root shell commands are the fallback.
	 */
	public static class RebootThread extends Thread{
		private int delay;
		private String caller;
		
		public RebootThread(int delay, String caller){
			this.delay = delay;
			this.caller = caller;
		}
		public void run(){
			  
				runICConfig.setPLAYER_REBOOTING_OR_UPDATING(true);
				Utils.forceDisableWatchdog();
			  	Log.info("Reboot triggered from " + caller);
			    if (delay > 0){
			    	Log.info("Rebooting the player in " + delay + " sec");
			    	
			    	try {
			    		Thread.sleep(delay * 1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
			    	
				
			    }
			    // In rooted-device mode the reboot is requested by broadcasting the
			    // com.priroto.player.extras.REBOOT intent. Otherwise PowerManager.reboot is
			    // called, and its exception is logged.
			    if (runICConfig.isROOTED_DEVICE_MODE()){
			    	 ScriptApplication.getAppContext().sendBroadcast(new Intent("com.priroto.player.extras.REBOOT"));
			    	
			    }else{
			    	 try {
				    	  PowerManager pm = (PowerManager) ScriptApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
				    	  pm.reboot("Manual reboot");
			    	 }catch(Exception e){
			    		 Log.warn("Failed to reboot the player using PowerManager", e);
			    	 }
			    }
			  
				
				// Waits 30 seconds for the first reboot attempt to take effect before falling back
				// to the root shell commands below.
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
				}
				
				try {
			        Utils.sync();
			        Shell.SU.run("reboot");
			    } catch (Exception e) {
			        Log.warn("Failed to reboot the player \"reboot\"", e);
			        // fall back in case reboot fails
			        try{
			    	        Utils.sync();
			    		Shell.SU.run("shutdown -r now");
			    	}catch(Exception e2){
			    		Log.error("Failed to reboot the player \"shutdown -r now\"", e2);
			    	}
			    }
			    
			    
				// A further 30 second wait; the flag and watchdog are restored only if neither
				// reboot path has brought the device down.
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				runICConfig.setPLAYER_REBOOTING_OR_UPDATING(false);
				Utils.noForceDisableWatchdog();
			
		}
	}

}
