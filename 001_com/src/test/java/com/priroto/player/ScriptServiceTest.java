/*
 * Runs ScriptService with the real unpacked Python runtime against local listeners on 127.0.0.1.
 * The long case checks the foreground notification, the watchdog start and the page activity. It
 * also checks the DateTimeService start driven by a one-shot NTP answer, the HTTP calls made to
 * the listeners, and the restart of NetIC after its process is killed. It ends with the logcat
 * pipe to a TCP listener. A short case checks that NtpTimeProvider gives -1 when the server never
 * answers. Ports 123, 9002, 9090 and 15987 are bound during a test, so tearDown must stop every
 * HttpServer and child process before the next test binds them again.
 */
package com.priroto.player;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.googlecode.jalberel.FileUtils;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.db.ApkDao;
import com.priroto.player.render.ScalaRunIC;
import com.priroto.player.support.LogcatPipe;
import com.priroto.player.support.NtpTimeProvider;
import com.priroto.player.support.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScriptServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final File data = new File(InstallConfig.getInstallConfigSingleton().getINSTALL_PLAYER_DATA_PATH());
    private final List<HttpServer> listeners = new ArrayList<>();
    /**
     * One "METHOD path body" string per request, in arrival order, from all listeners together, so
     * the assertions poll it in the order the service sends.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Without its interpreter NetIC is not started again once its process ends.
        new File(files, "python/bin/python").delete();
        // Ends NetIC and any logcat child still running; the interpreter must be deleted first, as
        // noted above.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        for (HttpServer listener : listeners) listener.stop(0);
    }

    /**
     * Every path gets the same 200 answer, and "Connection: close" keeps no socket open between
     * requests.
     */
    private void listen(int port, String answer) throws Exception {
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        listener.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Connection", "close");
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        listener.start();
        listeners.add(listener);
    }

    @Test
    public void ntpServerThatNeverAnswersGivesNoTime() throws Exception {
        // The port is bound but never read, so the request gets no answer. The 30-second limit on
        // get keeps the test from hanging if the provider never gives up.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123))) {
            Future<Long> time = Executors.newSingleThreadExecutor().submit(() -> NtpTimeProvider.getTimeFromNtpServer("127.0.0.1"));
            assertEquals(-1L, (long) time.get(30, TimeUnit.SECONDS));
        }
    }

    /** Answers one NTP request on 127.0.0.1:123 with the given time. */
    private static Thread ntpServer(long millis) throws Exception {
        // Bound before the thread starts, so a request sent right after this returns already finds
        // the port open.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        Thread server = new Thread(() -> {
            try (DatagramSocket s = socket) {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                s.receive(request);
                // The reply is 48 bytes; only the first two header bytes are set, and all other
                // fields stay zero unless written below.
                ByteBuffer reply = ByteBuffer.allocate(48).put(0, (byte) 0x24).put(1, (byte) 1);
                // Copies the request's 8 bytes at offset 40 into offset 24 of the reply, echoing
                // the client's own timestamp back to it.
                reply.putLong(24, ByteBuffer.wrap(request.getData()).getLong(40));
                // Seconds go at offset 40 and the fraction at 44, in units of 1/2^32 s. For
                // 1700000000000 ms, millis % 1000 is 0, so the fraction is 0. The seconds sum
                // exceeds Integer.MAX_VALUE, so the int cast wraps to a negative number whose 32
                // bits still hold the unsigned count.
                reply.putInt(40, (int) (millis / 1000 + 2208988800L)).putInt(44, (int) ((millis % 1000) * 4294967296L / 1000));
                s.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void scriptServiceRunsNeticThroughTheBridgePipesLogcatAndStartsThePage() throws Exception {
        // Unpacks the runtime and page directly instead of going through InstallActivity; chmod
        // then makes the interpreter executable.
        assertTrue(Utils.unzip(app.getResources().openRawResource(R.raw.python), files.getPath() + "/", true));
        assertTrue(Utils.unzip(app.getResources().openRawResource(R.raw.player_android), files.getPath() + "/", true));
        FileUtils.chmod(new File(files, "python/bin/python"), 0755);
        InstallTest.write(new File(files, "install.ini"), "REVISION = 1\n");
        data.mkdirs();
        InstallTest.write(new File(data, "net5.ini"), "ENABLE_WATCHDOG=true\nORIENTATION=portrait\n"
                + "NTP_CHECK_ENABLE=true\nNTP_SERVER_URL=127.0.0.1\nIP_TO_PUSH_LOGCAT=127.0.0.1\n");
        Thread ntp = ntpServer(1700000000000L);
        listen(9002, "success");
        listen(9090, "2048");
        // Bound with a backlog of 1 before the service starts, so the pipe can connect early; the
        // connection is accepted only at the end of the test.
        ServerSocket logcatListener = new ServerSocket(15987, 1, InetAddress.getByName("127.0.0.1"));

        // startCommand runs onStartCommand synchronously, so the notification and the first
        // started service can be checked at once.
        ServiceController<ScriptService> service = Robolectric.buildService(ScriptService.class, new Intent()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        Intent watchdog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.watchdog.WatchdogService", watchdog.getComponent().getClassName());
        assertEquals("player", watchdog.getStringExtra("mode"));

        Intent page = null;
        // The page activity starts only later, so this waits up to 300 rounds of 100 ms looper
        // time plus 100 ms sleep.
        for (int i = 0; i < 300 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(100);
        }
        assertEquals(ScalaRunIC.class.getName(), page.getComponent().getClassName());
        // The NTP thread ends after its single reply; joining it first ensures the answer was sent
        // before the DateTimeService start is read.
        ntp.join(1000);
        Intent dateTime = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.maintenance.DateTimeService", dateTime.getAction());
        // The extra is the decimal millisecond value that the NTP listener sent.
        assertEquals("1700000000000", dateTime.getStringExtra("time"));
        // Automatic time is a global setting, which the player may write only with this permission.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.WRITE_SECURE_SETTINGS));
        // With the time taken from NTP, automatic time must be off, that is 0.
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals("portrait", RunICConfig.getRunICConfigSingleton().getORIENTATION());
        // The heartbeat GET has an empty body, hence the trailing space.
        assertEquals("GET /apk_heartbeat ", received.poll(10, TimeUnit.SECONDS));
        assertEquals("POST /pynetic_settings param=LIMIT_DISK_SPACE", received.poll(10, TimeUnit.SECONDS));
        // The "2048" answer is applied to InstallConfig on another thread, so this waits up to
        // about 5 seconds for the value to change.
        for (int i = 0; i < 100 && InstallConfig.getInstallConfigSingleton().getLIMIT_DISK_SPACE() != 2048; i++) Thread.sleep(50);
        assertEquals(2048, InstallConfig.getInstallConfigSingleton().getLIMIT_DISK_SPACE());

        // ApkDao holds the pid of the running NetIC process, and the process's log must show a
        // successful _authenticate result.
        int pid = ApkDao.getApkDaoSingleton().getApkEntry().getPypid();
        ProcessHandle netic = ProcessHandle.of(pid).get();
        String log = InstallTest.read(new File(data, "Log/netic.pyc.log"));
        assertTrue(log, log.contains("_authenticate -> {\"id\": 1, \"result\": true, \"error\": null}"));

        // Killing NetIC must make the service start a new process. The loop waits up to about 10
        // seconds for the stored pid to change, then checks that the new process is alive.
        netic.destroy();
        int restarted = pid;
        for (int i = 0; i < 200 && restarted == pid; i++) {
            Thread.sleep(50);
            restarted = ApkDao.getApkDaoSingleton().getApkEntry().getPypid();
        }
        assertNotEquals(pid, restarted);
        assertTrue(ProcessHandle.of(restarted).get().isAlive());
        assertLogcatPipedUntilItsListenerCloses(logcatListener);
    }

    /**
     * The first line read from the pipe must equal the whole trimmed content of the file named by
     * LOGCAT_FILE. The file is restored in the finally block because the loop below appends to it.
     */
    private static void assertLogcatPipedUntilItsListenerCloses(ServerSocket listener) throws Exception {
        Path log = Paths.get(System.getenv("LOGCAT_FILE"));
        byte[] original = Files.readAllBytes(log);
        List<ProcessHandle> logcat = new ArrayList<>();
        try (ServerSocket closing = listener) {
            listener.setSoTimeout(10000);
            try (Socket pipe = listener.accept()) {
                String line = new BufferedReader(new InputStreamReader(pipe.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertEquals(new String(original, StandardCharsets.UTF_8).trim(), line);
                // The logcat children are gathered while the pipe is still connected, so each can
                // be awaited after the listener closes.
                ProcessHandle.current().descendants()
                        .filter(p -> p.info().commandLine().orElse("").contains("/logcat")).forEach(logcat::add);
                assertFalse(logcat.isEmpty());
            }
            // The pipe ends, and ends its logcat, at its first write after the listener has gone.
            LogcatPipe pipe = LogcatPipe.getLogcatPipeSingleton();
            // Each appended line gives the pipe something to write, and writing after the listener
            // has closed ends it; the loop tries up to 100 times with 100 ms joins.
            for (int i = 0; i < 100 && pipe.isAlive(); i++) {
                Files.write(log, "12-16 08:00:01.000 I/Test( 1): more\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
                pipe.join(100);
            }
            assertFalse(pipe.isAlive());
            // Every logcat process found earlier must exit within 5 seconds, or get throws a
            // TimeoutException and fails the test.
            for (ProcessHandle process : logcat) process.onExit().get(5, TimeUnit.SECONDS);
        } finally {
            Files.write(log, original);
        }
    }
}
