/*
 * Runs the nv executable at /system/xbin/nv as a child process, with the caller's arguments placed
 * after the program path. getNvResult returns the command's standard output as text and ignores
 * its exit status. setNv judges success by exit status 0 and keeps the standard error text of a
 * failed run in a static field that getNvError returns. Both methods reset that field first, so it
 * describes only the latest call and must be read before the next one.
 */
package com.priroto.player.manufacturer.ws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class NVRam {
	/**
	 * Slf4j logger settings
	 */
	private static final Logger Log = LoggerFactory.getLogger(NVRam.class);
	
	private static final String lineSeparator = System
			.getProperty("line.separator");
	/**
	 * Stays null after a success, an exception or an empty argument list; holds the joined
	 * standard error only when nv exits non-zero.
	 */
	private static String s_commandError = null;

	/**
	 * run a command on the NV, load a buffer with the returned value and return
	 * as string<br>
	 * this method will concatenate all parameter as many it finds<br>
	 * 
	 * @param params
	 *            the commands to be issued to the NV system, put them all in
	 *            the right order
	 * @return a string narration of the response from that command, will be
	 *         formated in multilines separated in the technology NV system
	 */
	public static String getNvResult(final String[] params) {
		String result = null;
		
		s_commandError = null;

		// An empty array skips the process entirely and returns null; a null array throws
		// NullPointerException here.
		if (params.length > 0) {
			String[] newparams = new String[params.length + 1];
			int index = 0;

			// The arguments go to exec as an array, with no shell, so each element reaches nv as
			// one argument even if it contains spaces.
			newparams[index++] = "/system/xbin/nv";
			for (String p : params) {
				newparams[index++] = p;
			}

			try {
				Process nvProcess = Runtime.getRuntime().exec(newparams);

				BufferedReader nvOutputReader = new BufferedReader(
						new InputStreamReader(nvProcess.getInputStream()));
				StringBuffer incomeBuffer = new StringBuffer();

				// Separators go only between lines: output lines A and B give A, separator, B,
				// with no trailing separator; no output at all gives an empty string, not null.
				String line = nvOutputReader.readLine();
				if (line != null) {
					incomeBuffer.append(line);

					while ((line = nvOutputReader.readLine()) != null) {
						incomeBuffer.append(lineSeparator).append(line);
					}
				}

				// The exit code is only awaited here, after the output has been read to its end,
				// never checked.
				nvProcess.waitFor();
				nvOutputReader.close();

				result = incomeBuffer.toString();
			} catch (IOException e) {
				Log.error("NVRam::getNvResult error", e);
			} catch (InterruptedException e) {
				Log.error("NVRam::getNvResult error", e);
			}
		}

		return result;
	}

	/**
	 * set a value to the NV system setting<br>
	 * this method will concatenate all parameter as many it finds<br>
	 * 
	 * @param params
	 *            the commands to be issued to the NV system, put them in the
	 *            right order, e.g. -w, the setting name and its value
	 * @return true or false for Operation result
	 */
	public static boolean setNv(String[] params) {
		boolean result = false;

		s_commandError = null;

		if (params.length > 0) {
			String[] newparams = new String[params.length + 1];
			int index = 0;

			newparams[index++] = "/system/xbin/nv";
			for (String p : params) {
				newparams[index++] = p;
			}

			try {
				Process nvProcess = Runtime.getRuntime().exec(newparams);
				// Standard output is drained apart, so a talkative command does not block on it.
				final InputStream nvOutput = nvProcess.getInputStream();
				new Thread() { public void run() { try { while (nvOutput.read() != -1) { } } catch (IOException e) { } } }.start();
				BufferedReader nvErrorReader = new BufferedReader(
						new InputStreamReader(nvProcess.getErrorStream()));
				StringBuffer incomeBuffer = new StringBuffer();
				// Standard error is read to end of stream before waitFor, so a failed run's whole
				// message is captured.
				String line = nvErrorReader.readLine();
				if (line != null) {
					incomeBuffer.append(line);

					while ((line = nvErrorReader.readLine()) != null) {
						incomeBuffer.append(lineSeparator).append(line);
					}
				}

				int cmdResult = nvProcess.waitFor();
				nvErrorReader.close();

				// Only exit code 0 counts as success; a non-zero code with no error output stores
				// an empty string.
				if (cmdResult == 0) {
					result = true;
				}
				else {
					s_commandError = incomeBuffer.toString();
				}
			} catch (InterruptedException e) {
				Log.error("NVRam::setNv error", e);
			} catch (IOException e) {
				Log.error("NVRam::setNv error", e);
			}
		}

		return result;
	}
	
	/**
	 * get the last NV error result
	 * @return the narration of the last error
	 */
	public static String getNvError() {
		return s_commandError;
	}
}
