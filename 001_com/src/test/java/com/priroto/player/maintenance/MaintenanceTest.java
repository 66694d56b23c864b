/*
 * Checks the maintenance services and crash handling. The subjects are DateTimeService setting the
 * zone and time, RebootService's schedules, RetrieveLogcatService zipping a dump and handing it
 * on, BillingLogService's PUT upload, HttpPostString's single outcome, SetMaintenanceJobStatus
 * reporting flag files, CustomExceptionHandler and AnrWatchdog. start() checks that the action
 * resolves to the expected service, then runs onStartCommand directly. All HTTP listeners feed one
 * queue of "path body" strings, which poll(path) reads while skipping other paths. Reboot requests
 * are seen as live Utils.RebootThread instances and as the PowerManager reboot count, and su
 * commands are read back from the SU_LOG file. RunICConfig and InstallConfig are singletons, so
 * setUp and the tests that change them reset their values.
 */
package com.priroto.player.maintenance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import com.priroto.player.CustomExceptionHandler;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.support.AnrError;
import com.priroto.player.support.AnrWatchdog;
import com.priroto.player.support.HttpCallback;
import com.priroto.player.support.HttpPostString;
import com.priroto.player.support.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File data = new File(InstallConfig.getInstallConfigSingleton().getINSTALL_PLAYER_DATA_PATH());
    private final RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
    private final List<HttpServer> listeners = new ArrayList<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private File suLog;

    @Before
    public void setUp() {
        // The Log and Internal folders must exist before the tests write billing.db3 or expect
        // logcat files in them.
        new File(data, "Log").mkdirs();
        new File(data, "Internal").mkdirs();
        suLog = new File(System.getenv("SU_LOG"));
        // Clearing the su log lets alarmCommands start from this test's commands; threads of
        // earlier tests are stopped in tearDown.
        suLog.delete();
        // Both flags live in the RunICConfig singleton and would otherwise carry over from a
        // previous test.
        runICConfig.setROOTED_DEVICE_MODE(false);
        runICConfig.setPLAYER_REBOOTING_OR_UPDATING(false);
    }

    /** An interrupted RebootThread still runs its su commands; they land before the next test. */
    @After
    public void tearDown() throws InterruptedException {
        for (HttpServer listener : listeners) listener.stop(0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Utils.RebootThread) {
                t.interrupt();
                // Waits up to 10 seconds for each reboot thread to finish.
                t.join(10000);
            }
        }
    }

    private void listen(int port) throws Exception {
        listen(port, uri -> "");
    }

    /**
     * answers maps the full request URI, query included, to a reply body. An empty body is sent
     * with length -1, which means no body at all, and each request is recorded as its path and
     * trimmed body.
     */
    private void listen(int port, java.util.function.Function<String, String> answers) throws Exception {
        HttpServer listener = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        listener.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Connection", "close");
            received.add(exchange.getRequestURI().getPath() + " " + body.trim());
            byte[] answer = answers.apply(exchange.getRequestURI().toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        listener.start();
        listeners.add(listener);
    }

    /** The next message to that path; calls left from an earlier test may come first. */
    private String poll(String path) throws InterruptedException {
        // Waits up to 15 seconds for each message and drops those for other paths; null means
        // nothing arrived within that time.
        for (String next; (next = received.poll(15, TimeUnit.SECONDS)) != null; ) {
            if (next.startsWith(path + " ")) return next;
        }
        return null;
    }

    /**
     * extras come as name, value pairs. The resolve check proves the action is declared for that
     * service class before the service is built and started directly.
     */
    private void start(Class<? extends android.app.Service> type, String action, String... extras) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        assertEquals(type.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** The su commands on /dev/alarm; threads of other tests may send su theirs meanwhile. */
    private List<String> alarmCommands() {
        try {
            // A missing file means no su command has run yet; lines that do not mention /dev/alarm
            // are dropped.
            List<String> commands = suLog.exists() ? Files.readAllLines(suLog.toPath()) : new ArrayList<String>();
            commands.removeIf(command -> !command.contains("/dev/alarm"));
            return commands;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries at 50 ms, about 10 seconds, then a final check, so a condition met on
        // the last moment still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private int reboots() {
        // The shadow counts PowerManager.reboot calls for the application, so the count grows
        // across a test.
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    /**
     * Searches for about 5 seconds. Interrupted threads are skipped, so after a test interrupts
     * one reboot thread it finds only the next.
     */
    private static Thread rebootThread() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof Utils.RebootThread && t.isAlive() && !t.isInterrupted()) return t;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void dateTimeServiceSetsTheZoneAndOpensDevAlarmInRootedMode() throws Exception {
        String action = "com.priroto.player.maintenance.DateTimeService";
        // Not rooted: setting the zone and time must leave no /dev/alarm chmod in the su log.
        start(DateTimeService.class, action, "time", "1700000000000", "timezone", "Asia/Tokyo");
        waitFor(() -> TimeZone.getDefault().getID().equals("Asia/Tokyo"));
        assertFalse(alarmCommands().contains("chmod 666 /dev/alarm"));

        runICConfig.setROOTED_DEVICE_MODE(true);
        // Rooted, but with an empty time: the zone changes and no su command reaches /dev/alarm.
        start(DateTimeService.class, action, "time", "", "timezone", "Europe/Paris");
        waitFor(() -> TimeZone.getDefault().getID().equals("Europe/Paris"));
        assertTrue("an empty time sets only the zone", alarmCommands().isEmpty());

        start(DateTimeService.class, action, "time", "1700000000000", "timezone", "");
        // With a time, the device is opened with 666 and set back to 664, exactly these two
        // commands in this order.
        waitFor(() -> alarmCommands().size() == 2);
        assertEquals(List.of("chmod 666 /dev/alarm", "chmod 664 /dev/alarm"), alarmCommands());

        // Cleared so the next pair is counted alone; an unparseable time goes another way but must
        // leave the same pair.
        suLog.delete();
        start(DateTimeService.class, action, "time", "not-a-time", "timezone", "");
        waitFor(() -> alarmCommands().size() == 2);
        assertEquals("the su date route restores it too", List.of("chmod 666 /dev/alarm", "chmod 664 /dev/alarm"), alarmCommands());
    }

    @Test
    public void rebootServiceReboots_nowForAFrozenPage_afterTheFlagFileForAJob_notNightlyWhenTurnedOff() throws Exception {
        String action = "com.priroto.player.maintenance.RebootService";
        // from_restart_runic reboots at once. Interrupting the found thread lets the next
        // rebootThread() call find only the new one.
        start(RebootService.class, action, "schedule", "from_restart_runic");
        Thread reboot = rebootThread();
        waitFor(() -> reboots() == 1);
        reboot.interrupt();

        start(RebootService.class, action, "schedule", "now", "uuid", "u-1", "offset", "3");
        // now writes the uuid and offset extras as key=value lines to the reboot flag file, the
        // format that SetMaintenanceJobStatus reports below.
        assertEquals("uuid=u-1\noffset=3\n", new String(Files.readAllBytes(new File(data, "reboot").toPath()), StandardCharsets.UTF_8));
        reboot = rebootThread();
        waitFor(() -> reboots() == 2);
        reboot.interrupt();

        // With no_nightly_reboot present, the nightly schedule starts no thread, so rebootThread()
        // waits its full 5 seconds and returns null, and the count stays 2.
        new File(data, "no_nightly_reboot").createNewFile();
        start(RebootService.class, action, "schedule", "nightly");
        assertNull(rebootThread());
        assertEquals(2, reboots());
    }

    @Test
    public void retrieveLogcatZipsTheDumpAndRetriesHandingItToNetic() throws Exception {
        // Port 1 has no listener, so the upload URL is never contacted here. What is checked is
        // the hand-over of the zip path and URL, with the space and & in the query intact.
        start(RetrieveLogcatService.class, "com.priroto.player.maintenance.RetrieveLogcatService",
                "url", "http://127.0.0.1:1/upload?dir=logs&name=a b", "auth", "a", "uuid", "u-2", "offset", "4", "schedule", "now");
        File zip = new File(data, "Log/logcat.zip");
        // The zip is written in the background, so this waits up to about 5 seconds for the file.
        for (int i = 0; i < 100 && !zip.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Nothing listens on 9090 until after this pause, so the first hand-over attempt fails,
        // and the message polled below comes from a later try.
        Thread.sleep(1000);
        listen(9090);
        shadowOf(Looper.getMainLooper()).idle();
        // The values are form-encoded: ':' becomes %3A, '/' %2F, '?' %3F, '&' %26, '=' %3D, and
        // the space in "a b" becomes '+'.
        assertEquals("/upload_logcat logcat_path=" + URLEncoder.encode(InstallConfig.getInstallConfigSingleton().getINSTALL_PLAYER_DATA_PATH()
                + "/Log/logcat.zip", "UTF-8") + "&url=http%3A%2F%2F127.0.0.1%3A1%2Fupload%3Fdir%3Dlogs%26name%3Da+b&job_uuid=u-2&offset=4",
                poll("/upload_logcat"));
        try (ZipFile z = new ZipFile(zip)) {
            // The zip's first entry holds the dump, which must include the device's logcat line.
            String dump = new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(dump, dump.contains("logcat line from the device"));
        }
    }

    @Test
    public void billingLogServicePutsTheBillingDatabaseWithItsAuthorization() throws Exception {
        byte[] billing = "billing records".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(data, "Internal/billing.db3").toPath(), billing);
        AtomicReference<String> head = new AtomicReference<>();
        AtomicReference<byte[]> body = new AtomicReference<>();
        // A raw socket lets the test control every byte of the exchange, including an interim
        // reply and a final reply split in two.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread serve = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so the body bytes can be rebuilt
                    // unchanged from the chars read.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder headers = new StringBuilder();
                    for (String line; !(line = in.readLine()).isEmpty(); ) headers.append(line).append('\n');
                    head.set(headers.toString());
                    OutputStream out = s.getOutputStream();
                    // The 100 Continue is sent before the body is read, for a client that waits
                    // for it before sending the body.
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    char[] chars = new char[billing.length];
                    // read may return fewer chars than asked, so this loops until the whole body
                    // length has arrived.
                    for (int n = 0; n < chars.length; ) n += in.read(chars, n, chars.length - n);
                    body.set(new String(chars).getBytes(StandardCharsets.ISO_8859_1));
                    // The final reply comes in two parts, on a connection the server keeps open.
                    out.write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    Thread.sleep(200);
                    out.write("Content-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // Holds the connection open. The interrupt sent after the success log ends
                    // this sleep, and the empty InterruptedException catch lets the thread end
                    // quietly.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            serve.start();
            start(BillingLogService.class, "com.priroto.player.maintenance.BillingLogService",
                    "days", "2", "url", "http://127.0.0.1:" + server.getLocalPort() + "/billing", "auth", "Basic dXNlcg==");
            // Waits up to about 5 seconds for the success log, idling the main looper each round
            // so any posted callback can log.
            for (int i = 0; i < 100 && ShadowLog.getLogsForTag("BillingLogService").stream().noneMatch(l -> l.msg.contains("Succeed to PUT")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            serve.interrupt();
            serve.join(10000);
        }
        // The request line must be a PUT to /billing, the auth extra must arrive unchanged as the
        // Authorization header, and the body must equal the file's bytes.
        assertTrue(head.get(), head.get().startsWith("PUT /billing HTTP/1.1\n"));
        assertTrue(head.get(), head.get().contains("Authorization: Basic dXNlcg==\n"));
        assertArrayEquals(billing, body.get());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingLogService");
        assertTrue(logs.stream().anyMatch(l -> l.msg.contains("Succeed to PUT")));
        assertFalse(logs.stream().anyMatch(l -> l.msg.contains("Failed to upload the billing logs")));
    }

    @Test
    public void billingUploadRefusedReportsTheFailureOnly() throws Exception {
        Files.write(new File(data, "Internal/billing.db3").toPath(), new byte[] {1, 2, 3});
        // Port 1 refuses the connection, so this upload fails.
        start(BillingLogService.class, "com.priroto.player.maintenance.BillingLogService",
                "days", "1", "url", "http://127.0.0.1:1/billing", "auth", "x");
        // More than one log line means the service got past its first message; the pause and idle
        // then let a late callback log before the checks.
        waitFor(() -> ShadowLog.getLogsForTag("BillingLogService").size() > 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingLogService");
        assertTrue(logs.stream().anyMatch(l -> l.msg.contains("Failed to upload the billing logs")));
        assertFalse(logs.stream().anyMatch(l -> l.msg.contains("Succeed to PUT")));

        // A secure URL is not sent over the plain connection, credentials included.
        try (ServerSocket server = new ServerSocket(0)) {
            // accept waits 3 seconds, and a timeout is the passing case, since it means no
            // connection arrived.
            server.setSoTimeout(3000);
            start(BillingLogService.class, "com.priroto.player.maintenance.BillingLogService",
                    "days", "1", "url", "https://127.0.0.1:" + server.getLocalPort() + "/billing", "auth", "x");
            try (Socket s = server.accept()) {
                fail("the upload went out in clear");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    /** The server keeps the connection open after its reply, as a keep-alive server does. */
    @Test
    public void postEndsAtItsStatusAndReportsOneOutcome() throws Exception {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // Records each callback in order; any extra or missing call breaks the exact two-entry
        // list checked at the end.
        HttpCallback cb = new HttpCallback() {
            public void onFailure(Exception e) { outcomes.add("failure"); }
            public void onSuccess(String reply) { outcomes.add("success"); }
        };
        try (ServerSocket netic = new ServerSocket(0)) {
            netic.setSoTimeout(10000);
            String[] replies = {"200 OK", "500 Internal Server Error"};
            for (int n = 0; n < replies.length; n++) {
                // One request per reply in replies, first answered 200 and then 500; the body
                // carries a non-ASCII character.
                new HttpPostString(cb, "msg=déjà", "http://127.0.0.1:" + netic.getLocalPort() + "/set_job_status")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                try (Socket s = netic.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // Reads the request headers up to the blank line and leaves the body unread.
                    while (!in.readLine().isEmpty()) { }
                    s.getOutputStream().write(("HTTP/1.1 " + replies[n] + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // The outcome must be recorded while this socket is still open, so the post
                    // has to end at the status line and not wait for the connection to close.
                    for (int i = 0; i < 100 && outcomes.size() <= n; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                }
            }
        }
        // The pause and idle give a late second callback time to appear, which the exact list
        // check would catch.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success", "failure"), outcomes);
    }

    @Test
    public void jobStatusesOfTheFlagFilesReachNetic() throws Exception {
        // reboot holds uuid and offset, and apk_update adds svn; svn=7 matches REVISION = 7 in
        // install.ini, which goes with the reported success.
        Files.write(new File(data, "reboot").toPath(), "uuid=u-r\noffset=1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "apk_update").toPath(), "uuid=u-a\nsvn=7\noffset=2\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), "install.ini").toPath(), "REVISION = 7\n".getBytes(StandardCharsets.UTF_8));
        listen(9090);
        // Constructing it is enough to send the reports. The two posts may arrive in either order,
        // so both are collected before the checks.
        new SetMaintenanceJobStatus();
        List<String> statuses = new ArrayList<>();
        for (int i = 0; i < 2; i++) statuses.add(poll("/set_job_status"));
        assertTrue(statuses.toString(), statuses.contains("/set_job_status job_type=0&job_uuid=u-r&job_state=3&offset=1&msg=ANDROID_REBOOT_SUCCEED"));
        assertTrue(statuses.toString(), statuses.contains("/set_job_status job_type=2&job_uuid=u-a&job_state=3&offset=2&msg=ANDROID_APK_UPDATE_SUCCEED"));
    }

    @Test
    public void firmwareStatusComesFromTheDeviceApiOrTheFirmwareProperty() throws Exception {
        InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
        Files.write(new File(data, "firmware_update").toPath(), "uuid=u-f\nversion=2.0\noffset=5\n".getBytes(StandardCharsets.UTF_8));
        listen(9090);
        // Port 8080 answers the token request, then the firmware info only for token t1, with
        // version 2.0; any other URI gets an empty body.
        listen(8080, uri -> uri.startsWith("/v2/oauth2/token") ? "{\"access_token\":\"t1\"}"
                : uri.equals("/v2/system/firmwareInfo?access_token=t1") ? "{\"firmwareVersion\":\"2.0\"}" : "");
        // With iadea, the version from the device API equals the 2.0 in the flag file, which gives
        // state 3 and the IADEA success message.
        installConfig.setMANUFACTURER("iadea");
        new SetMaintenanceJobStatus();
        assertEquals("/set_job_status job_type=3&job_uuid=u-f&job_state=3&offset=5&msg=ANDROID_IADEA_FIRMWARE_UPDATE_SUCCEED", poll("/set_job_status"));

        installConfig.setMANUFACTURER("generic");
        installConfig.setMANUFACTURER_EXTRAS("ws_m4302c");
        // For generic with this extra, the version comes from the ro.product.firmware property.
        // 1.9 differs from 2.0, so the report has job_type 4 and state 4, and only its prefix is
        // checked.
        ShadowSystemProperties.override("ro.product.firmware", "1.9");
        new SetMaintenanceJobStatus();
        assertTrue(poll("/set_job_status").startsWith("/set_job_status job_type=4&job_uuid=u-f&job_state=4&offset=5&msg="));
        // InstallConfig is shared with later tests, so the extras are cleared by hand;
        // MANUFACTURER is left at generic.
        installConfig.setMANUFACTURER_EXTRAS("");
    }

    @Test
    public void crashIsReportedToNeticAndLogcatDumped() throws Exception {
        listen(9090);
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced by a recorder, so handing the crash on does not end the
        // test process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        IllegalStateException boom = new IllegalStateException("boom");
        try {
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals("the system handler ends the process", Arrays.asList(boom), handedOn);
            // A ClassNotFoundException is not handed on, so the recorded list stays at one, and a
            // reboot thread starts instead.
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), new ClassNotFoundException("com.priroto.Missing"));
            assertTrue("a class missing at startup asks for the reboot", rebootThread() != null);
            assertEquals(1, handedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crash report is posted to the 9090 listener, with the exception message after
        // "Error=".
        assertEquals("/log_error msg=The APK crashed unexpectedly, logcat has been dump in the Log folder. Error=boom",
                poll("/log_error"));
        // The dump is written in the background and must contain the device's logcat line.
        waitFor(() -> new File(data, "Log/logcat.log").exists());
        assertTrue(new String(Files.readAllBytes(new File(data, "Log/logcat.log").toPath()), StandardCharsets.UTF_8)
                .contains("logcat line from the device"));
    }

    @Test
    public void stalledMainLooperRaisesAnrErrorAndAsksForTheReboot() throws Exception {
        AtomicReference<Throwable> raised = new AtomicReference<>();
        // Built with 200 and true; with these, the test expects both an AnrError and a reboot
        // thread.
        AnrWatchdog watchdog = new AnrWatchdog(200, "test", true);
        // The error thrown by the watchdog thread reaches this handler, not the default one, and
        // is kept for the check.
        watchdog.setUncaughtExceptionHandler((t, e) -> raised.set(e));
        watchdog.start();
        // The main looper of this test does not run while the test sleeps, as a stalled one.
        watchdog.join(5000);
        // join returns once the watchdog has ended by throwing, or after 5 seconds, in which case
        // nothing was raised and this check fails.
        assertTrue(raised.get() instanceof AnrError);
        assertTrue(rebootThread() != null);
    }
}
