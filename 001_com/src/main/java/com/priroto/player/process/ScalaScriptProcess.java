/*
 * Starts the interpreter binary with the given arguments, working folder and environment, and adds
 * the bridge's address and, when set, its secret, so the script can reach AndroidProxy. A follower
 * thread copies the merged output into a log file, appending, until the process closes its output.
 * It then logs the exit code and runs the shutdown hook. The returned object exposes only the
 * process id.
 */
package com.priroto.player.process;

import com.googlecode.jalberel.AndroidProxy;
import com.googlecode.jalberel.interpreter.InterpreterConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a script through its interpreter binary, with the bridge's address and secret in
 * AP_HOST, AP_PORT and AP_HANDSHAKE. Its output goes to <log path>/<script name>.log; when the
 * process ends the shutdown hook runs.
 */
public class ScalaScriptProcess {

	private static final Logger Log = LoggerFactory.getLogger(ScalaScriptProcess.class);

	private final Process mProcess;

	private ScalaScriptProcess(Process process) {
		mProcess = process;
	}

	public static ScalaScriptProcess launchScript(File script, InterpreterConfiguration configuration,
			AndroidProxy proxy, final Runnable shutdownHook, String workingDirectory, String logPath,
			List<String> args, Map<String, String> environmentVariables, File binary) {
		List<String> command = new ArrayList<String>();
		// What runs is the binary followed by args; the script File supplies only the log file
		// name and the thread name.
		command.add(binary.getAbsolutePath());
		command.addAll(args);
		// Merging stderr into stdout lets one thread drain both, so the process can't stall on a
		// full error pipe.
		ProcessBuilder builder = new ProcessBuilder(command).directory(new File(workingDirectory)).redirectErrorStream(true);
		builder.environment().putAll(environmentVariables);
		// These are set after the caller's variables, so they override any variables of the same
		// name.
		builder.environment().put("AP_HOST", proxy.getAddress().getHostName());
		builder.environment().put("AP_PORT", String.valueOf(proxy.getAddress().getPort()));
		if (proxy.getSecret() != null) {
			builder.environment().put("AP_HANDSHAKE", proxy.getSecret());
		}
		final File logFile = new File(logPath, script.getName() + ".log");
		final Process process;
		try {
			// The log folder must exist before the follower opens the log file.
			new File(logPath).mkdirs();
			process = builder.start();
		} catch (Exception e) {
			Log.error("Failed to start " + command, e);
			// A start failure throws before the follower thread exists, so the shutdown hook
			// doesn't run.
			throw new RuntimeException(e);
		}
		new Thread("ScalaScriptProcess-" + script.getName()) {
			@Override
			public void run() {
				try {
					BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
					// The file opens in append mode, so repeated runs of the same script add to
					// one log. Each line is flushed, so the log can be read while the script runs.
					Writer log = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
					String line;
					while ((line = output.readLine()) != null) {
						log.write(line + "\n");
						log.flush();
					}
					log.close();
					// waitFor comes after the output ends, so the exit code is logged once the
					// process has closed its output.
					Log.info(script.getName() + " ended with " + process.waitFor());
				} catch (Exception e) {
					Log.error("Failed to follow " + script.getName(), e);
				}
				// The hook runs even when following the output failed.
				if (shutdownHook != null) {
					shutdownHook.run();
				}
			}
		}.start();
		return new ScalaScriptProcess(process);
	}

	public int getPid() {
		// The API returns the process id as a long; the cast keeps the int signature.
		return (int) mProcess.pid();
	}
}
