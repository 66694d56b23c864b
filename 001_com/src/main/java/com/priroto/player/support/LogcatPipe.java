/*
 * Runs a single background thread that connects to the configured host, starts logcat and copies
 * its output to the socket, chunk by chunk, as it arrives.
 */
package com.priroto.player.support;

import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the device's logcat over TCP to RunICConfig's IP_TO_PUSH_LOGCAT on
 * ScalaConstants.PORT_TO_PUSH_LOGCAT, from the first call of getLogcatPipeSingleton on.
 */
public class LogcatPipe extends Thread {

	private static final Logger Log = LoggerFactory.getLogger(LogcatPipe.class);
	private static LogcatPipe instance = null;

	/**
	 * Synchronized, so concurrent first calls create and start only one thread. The same thread is
	 * returned on every later call, even after its run has ended.
	 */
	public static synchronized LogcatPipe getLogcatPipeSingleton() {
		if (instance == null) {
			instance = new LogcatPipe();
			instance.start();
		}
		return instance;
	}

	private LogcatPipe() {
		super("LogcatPipe");
	}

	@Override
	public void run() {
		String host = RunICConfig.getRunICConfigSingleton().getIP_TO_PUSH_LOGCAT();
		Log.info("Pushing logcat to " + host + ":" + ScalaConstants.PORT_TO_PUSH_LOGCAT);
		Process process = null;
		// The connection comes first, so logcat is never started when the host can't be reached.
		// Try-with-resources closes the socket on every path.
		try (Socket socket = new Socket(host, ScalaConstants.PORT_TO_PUSH_LOGCAT)) {
			process = Runtime.getRuntime().exec("logcat -v time");
			InputStream in = process.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Each chunk is flushed, so the receiver sees lines as logcat prints them. The loop
			// ends when logcat's output closes or a write fails.
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				out.flush();
			}
		} catch (Exception e) {
			Log.error("Logcat pipe to " + host + " failed", e);
		} finally {
			if (process != null) {
				// Stops logcat, which would otherwise keep running after the pipe ends.
				process.destroy();
			}
		}
	}
}
