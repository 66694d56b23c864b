/*
 * Starts a shell process, feeds it one command followed by exit on stdin, and collects its merged
 * output lines. SU and SH only choose which shell program runs.
 */
package com.priroto.player.support;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands through the shells found on PATH: SU through "su", SH through "sh".
 * A command that can't run, or ends with a non-zero exit code, throws a RuntimeException.
 */
public class Shell {

    public static List<String> run(String shell, String command) {
        try {
            Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
            Writer in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            // The trailing exit, followed by closing stdin, makes the shell end after the command,
            // so the read below reaches the end of the stream.
            in.write(command + "\nexit\n");
            in.close();
            List<String> output = new ArrayList<String>();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            // All output is read before waitFor, so a command with a lot of output can't block on
            // a full pipe while this thread waits.
            while ((line = out.readLine()) != null) {
                output.add(line);
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException(shell + " \"" + command + "\" exited with " + exitCode + ": " + output);
            }
            return output;
        } catch (RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before converting the exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(shell + " \"" + command + "\" interrupted", e);
        } catch (Exception e) {
            throw new RuntimeException(shell + " \"" + command + "\" failed", e);
        }
    }

    public static class SU {
        /** True when su can be run here. */
        public static boolean available() {
            try {
                // Running id through su shows whether su exists and grants access. Any failure,
                // including a refusal that ends with a non-zero code, counts as unavailable.
                run("id");
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        public static List<String> run(String command) {
            return Shell.run("su", command);
        }
    }

    public static class SH {
        public static List<String> run(String command) {
            return Shell.run("sh", command);
        }
    }
}
