/*
 * Reads device facts for the player: the firmware version through a reflective call to Android's
 * SystemProperties.get, and the serial number through the nv command that NVRam runs as a child
 * process. Writing the serial goes through NVRam.setNv, so a failed write's error text is then
 * available from getNvError.
 */
package com.priroto.player.manufacturer.ws;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceApi extends NVRam {

	/**
	 * Slf4j logger settings
	 */
	private static final Logger Log = LoggerFactory.getLogger(DeviceApi.class);
	
	/**
	 * Call to Reflection system class AndroidSystemProperties and call method get with property key.
	 * @param property_key the system property key
	 * @return the property value or null on error
	 */
	private static String getProperty(String property_key) {
		// The class is looked up by name at run time; where it is absent, Class.forName throws and
		// the method logs and returns null.
		String clazz = "android.os.SystemProperties";
		String method = "get";
		String result = null;
		try {
			Class<?> c = Class.forName(clazz);
			Method m = c.getMethod(method, String.class);
			// get is static, so the target argument given to invoke is ignored.
			result = (String) m.invoke(c, property_key);
		} catch (Exception e) {
			Log.error("DeviceApi::getProperty error", e);
		}
		return result;
	}

	/**
	 * Get the Firmware Version information<br>
	 * @return the firmware version information or null
	 */
	public static String getFirmwareVersion(){
		final String PROPERTY_KEY = "ro.product.firmware";
		return DeviceApi.getProperty(PROPERTY_KEY);
	}
	
	/**
	 * get the device serial number, uses NV system and is part of NVRam class extension<br>
	 * prerequisite is root privilege access<br>
	 * @return the returned serial number, must verify that is has a pattern about it !
	 */
	public static String getDeviceSerial(){
		// Runs nv -r SN; the result is nv's whole standard output with lines joined by the
		// platform separator, or null if the process could not be run.
		String[] nvparams = {"-r", "SN"};
		String deviceID = NVRam.getNvResult(nvparams);
		return deviceID;
	}
	
	/**
	 * Set the device serial<br>
	 * prerequisite is root privilege access<br>
	 * @param sn the serial number to write
	 * @return true or false
	 */
	public static boolean setDeviceSerial(final String sn){
		String[] nvparams = { "-w", "SN", sn };
		return NVRam.setNv(nvparams);
	}
}
