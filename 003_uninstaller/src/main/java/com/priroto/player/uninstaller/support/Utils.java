/*
 * Static helpers for the uninstaller: shell sync, toggling a watchdog over HTTP, writing and
 * reloading the logback configuration at runtime, parsing loose boolean strings, setting file
 * modes, extracting zip streams with a destination check, recursive deletion, a reboot thread and
 * a version check against install.ini. Most helpers stand alone; setLogger feeds
 * reloadLoggingConfiguration, unzip relies on isInsideDestination, deleteDir and chmod, and
 * RebootThread wraps its reboot attempts between the two watchdog calls. The shared InstallConfig
 * singleton supplies the log directory and the manufacturer that picks the reboot path.
 */
package com.priroto.player.uninstaller.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.priroto.player.uninstaller.config.InstallConfig;
import com.priroto.player.uninstaller.config.ScalaConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	
	private static final Logger Log = LoggerFactory.getLogger(Utils.class);
	
	/**
	 * Fetched once when the class loads; setLogger reads its data path and RebootThread reads its
	 * manufacturer.
	 */
	static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
	
	public static void sync(){
		// Tries the plain shell and then the root shell, ignoring either failure, so the flush
		// happens with whichever shell is available.
		try {Shell.SH.run("sync");} catch (Exception e) {}
		try {Shell.SU.run("sync");} catch (Exception e) {}
		// Gives the flush time to settle; an interrupt ends the wait early and the interrupt flag
		// is restored for the caller.
		try {Thread.sleep(500);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void forceDisableWatchdog(){
		HttpWs fdWatchdog = new HttpWs("GET",null,ScalaConstants.WATCHDOG_FORCE_DISABLE_URL,null,"text/plain");
		// On newer APIs the request runs on the parallel thread pool rather than the default
		// serial queue, so it is not delayed behind other queued tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			fdWatchdog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		else
			fdWatchdog.execute();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void noForceDisableWatchdog(){
		HttpWs noFdWatchdog = new HttpWs("GET",null,ScalaConstants.WATCHDOG_NO_FORCE_DISABLE_URL,null,"text/plain");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			noFdWatchdog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		else
			noFdWatchdog.execute();
	}
	
	/**
	 * Writes a logback XML file to logbackTemp with a logcat appender and a daily rolling file
	 * appender, then loads it; for logFileName "uninstaller" the live file is <data
	 * path>/Log/uninstaller.log and each day rolls to uninstaller_<yyyy_MM_dd>.log, keeping seven
	 * archives.
	 */
	public static void setLogger(File logbackTemp, String logFileName, String logLevel){

		StringBuilder sb = new StringBuilder();
		sb.append("<configuration debug=\"true\">");
		sb.append("<appender name=\"LOGCAT\" class=\"ch.qos.logback.classic.android.LogcatAppender\">");
		sb.append("<tagEncoder><pattern>%logger{0}</pattern></tagEncoder>");
		sb.append("<encoder><pattern>%logger{5} [%method] > %msg%n</pattern></encoder>");
		sb.append("</appender>");

		sb.append("<appender name=\"FILE\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\" >");
		sb.append("<File>");
		sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log");
		sb.append("/");
		sb.append(logFileName);
		sb.append(".log</File>");

		sb.append("<rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\" >");

		sb.append("<fileNamePattern>");
		sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/Log");
		sb.append("/");
		sb.append(logFileName);
		sb.append("_%d{yyyy_MM_dd}.log");
		sb.append("</fileNamePattern>");
		sb.append("<MaxHistory>7</MaxHistory>");
		sb.append("</rollingPolicy>");

		sb.append("<encoder><pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %logger{5} - %-5level - [%method] > %msg%n</pattern><immediateFlush>true</immediateFlush></encoder>");
		sb.append("</appender>");

		// logLevel is inserted verbatim as the root level attribute, so it must be a level name
		// logback accepts.
		sb.append("<root level=\"" + logLevel + "\" >");
		sb.append("<appender-ref ref=\"LOGCAT\" />");
		sb.append("<appender-ref ref=\"FILE\" />");
		sb.append("</root>");
		sb.append("</configuration>");

		try (FileWriter out = new FileWriter(logbackTemp)) {
			out.write(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Fail to create logback-uninstaller configuration", e);
		}
		// Runs even if the write failed; reloadLoggingConfiguration then returns early when the
		// file is absent.
		reloadLoggingConfiguration(logbackTemp);
	}

	
	public static void reloadLoggingConfiguration( File logConfiguration) {

		Log.info("Reloading logback configuration from " + logConfiguration.getName());
		try {   
			if (!logConfiguration.exists()) {
				Log.info(logConfiguration + " does not exists");
				return;
			}
        
	        // The cast only succeeds when logback backs slf4j; otherwise the ClassCastException
	        // lands in the outer catch.
	        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	    	try {
		        JoranConfigurator configurator = new JoranConfigurator();
		        configurator.setContext(context);
		
		        // Reset drops the current appenders and loggers so the new file replaces the
		        // configuration instead of adding to it.
		        context.reset();
		        configurator.doConfigure(logConfiguration);
	    	}
			catch (JoranException e) {
		        Log.error("Fail reloading logback configuration", e);
		    }
		} 
		catch(Exception je) 
		{
			je.printStackTrace();
			Log.error("Fail to reload logback configuration", je);
		}
	}
	

	public static boolean isEmpty(String var){
		return var.length() == 0;
	}
	
	/**
	 * Values not in either list leave the default, so "maybe" returns true; a null argument raises
	 * NullPointerException, which is logged and rethrown.
	 */
	public static boolean fixBoolean(String var) throws Exception{
		boolean fixedVar = true; 
		try{
			if(var.equalsIgnoreCase("true") ||
					var.equalsIgnoreCase("t") ||
					var.equalsIgnoreCase("1") ||
					var.equalsIgnoreCase("on") ||
					var.equalsIgnoreCase("yes") ||
					var.equalsIgnoreCase("y")){fixedVar = true;}
			if(var.equalsIgnoreCase("false") ||
					var.equalsIgnoreCase("f") ||
					var.equalsIgnoreCase("0") ||
					var.equalsIgnoreCase("off") ||
					var.equalsIgnoreCase("no") ||
					var.equalsIgnoreCase("n")){fixedVar = false;}
		}
		catch(Exception we){
			we.printStackTrace();
			Log.warn("Wrong string value = " + var,we);
			throw we;
		}
		return fixedVar;
	}
	
	/**
	 * Calls the hidden android.os.FileUtils.setPermissions by reflection with -1 for both owner
	 * arguments and returns its integer result; reflection failures propagate to the caller.
	 */
	public static int chmod(File path, int mode) throws Exception
	{
		Class<?> fileUtils = Class.forName("android.os.FileUtils");
		Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class); 
		return (Integer)setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
	}
	
	/**
	 * Returns true only when every entry was handled; any exception, including a path outside the
	 * destination, stops extraction and returns false, leaving earlier entries on disk.
	 */
	public static boolean unzip(InputStream source, String destinationPath, boolean overwrite) {
		FileNotFoundException fnfException = null;
		try {
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(source));
			ZipEntry zipEntry = null;
			int numBytesRead = 0;
			try {
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					String entryName = zipEntry.getName();
					// destinationPath is joined to the entry name by plain concatenation, so it
					// normally ends with a separator.
					File aux = new File(destinationPath + entryName);					
					if (!isInsideDestination(destinationPath, aux)) {
						throw new IOException("Zip entry outside of destination: " + entryName);
					}
					// With overwrite set, an existing file or directory tree is deleted so the
					// checks below recreate it; a failed delete is only logged.
					if (aux.exists() && overwrite) {
						try {
							boolean b = deleteDir(aux);
							if (!b)
								Log.error("Unzip failed to delete " + destinationPath + entryName);
							else
								Log.debug("Unzip deleted " + destinationPath + entryName);
						} catch (Exception e) {
							Log.error("Unzip failed to delete " + destinationPath + entryName, e);
						}
					}
					File currentFile = new File(destinationPath + entryName);
					// An entry that still exists is left untouched, so without overwrite existing
					// files are never replaced.
					if (currentFile.exists()) {

					} else if (zipEntry.isDirectory()) {
						currentFile.mkdirs();
						Utils.chmod(currentFile, 0755);
					} else {
						if (!currentFile.getParentFile().exists()) {
							currentFile.getParentFile().mkdirs();
							Utils.chmod(currentFile.getParentFile(), 0755);
						}
						byte data[] = new byte[4096];
						BufferedOutputStream destinationStream = new BufferedOutputStream(new FileOutputStream(currentFile), 4096);
						while ((numBytesRead = zipInputStream.read(data, 0, 4096)) != -1) {
							destinationStream.write(data, 0, numBytesRead);
						}
						destinationStream.flush();
						destinationStream.close();
					}

					// Shared libraries get 0755 whether they were just written or already present.
					if (currentFile.getName().endsWith(".so")) {
						Utils.chmod(currentFile, 0755);
					}
					Log.debug("Unzip extracted " + destinationPath + entryName);
				}
				zipInputStream.close();
			} catch (FileNotFoundException e) {
				fnfException = e;
			}
		} catch (Exception e) {
			Log.error("Unzip error: ", e);
			return false;
		}
		if (fnfException != null) {
			Log.error("Unzip error, file not found", fnfException);
			return false;
		}
		return true;

	}

	/**
	 * With a trailing separator the base is the directory itself: "/data/out/" gives base
	 * "/data/out", so entry "../x" resolves to "/data/x", fails the prefix "/data/out/" and is
	 * rejected. Without one, entries extend the last name, so the parent of "/data/out" is used as
	 * the base.
	 */
	private static boolean isInsideDestination(String destinationPath, File target) throws IOException {
		File base = (destinationPath.length() == 0 || destinationPath.endsWith("/") || destinationPath.endsWith(File.separator))
				? new File(destinationPath + ".")
				: new File(destinationPath).getAbsoluteFile().getParentFile();
		if (base == null) {
			return false;
		}
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops "/data/outside" from matching base "/data/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Recursively deletes a file or a directory with all its content.
	 * @param dir file or directory to delete
	 * @return true if everything was deleted
	 */
	public static boolean deleteDir(File dir) {
		// Depth first: children are deleted before the directory, and the first child that fails
		// ends the walk with false, leaving the remaining siblings in place.
		boolean b = false;
		try {
			if (dir.isDirectory()) {
				// If the listing is null the loop throws, which is caught below and reported as
				// false.
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return b;
					}
				}
			}
			b = dir.delete();
		} catch (Exception e) {
			Log.error("Failed to delete " + dir + " : " + e);
		}
		return b;
	}
	
	/**
	 * Reboots the device after an optional delay, trying the manufacturer-specific route first and
	 * falling back to root shell commands if the process is still alive.
	 */
	public static class RebootThread extends Thread {

		private int delay;
		private String caller;
		private Context ctx;

		public RebootThread(int delay, String caller, Context ctx) {
			this.delay = delay;
			this.caller = caller;
			this.ctx = ctx;
		}

		@Override
		public void run() {
			// The watchdog is force-disabled before the delay and re-enabled only at the very end,
			// which is reached only if every reboot attempt has failed to end the process.
			Utils.forceDisableWatchdog();
			Log.info("Reboot triggered from " + caller);

			if (delay > 0) {
				Log.info("Rebooting the player in " + delay + " sec");
				try {
					// delay is in seconds, so a delay of 10 sleeps 10000 ms.
					Thread.sleep(delay * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// "debug" and "root" builds reboot through a broadcast to another component; all
			// others call PowerManager.reboot, which throws without the needed permission, and
			// that failure is only logged.
			if (installConfig.getMANUFACTURER().equalsIgnoreCase("debug")
					|| installConfig.getMANUFACTURER().equalsIgnoreCase("root")) {
				ctx.sendBroadcast(new Intent("com.priroto.player.extras.REBOOT"));
			} 
			else {
				try {
					PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
					pm.reboot("Manual reboot");
				}
				catch (Exception e) {
					Log.warn("Failed to reboot the player using PowerManager",e);
				}
			}
			
		

			try {
				// Waits 30 seconds for the first request to take effect before escalating to the
				// root shell.
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			try {
				Utils.sync();
				// "reboot" is tried first; only if it throws does the code sync again and try
				// "shutdown -r now".
				Shell.SU.run("reboot");
			} catch (Exception e) {
				Log.warn("Failed to reboot the player \"reboot\"",e);

				try {
					Utils.sync();
					Shell.SU.run("shutdown -r now");
				} catch (Exception e2) {
					Log.error("Failed to reboot the player \"shutdown -r now\"",e2);
				}
			}

			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			Utils.noForceDisableWatchdog();
		}
	}

	/**
	 * Returns true unless install.ini exists and holds a VERSION at least as high as version:
	 * stored 5 with version 5 gives false, with version 6 gives true.
	 */
	public static boolean isInstallNeeded(String installPath, int version) {
		File installedVersionFile = new File(installPath + "/install.ini");
		boolean installNeeded = true;
		if (installedVersionFile.exists()) {
			FileInputStream in = null;
			try {
				Properties prop = new Properties();
				in = new FileInputStream(installedVersionFile);
				prop.load(in);
				// A missing VERSION key makes parseInt throw; that is logged and the result stays
				// true, as for an unreadable file.
				int currentVersion = Integer.parseInt(prop.getProperty("VERSION"));

				if (version <= currentVersion) {
					Log.info("No need to install: version installed="
							+ currentVersion + ", version to install="
							+ version);
					installNeeded = false;
				} else {
					Log.info("Need to install: version installed="
							+ currentVersion + ", version to install="
							+ version);
				}
			} catch (Exception e) {
				Log.error("Failed to read install.ini", e);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (Exception e) {
					}
			}
		} else {
			Log.debug("install.ini does not exist, will install version "
					+ version);
		}
		return installNeeded;
	}
}
