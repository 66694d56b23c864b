package com.priroto.player.configui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priroto.player.configui.config.InstallConfig;
import com.priroto.player.configui.support.HttpCallback;
import com.priroto.player.configui.support.HttpPostString;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigUiTest {

    /**
     * Fields save_config requires; config() fills each one, and leaving any out must make the save
     * fail.
     */
    private static final String[] REQUIRED = {"cm_url", "username", "password", "network_name", "player_name",
            "player_uuid", "runic_hw_accelerated", "reuse_mediaplayer", "runic_fullscreen", "ntp_check_enable",
            "apk_autostart", "auto_unlock", "force_video_fullscreen", "force_legacy_video_mode", "nightly_reboot",
            "nightly_reboot_time", "player_admin_panel", "player_stat", "player_watchdog", "orientation",
            "watchdog_network", "watchdog_network_time", "watchdog_network_reboot_times", "watchdog_network_action"};

    private final Context app = RuntimeEnvironment.getApplication();
    private File data;
    private ActivityController<ConfigicWebview> page;
    private HttpServer listener;
    /**
     * One "METHOD path body" line per request that reached the listen() server.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // A fresh player data folder per test, so net5.ini written by one test is never read by
        // another.
        data = Files.createTempDirectory("player_data").toFile();
        InstallConfig.getInstallConfigSingleton().setINSTALL_PLAYER_DATA_PATH(data.getPath());
    }

    @After
    public void tearDown() {
        // Both the page's service and the listener use fixed ports that the next test binds again.
        if (page != null) page.pause().stop().destroy();
        if (listener != null) listener.stop(0);
    }

    @Test
    public void launcherInstallsThePageOnceThenOpensIt() throws Exception {
        // First launch: nothing is installed yet, so configic.html and an install.ini containing
        // "VERSION = 1" must appear before ConfigicWebview starts.
        Robolectric.buildActivity(InstallActivity.class).setup();
        Intent next = waitForActivity();
        assertEquals(ConfigicWebview.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(app.getFilesDir(), "configic.html").exists());
        String ini = new String(Files.readAllBytes(new File(app.getFilesDir(), "install.ini").toPath()), StandardCharsets.UTF_8);
        assertTrue(ini, ini.contains("VERSION = 1\n"));

        // configic.html is removed to show the second launch does not install again; install.ini
        // is already there, so the activity goes straight to the page and finishes itself.
        new File(app.getFilesDir(), "configic.html").delete();
        InstallActivity second = Robolectric.buildActivity(InstallActivity.class).setup().get();
        assertEquals(ConfigicWebview.class.getName(), waitForActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
        assertFalse("no second install", new File(app.getFilesDir(), "configic.html").exists());
    }

    @Test
    public void installThatCannotWriteInstallIniReportsTheFailure() throws Exception {
        // A non-empty folder at install.ini.tmp is in the way of writing that path; the page must
        // still open and the failure must show as a toast.
        new File(app.getFilesDir(), "install.ini.tmp/in-the-way").mkdirs();
        Robolectric.buildActivity(InstallActivity.class).setup();
        assertEquals(ConfigicWebview.class.getName(), waitForActivity().getComponent().getClassName());
        // The toast is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Install Failed. Please check logs.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLoadsFromFilesAndGetConfigReturnsNet5Decrypted() throws Exception {
        // LOGIN and ENCRYPTION_KEY are stored in enc(...) form and PASSWORD in plain text;
        // get_config must return the first two decrypted and the password unchanged.
        Files.write(new File(data, "net5.ini").toPath(), ("[Scala]\nLOGIN=enc(2f293f28)\nPASSWORD=plain\n"
                + "PLAYER_NAME=lobby\nENCRYPTION_KEY=enc(570f45)\n").getBytes(StandardCharsets.UTF_8));
        openPage();
        // The content view's first child is the top layout, and the WebView is its first child.
        ViewGroup top = (ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) top.getChildAt(0);
        assertEquals("file://" + app.getFilesDir().getAbsolutePath() + "/configic.html", shadowOf(webView).getLastLoadedUrl());

        JSONObject config = new JSONObject(call("GET", "/get_config", null)).getJSONObject("config");
        assertEquals("user", config.getString("username"));
        assertEquals("plain", config.getString("password"));
        assertEquals("lobby", config.getString("player_name"));
        assertEquals("k3y", config.getString("encryption_key"));
    }

    @Test
    public void saveConfigWritesNet5KeepsCustomKeysReloadsTheWatchdogAndReadsBack() throws Exception {
        // MY_CUSTOM is not a form field; saving must keep it in the file.
        Files.write(new File(data, "net5.ini").toPath(), "[Scala]\nPLAYER_NAME=old\nMY_CUSTOM=keep\n".getBytes(StandardCharsets.UTF_8));
        // Plays the watchdog on 9002, which must be asked to reload its config after the save.
        listen(9002);
        openPage();
        JSONObject config = config("false");
        config.put("encryption_key", "k3y");
        assertEquals("success", call("POST", "/save_config", new JSONObject().put("config", config).toString()));

        List<String> net5 = Files.readAllLines(new File(data, "net5.ini").toPath(), StandardCharsets.UTF_8);
        assertEquals("[Scala]", net5.get(0));
        assertTrue(net5.contains("PLAYER_NAME=hall"));
        assertTrue(net5.contains("MY_CUSTOM=keep"));
        // Login and key must be written back wrapped in enc(...) without their plain text.
        assertTrue(net5.stream().anyMatch(l -> l.startsWith("LOGIN=enc(") && !l.contains("bob")));
        assertTrue(net5.stream().anyMatch(l -> l.startsWith("ENCRYPTION_KEY=enc(") && !l.contains("k3y")));
        // The reload is a GET with an empty body, so the recorded line ends in a space.
        assertEquals("GET /reload_config_watchdog ", received.poll(10, TimeUnit.SECONDS));

        // Reading back proves the save and the decryption round-trip to the values sent.
        JSONObject back = new JSONObject(call("GET", "/get_config", null)).getJSONObject("config");
        assertEquals("bob", back.getString("username"));
        assertEquals("s3cret", back.getString("password"));
        assertEquals("k3y", back.getString("encryption_key"));
    }

    @Test
    public void saveConfigWithAMissingFieldFails() throws Exception {
        openPage();
        JSONObject config = config("false");
        config.remove("orientation");
        // post() is used instead of call() because getInputStream throws on a 500; the error text
        // is read from getErrorStream.
        HttpURLConnection con = post("/save_config", new JSONObject().put("config", config).toString());
        assertEquals(500, con.getResponseCode());
        assertTrue(new String(con.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("Failed:"));
    }

    @Test
    public void saveWithRestartAsksNeticToStopThePlayerAndCloses() throws Exception {
        // A fake running player process makes the restart path try to stop it, first by asking
        // netic, here the listener on 9091.
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo("com.priroto.player", 4242, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(player));
        listen(9091);
        openPage();
        assertEquals("success", call("POST", "/save_config", new JSONObject().put("config", config("true")).toString()));
        // The body must be "caller=configui"; trim drops the trailing space.
        assertEquals("POST /shutdown_android_player caller=configui", received.poll(10, TimeUnit.SECONDS).trim());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void restartWithNeitherNeticNorThePlayerShowsTheLaunchFailure() throws Exception {
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo("com.priroto.player", 4242, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(player));
        openPage();
        assertEquals("success", call("POST", "/save_config", new JSONObject().put("config", config("true")).toString()));
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to launch ScalaPlayer"));
    }

    /** The server keeps the connection open after its reply, as a keep-alive server does. */
    @Test
    public void postEndsAtItsStatusAndReportsOneOutcome() throws Exception {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        HttpCallback cb = new HttpCallback() {
            public void onSuccess(String s) { outcomes.add("success"); }
            public void onFailure(Exception e) { outcomes.add("failure"); }
        };
        // A raw socket lets the test reply and still keep the connection open, as a keep-alive
        // server would.
        try (ServerSocket netic = new ServerSocket(0)) {
            netic.setSoTimeout(10000);
            String[] replies = {"200 OK", "500 Internal Server Error"};
            for (int n = 0; n < replies.length; n++) {
                // "caller=configuré" is 16 characters but 17 UTF-8 bytes, so the Content-Length
                // check proves bytes are counted.
                new HttpPostString(cb, "caller=configuré", "http://127.0.0.1:" + netic.getLocalPort() + "/shutdown_android_player")
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                try (Socket s = netic.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    int length = -1;
                    // Reads request headers up to the blank line; the body is left unread.
                    for (String line; !(line = in.readLine()).isEmpty(); ) {
                        if (line.startsWith("Content-Length: ")) length = Integer.parseInt(line.substring(16));
                    }
                    assertEquals("caller=configuré".getBytes(StandardCharsets.UTF_8).length, length);
                    // The reply ends at Content-Length 0 while the socket stays open, so the task
                    // must finish from the status alone, not from the connection closing.
                    s.getOutputStream().write(("HTTP/1.1 " + replies[n] + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    // Idles up to 100 rounds of 50 ms until outcome number n has arrived.
                    for (int i = 0; i < 100 && outcomes.size() <= n; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(50);
                    }
                }
            }
        }
        // A last wait and idle lets any extra callback show; the exact list proves one outcome per
        // request, success for 200 and failure for 500.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("success", "failure"), outcomes);
    }

    @Test
    public void cancelClosesThePage() throws Exception {
        openPage();
        assertEquals("success", call("GET", "/cancel", null));
        assertTrue(page.get().isFinishing());
    }

    /**
     * Every required field is set to "x", then username, password and player_name get real values;
     * quit is always "false".
     */
    private JSONObject config(String restart) throws Exception {
        JSONObject config = new JSONObject();
        for (String name : REQUIRED) config.put(name, "x");
        config.put("username", "bob").put("password", "s3cret").put("player_name", "hall");
        return config.put("restart", restart).put("quit", "false");
    }

    private void openPage() {
        page = Robolectric.buildActivity(ConfigicWebview.class).setup();
    }

    /**
     * Each round advances the main looper's clock by 50 ms and sleeps 50 ms of real time, so both
     * posted delays and work on other threads can finish; it fails after 200 rounds.
     */
    private Intent waitForActivity() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }

    private void listen(int port) throws Exception {
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The whole request body is read before replying, so the recorded line holds it.
        listener.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        listener.start();
    }

    private static HttpURLConnection post(String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:19001" + path).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return con;
    }

    private static String call(String method, String path, String body) throws Exception {
        // A null body means a plain GET; any body goes through post(), so such requests are always
        // POST.
        HttpURLConnection con = body == null
                ? (HttpURLConnection) new URL("http://127.0.0.1:19001" + path).openConnection() : post(path, body);
        // getInputStream throws on an error status, so call() suits only requests expected to
        // succeed.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
