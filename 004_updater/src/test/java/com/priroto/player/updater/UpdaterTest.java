/*
 * Robolectric tests for the updater: UpdateApkService starting an install, PackageInstallObserver
 * reacting to install results, RebootService asking for the reboot, and HttpPostString posting to
 * a local socket server. setUp gives InstallConfig a fresh temporary data path and the generic
 * manufacturer, and clears the SU_LOG file that assertRebooted later reads for reboot and sync
 * commands. The observer and RebootService tests first start UpdateApkService with an empty intent
 * through startWithoutExtras. The test that plays the Netic server binds fixed port 9090, so it
 * can't pass while another process holds that port.
 */
package com.priroto.player.updater;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import com.priroto.player.updater.config.InstallConfig;
import com.priroto.player.updater.support.HttpCallback;
import com.priroto.player.updater.support.HttpPostString;
import com.priroto.player.updater.support.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private File suLog;

    @Before
    public void setUp() throws Exception {
        InstallConfig.getInstallConfigSingleton().setINSTALL_PLAYER_DATA_PATH(Files.createTempDirectory("player_data").toString());
        InstallConfig.getInstallConfigSingleton().setMANUFACTURER("generic");
        suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();
    }

    @Test
    public void updateWithoutInstallPackageShowsProgressThenRebootsAfterTheFailure() throws Exception {
        // An empty temporary file serves as the APK; the expected outcome is ProgressActivity,
        // then a reboot once the install has failed.
        File apk = File.createTempFile("player", ".apk");
        Intent start = new Intent(app, UpdateApkService.class).putExtra("path", apk.getPath())
                .putExtra("uuid", "u-1").putExtra("offset", "3").putExtra("manufacturer", "generic");
        Robolectric.buildService(UpdateApkService.class, start).create().startCommand(0, 1);

        assertEquals(ProgressActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Interrupting and joining the reboot thread lets assertRebooted see the finished reboot.
        Thread reboot = rebootThread();
        reboot.interrupt();
        reboot.join(10000);
        assertRebooted();
    }

    @Test
    public void successfulInstallStartsTheRebootService() {
        startWithoutExtras();
        // Result code 1 counts as success and leads straight to RebootService, with no post and no
        // wait.
        new PackageInstallObserver().packageInstalled("com.priroto.player", 1);
        assertEquals(RebootService.class.getName(), nextServiceClass());
    }

    @Test
    public void failedInstallIsReportedToNeticThenReboots() throws Exception {
        startWithoutExtras();
        // The failure report is expected on port 9090; the 10 s accept timeout fails the test if
        // no post arrives.
        try (ServerSocket netic = new ServerSocket(9090)) {
            netic.setSoTimeout(10000);
            // The observer runs on its own thread because it waits after posting, and this thread
            // must answer the post meanwhile.
            Thread installer = new Thread(() -> new PackageInstallObserver().packageInstalled("com.priroto.player", -3));
            installer.start();
            try (Socket s = netic.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("POST /log_error HTTP/1.1", in.readLine());
                // Skips the headers up to the blank line; the next line is the form body.
                while (!in.readLine().isEmpty()) { }
                assertEquals("msg=Update of com.priroto.player failed, error code=-3", in.readLine());
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // No service may be started while the observer is still in its wait.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // The observer waits 60 s before asking for the reboot; the interrupt cuts the wait.
            installer.interrupt();
            installer.join(10000);
        }
        assertEquals(RebootService.class.getName(), nextServiceClass());
    }

    @Test
    public void restartWithoutIntentDoesNotCrash() {
        // onStart with a null intent, as a restart without intent delivers it, must return without
        // throwing.
        Robolectric.buildService(UpdateApkService.class).create().get().onStart(null, 1);
    }

    /** The server keeps the connection open after its reply, as a keep-alive server does. */
    @Test
    public void logErrorPostEndsAtItsStatusAndReportsOneOutcome() throws Exception {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        HttpCallback cb = new HttpCallback() {
            public void onSuccess(String result) { outcomes.add("success"); }
            public void onFailure(Exception ex) { outcomes.add("failure"); }
        };
        try (ServerSocket netic = new ServerSocket(0)) {
            netic.setSoTimeout(10000);
            // One request per reply: 200 must end in onSuccess and 500 in onFailure, in that
            // order.
            String[] replies = {"200 OK", "500 Internal Server Error"};
            for (int n = 0; n < replies.length; n++) {
                // The body has 15 chars but 16 UTF-8 bytes because of à, so the Content-Length
                // check below shows whether bytes or chars were counted.
                new HttpPostString(cb, "msg=Mise à jour", "http://127.0.0.1:" + netic.getLocalPort() + "/log_error")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                try (Socket s = netic.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    int length = -1;
                    // Reads headers up to the blank line; 16 is the length of the "Content-Length:
                    // " prefix.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
                    }
                    assertEquals("msg=Mise à jour".getBytes(StandardCharsets.UTF_8).length, length);
                    // Content-Length 0 while the socket stays open until this block ends, so the
                    // client must finish on the status and headers rather than on the connection
                    // closing.
                    s.getOutputStream().write(("HTTP/1.1 " + replies[n] + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // Idles the main looper for up to 100 rounds of 50 ms until outcome n+1
                    // arrives, as AsyncTask results are delivered through it.
                    for (int i = 0; i < 100 && outcomes.size() <= n; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                }
            }
        }
        // The pause and final idle give a late, second callback time to land, so the exact list
        // proves one outcome per request.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success", "failure"), outcomes);
    }

    @Test
    public void rebootServiceRequestsTheReboot() throws Exception {
        startWithoutExtras();
        // RebootService is started directly with an empty intent.
        Robolectric.buildService(RebootService.class, new Intent()).create().startCommand(0, 1);
        Thread reboot = rebootThread();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Polls up to 5 s for the reboot count to rise before the thread is interrupted.
        for (int i = 0; i < 100 && shadowOf(pm).getTimesRebooted() == 0; i++) Thread.sleep(50);
        reboot.interrupt();
        reboot.join(10000);
        assertRebooted();
    }

    private void startWithoutExtras() {
        Robolectric.buildService(UpdateApkService.class, new Intent()).create().startCommand(0, 1);
    }

    /**
     * Requires exactly one PowerManager reboot and both a reboot and a sync line in SU_LOG.
     */
    private void assertRebooted() throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        List<String> commands = Files.readAllLines(suLog.toPath(), StandardCharsets.UTF_8);
        assertTrue(commands.contains("reboot"));
        assertTrue(commands.contains("sync"));
    }

    /**
     * Resolves the next started service intent against the manifest to its class name; fails if
     * none was started.
     */
    private String nextServiceClass() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    /**
     * Scans all threads every 50 ms, for up to 5 s, for a live Utils.RebootThread.
     */
    private static Thread rebootThread() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof Utils.RebootThread && t.isAlive()) return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reboot thread");
    }
}
