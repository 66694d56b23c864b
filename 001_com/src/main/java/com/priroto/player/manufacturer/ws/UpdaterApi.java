/*
 * Starts firmware checks and installs through the nv command, each as one setNv call whose failure
 * is logged with the error text nv wrote, or with unknown when no text was stored.
 */
package com.priroto.player.manufacturer.ws;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UpdaterApi extends NVRam {

	/**
	 * Slf4j logger settings
	 */
	private static final Logger Log = LoggerFactory.getLogger(UpdaterApi.class);
	
	/**
	 * Nv gateway
	 */
	public static boolean checkFirmware(String firmwarePath) {
		String[] nvparams = {"-checkupdate", firmwarePath};
		boolean result = NVRam.setNv(nvparams);
		
		if (!result) {
			String errorValue = NVRam.getNvError();
			// errorValue is null when setNv failed by exception, and empty when nv exited non-zero
			// without writing to standard error.
			Log.error("checkFirmware error: " + (errorValue == null ? "unknown"
					: errorValue));
		}
		
		return result;
	}
	
	/**
	 * <p>
	 * <code>update {filepath}</code>
	 * update system
	 * @param firmwarePath the location of the firmware on the device
	 * @return true or false
	 * </p>
	 */
	public static boolean runFirmwareUpdate(String firmwarePath) {
		String[] nvparams = {"-update", firmwarePath};
		boolean result = NVRam.setNv(nvparams);
		
		if (!result) {
			String errorValue = NVRam.getNvError();
			Log.error("runFirmwareUpdate error: " + (errorValue == null ? "unknown"
					: errorValue));
		}
		
		return result;
	}
}
