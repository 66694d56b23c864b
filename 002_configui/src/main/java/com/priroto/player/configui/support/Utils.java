/*
 * Static helpers for an Android player setup: writing and applying a logback configuration,
 * parsing yes/no style strings, setting file modes, extracting a zip stream into a directory,
 * recursive deletion, and a version check against install.ini. setLogger writes an XML file and
 * then hands it to reloadLoggingConfiguration, with log paths built from the shared installConfig
 * data path. unzip checks every entry with isInsideDir and relies on deleteDir and chmod for
 * overwrites and permissions.
 */
package com.priroto.player.configui.support;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.priroto.player.configui.config.InstallConfig;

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
	 * Fetched once when the class loads; setLogger reads its data path on every call to place the
	 * log files.
	 */
	static InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

	/**
	 * The log goes to <data path>/Log/<logFileName>.log and rolls daily to
	 * <logFileName>_yyyy_MM_dd.log, keeping 7 archives. logLevel is inserted verbatim as the root
	 * level attribute. The reload runs even if the write failed, so it then reads whatever file is
	 * already there.
	 */
	public static void setLogger(File logbackTemp, String logFileName, String logLevel) {
		StringBuilder sb = new StringBuilder();
		sb.append("<configuration debug=\"true\">");
		sb.append("<appender name=\"LOGCAT\" class=\"ch.qos.logback.classic.android.LogcatAppender\">");
		sb.append("<tagEncoder><pattern>%logger{0}</pattern></tagEncoder>");
		sb.append("<encoder><pattern>%logger{5} [%method] > %msg%n</pattern></encoder>");
		sb.append("</appender>");
		sb.append("<appender name=\"FILE\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\" >");
		sb.append("<File>");
		sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/Log");
		sb.append("/");
		sb.append(logFileName);
		sb.append(".log</File>");
		sb.append("<rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\" >");
		sb.append("<fileNamePattern>"); 
		sb.append(installConfig.getINSTALL_PLAYER_DATA_PATH()+"/Log");
		sb.append("/");
		sb.append(logFileName);
		sb.append("_%d{yyyy_MM_dd}.log");
		sb.append("</fileNamePattern>");
		sb.append("<MaxHistory>7</MaxHistory>");
		sb.append("</rollingPolicy>");
		sb.append("<encoder>");
		sb.append("<pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} %logger{5} - %-5level - [%method] > %msg%n</pattern>");
		sb.append("<immediateFlush>true</immediateFlush>");
		sb.append("</encoder>");
		sb.append("</appender>");
		sb.append("<root level=\""+logLevel+"\" >");
		sb.append("<appender-ref ref=\"LOGCAT\" />");
		sb.append("<appender-ref ref=\"FILE\" />");
		sb.append("</root>");
		sb.append("</configuration>");
		// The try-with-resources block closes the writer before the reload reads the file, so the
		// reload sees the complete XML.
		try (FileWriter out = new FileWriter(logbackTemp)) {
			out.write(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Fail to create logback-configic configuration", e);
		}
		reloadLoggingConfiguration(logbackTemp);
	}
	public static void reloadLoggingConfiguration(File log_configuration) {
		Log.info("Reloading logback configuration from "+ log_configuration.getName());
		try {
			if(!(log_configuration.exists())) {
				Log.info(log_configuration + " does not exists");
			} else {
				LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
				try {
					JoranConfigurator configurator = new JoranConfigurator();
					configurator.setContext(context);
					// reset drops the current appenders and logger settings, so the new file
					// replaces the old setup rather than adding to it.
					context.reset();
					configurator.doConfigure(log_configuration);
				}
				catch (JoranException je) {
					Log.error("Fail reloading logback configuration",je);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Fail to reload logback configuration", e);
		}
	}

	/**
	 * Only a zero-length string counts; " " is not empty, and null throws NullPointerException.
	 */
	static public boolean isEmpty(String str) {
		return str.length() == 0;
	}

	/**
	 * Any string outside both lists keeps the default, so "maybe" returns true. A null argument
	 * throws NullPointerException, which is logged and rethrown.
	 */
	public static boolean fixBoolean(String str) throws Exception {
		boolean ret = true;
		try {
			if(str.equalsIgnoreCase("true") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("1") || str.equalsIgnoreCase("on") || str.equalsIgnoreCase("yes") || str.equalsIgnoreCase("y")) {
				ret = true;
			}
			if(str.equalsIgnoreCase("false") || str.equalsIgnoreCase("f") || str.equalsIgnoreCase("0") || str.equalsIgnoreCase("off") || str.equalsIgnoreCase("no") || str.equalsIgnoreCase("n")) {
				ret = false;
			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("Wrong string value = " + str, e);
			throw e;
		}
	}

	/**
	 * Calls android.os.FileUtils.setPermissions through reflection and returns its integer result.
	 * mode is octal, so 0755 means rwxr-xr-x. Reflection failures propagate to the caller.
	 */
	public static int chmod(File path, int mode) throws Exception {
		Class<?> fileUtils = Class.forName("android.os.FileUtils");
		Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
		return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
	}
	
	
	/**
	 * Targets are built as dirname + entry name, so dirname must end with a separator, for example
	 * "/data/x/" + "lib/a.so". With overwrite false, existing targets are kept. Any exception
	 * stops extraction at that entry and returns false, and files already written stay on disk.
	 */
	public static boolean unzip(InputStream zipfile, String dirname, boolean overwrite) {
		boolean ret = true;
		int BUFFER_SIZE = 4096;
		try {
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipfile));
			File baseDir = new File(dirname).getAbsoluteFile();
			ZipEntry entry;
			while((entry = zin.getNextEntry()) != null) {
				String basename = entry.getName();
				File destinationFile = new File(dirname+basename);
				if(!isInsideDir(baseDir, destinationFile)) {
					Log.error("Unzip skipped entry outside of " + dirname + ": " + basename);
					continue;
				}
				// With overwrite true, an existing file or tree is removed first so that the
				// branches below recreate it from the archive.
				if(destinationFile.exists() && overwrite) {
					try {
						boolean deleted = deleteDir(destinationFile);
						if(!deleted) {
							Log.error("Unzip failed to delete " + dirname + basename);
						} else {
							Log.debug("Unzip deleted " + dirname + basename);
						}
					}
					catch(Exception e) {
						Log.error("Unzip failed to delete " + dirname + basename, e);
					}
				}
				destinationFile = new File(dirname + basename);
				if(destinationFile.exists()) {
					// Existing entries are left as they are
				} else if(entry.isDirectory()) {
					destinationFile.mkdirs();
					chmod(destinationFile,0755);
				} else {
					// Creates parent directories for files whose directory entries come later in
					// the archive or are missing from it.
					if(!(destinationFile.getParentFile().exists())) {
						destinationFile.getParentFile().mkdirs();
						chmod(destinationFile.getParentFile(),0755);
					}
					int size;
					byte[] buffer = new byte[BUFFER_SIZE];
					FileOutputStream outputFileStream = new FileOutputStream(destinationFile);
					try (BufferedOutputStream buffersizeOutputStream = new BufferedOutputStream(outputFileStream, buffer.length)) {
						// read returns -1 at the end of the current entry, not the whole archive,
						// so each copy stops at its own entry.
						while((size = zin.read(buffer, 0, buffer.length)) != -1) {
							buffersizeOutputStream.write(buffer, 0, size);
						}
						buffersizeOutputStream.flush();
					}
				}
				
				// Shared libraries get 0755 even when an existing copy was kept rather than
				// extracted.
				if(destinationFile.getName().endsWith(".so")) {
					chmod(destinationFile,0755);
				}
				Log.debug("Unzip extracted " + dirname + basename);
			}
			zin.close();
			
		} catch (FileNotFoundException fnfe) {
			Log.error("Unzip error, file not found", fnfe);
			ret = false;
		} catch (Exception e) {
			Log.error("Unzip error: ", e);
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling such
	 * as /data/app2 from matching the base /data/app.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * Deletes depth-first and returns false at the first child that fails, leaving the rest in
	 * place. A plain file is simply deleted. If list() returns null, the NullPointerException is
	 * caught and false is returned.
	 */
	public static boolean deleteDir(File dir) {
		boolean ret = false;
		try {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return ret;
					}
				}
			}
			// The directory is now empty so delete it
			ret = dir.delete();
		} catch (Exception e) {
			Log.error("Failed to delete "+dir+ " : " + e);
		}
		return ret;
	}
	
	/**
	 * Returns false only when install.ini exists and its VERSION is an integer at least
	 * versionToInstall. For example, installed 5 with 5 to install gives false, and 6 to install
	 * gives true. A missing file, a missing or non-numeric VERSION, or a read error all return
	 * true.
	 */
	public static boolean isInstallNeeded(String dirname, int versionToInstall) {
		boolean ret = true;
		
		InputStream stream = null;
		File fileName = new File(dirname+"/install.ini");
		if(fileName.exists()) {
			try {
				Properties prop = new Properties();
				stream = new FileInputStream(fileName);
				prop.load(stream);
				String version = prop.getProperty("VERSION");
				int versionInstalled = Integer.parseInt(version);
				if(versionToInstall <= versionInstalled) {
					Log.info("No need to install: version installed="+versionInstalled+", version to install="+versionToInstall);
					ret = false;
				} else {
					Log.info("Need to install: version installed="+versionInstalled+", version to install="+versionToInstall);
				}
			} catch (Exception e) {
				Log.error("Failed to read install.ini", e);
			} finally {
				if(stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			Log.debug("install.ini does not exist, will install version " + versionToInstall);
		}
		
		return ret;
		
	}
}
