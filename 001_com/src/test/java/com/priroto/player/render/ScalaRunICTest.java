package com.priroto.player.render;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.priroto.player.R;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.support.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScalaRunICTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    private final RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
    /**
     * Every HttpServer a test starts is added here so tearDown stops it, including the per-test
     * download server.
     */
    private final List<HttpServer> listeners = new ArrayList<>();
    /**
     * Request paths that reached the watchdog listener, in arrival order; waitFor takes them off
     * the front.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Distinct URLs loaded into the WebView, in order; the javascript: entries are callbacks the
     * activity sent to the page.
     */
    private final List<String> pageCalls = new ArrayList<>();
    private ActivityController<ScalaRunIC> page;
    private WebView webView;
    /**
     * Folder under the temp storage root where downloads are expected to land.
     */
    private File content;

    @Before
    public void setUp() throws Exception {
        // Unpacks player_android so that runcore/android/player.html exists; the first test
        // expects it as the loaded URL.
        assertTrue(Utils.unzip(app.getResources().openRawResource(R.raw.player_android), app.getFilesDir().getPath() + "/", true));
        // A fresh storage root per test keeps downloads and cache deletions from leaking between
        // tests.
        File storage = Files.createTempDirectory("storage").toFile();
        installConfig.setINSTALL_CONTENT_PATH(storage.getPath());
        content = new File(storage, "com.priroto.player/Content");
        // The singleton keeps values across tests, so a true left by the html5 test must be reset
        // before the next activity starts.
        runICConfig.setLOAD_HTML5TEST(false);
        runICConfig.setORIENTATION("landscape");
        // Fixed address where the activity reports its watchdog state; each path is queued and
        // answered 200 with no body, which is what the -1 length means.
        HttpServer watchdog = HttpServer.create(new InetSocketAddress("127.0.0.1", 9002), 0);
        watchdog.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        watchdog.start();
        listeners.add(watchdog);
    }

    @After
    public void tearDown() {
        // stop(0) frees the socket at once; without it the next setUp could not bind port 9002
        // again.
        for (HttpServer listener : listeners) listener.stop(0);
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so it is in its shown
        // state.
        page = Robolectric.buildActivity(ScalaRunIC.class).setup();
        webView = find((ViewGroup) page.get().getWindow().getDecorView());
        runPage(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null if the tree has
     * none.
     */
    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }

    /** Runs the main looper one task at a time, keeping each URL the page is given, until done. */
    private void runPage(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round drains every queued main-looper task and then sleeps 50 ms so that background
        // threads can post more; there are at most 300 rounds, about 15 s plus task time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                // The shadow keeps only the last loaded URL, so it is read after every single
                // task; a callback replaced by a later one in the same drain would otherwise be
                // lost. Repeats of the latest entry are recorded once.
                String url = shadowOf(webView).getLastLoadedUrl();
                if (url != null && (pageCalls.isEmpty() || !url.equals(pageCalls.get(pageCalls.size() - 1)))) pageCalls.add(url);
            }
            Thread.sleep(50);
        }
        // On timeout the failure message lists every URL seen so far.
        assertTrue(pageCalls.toString(), done.getAsBoolean());
    }

    /** Waits for the watchdog call to that path; the calls travel apart, so others may come first. */
    private boolean waitFor(String path) throws InterruptedException {
        // Each poll waits up to 10 s; other paths are taken and dropped, so false means 10 s
        // passed with no call at all.
        for (String next; (next = received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (next.equals(path)) return true;
        }
        return false;
    }

    private JavaScriptInterface js() {
        // The activity registers the interface under "ScalaJS"; the tests call its methods
        // directly, as page script would.
        return (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("ScalaJS");
    }

    @Test
    public void pageLoadsInItsOrientationReleasesTheWatchdogWhileShownAndAnswersItsKeys() throws Exception {
        open();
        assertEquals("file://" + app.getFilesDir().getPath() + "/runcore/android/player.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.get().getRequestedOrientation());
        // Being shown sends no_force_disable_watchdog, pausing sends force_disable_watchdog, and
        // resuming sends no_force_disable_watchdog again.
        assertTrue(waitFor("/no_force_disable_watchdog"));
        page.pause();
        assertTrue(waitFor("/force_disable_watchdog"));
        page.resume();
        assertTrue(waitFor("/no_force_disable_watchdog"));

        // restart() is expected to launch a fresh ScalaRunIC, which the shadow application records
        // as the next started activity.
        page.get().restart();
        assertEquals(ScalaRunIC.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A Ctrl then C key-down pair is expected to delete net5.ini from the player data folder
        // and kill the app's own process; ShadowProcess records the kill instead of ending the
        // test.
        File net5 = new File(installConfig.getINSTALL_PLAYER_DATA_PATH(), "net5.ini");
        net5.getParentFile().mkdirs();
        net5.createNewFile();
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
        page.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C));
        assertFalse(net5.exists());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void html5TestUrlIsLoadedInsteadOfThePlayerPage() throws Exception {
        // Set before open() because the URL is chosen while the activity starts; port 1 is never
        // contacted because the shadow WebView only records URLs.
        runICConfig.setLOAD_HTML5TEST(true);
        runICConfig.setHTML5TEST_URL("http://127.0.0.1:1/html5test");
        open();
        assertEquals("http://127.0.0.1:1/html5test", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoPlaysForThePageAndAMissingFileIsAnErrorThatFreesItsId() throws Exception {
        open();
        // A real four-byte file; playback details come from the ShadowMediaPlayer entry, 5000 ms
        // duration and 0 ms preparation delay, which getVideoDuration must return below.
        File video = new File(Files.createTempDirectory("media").toFile(), "clip.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // The ".missing" path has neither a file nor media info, so it must fail with
        // onVideoErrorWithID; reusing "v1" next shows the failure released that id.
        js().playVideo(video.getPath() + ".missing", "v1");
        runPage(() -> pageCalls.contains("javascript:onVideoErrorWithID(\"v1\")"));
        assertFalse(js().isPlayingVideo());

        js().playVideo(video.getPath(), "v1");
        // Waits until the player thread for "v1" exists and has a surface holder; surfaceCreated
        // is then called by hand so that playback starts.
        runPage(() -> page.get().mediaPlayerThreadPool.containsKey("v1") && page.get().mediaPlayerThreadPool.get("v1").getSurfaceHolder() != null);
        MediaPlayerThread player = page.get().mediaPlayerThreadPool.get("v1");
        player.surfaceCreated(player.getSurfaceHolder());
        assertTrue(js().isPlayingVideo());
        assertEquals(5000, js().getVideoDuration("v1"));
        assertTrue(js().getVideoPosition("v1") >= 0);

        // After stopping, the loop runs until isPlayingVideo turns false.
        js().stopVideo("v1", true, false);
        runPage(() -> !js().isPlayingVideo());
    }

    @Test
    public void downloadsLandInContentAndAFailedOneIsReportedOnlyAsAnError() throws Exception {
        // Port 0 picks a free port; only /clip.bin has a handler, so /missing.bin gets the
        // server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.bin", exchange -> {
            byte[] body = "media bytes".getBytes(StandardCharsets.UTF_8);
            // No length given: an HTTP/1.1 request gets the body in chunks.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        listeners.add(server);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        open();

        // Success is reported as onFileDownloadCompletion with the source URL, and the file is
        // written under content with the given name.
        js().downloadFile(base + "/clip.bin", "clip.bin");
        runPage(() -> pageCalls.contains("javascript:onFileDownloadCompletion(\"" + base + "/clip.bin\")"));
        assertEquals("media bytes", new String(Files.readAllBytes(new File(content, "clip.bin").toPath()), StandardCharsets.UTF_8));
        assertTrue(js().cachedFileExists("clip.bin"));

        js().downloadFile(base + "/missing.bin", "missing.bin");
        // Matched by prefix because the error call carries more arguments after the URL.
        runPage(() -> pageCalls.stream().anyMatch(u -> u.startsWith("javascript:onFileDownloadError(\"" + base + "/missing.bin\"")));
        // Waits and drains once more, so that a late completion callback for the failed download
        // would be recorded before the check.
        Thread.sleep(500);
        runPage(() -> true);
        assertFalse(pageCalls.contains("javascript:onFileDownloadCompletion(\"" + base + "/missing.bin\")"));

        // https to a plain HTTP port cannot complete a TLS handshake, so an error is expected and
        // no file is written.
        String secure = "https://127.0.0.1:" + server.getAddress().getPort() + "/clip.bin";
        js().downloadFile(secure, "secure.bin");
        runPage(() -> pageCalls.stream().anyMatch(u -> u.startsWith("javascript:onFileDownloadError(\"" + secure + "\"")));
        assertFalse("not fetched in clear", new File(content, "secure.bin").exists());

        js().deleteCachedFile("clip.bin");
        assertFalse(js().cachedFileExists("clip.bin"));
        new File(content, "other.bin").createNewFile();
        // The content folder must still exist but be empty; list() would return null if the folder
        // itself were removed.
        js().deleteAllCachedFiles();
        assertEquals(0, content.list().length);
    }

    @Test
    public void mediaServerCheckOfAnIadeaPageEndsWhenThePageStops() throws Exception {
        // The manufacturer lives in a shared singleton, so it is restored in finally whether or
        // not the test passes.
        String manufacturer = installConfig.getMANUFACTURER();
        installConfig.setMANUFACTURER("iadea");
        try {
            open();
            // The thread is looked up by its class name; get() fails the test if no live
            // CheckIfKillMediaServerNeeded thread was started.
            Thread check = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getClass().getSimpleName().equals("CheckIfKillMediaServerNeeded") && t.isAlive()).findFirst().get();
            // Stopping the page must end the check thread within the 5 s join.
            page.pause().stop();
            check.join(5000);
            assertFalse(check.isAlive());
        } finally {
            installConfig.setMANUFACTURER(manufacturer);
        }
    }

    @Test
    public void deviceScreenLoggingAndMaintenanceCallsReachTheHost() throws Exception {
        open();
        assertEquals(Build.MODEL, js().getModel());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, js().getScreenWidth());

        // The level is read back from the logback root logger, then set to debug so the root level
        // does not stay at error for later tests.
        js().setLoggerLevel("error");
        assertEquals(ch.qos.logback.classic.Level.ERROR,
                ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).getLevel());
        js().setLoggerLevel("debug");

        // Each maintenance call is expected to start a service by action name with its argument as
        // an extra; getNextStartedService returns them in start order.
        js().doReboot("nightly");
        Intent reboot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.maintenance.RebootService", reboot.getAction());
        assertEquals("nightly", reboot.getStringExtra("schedule"));
        js().setTime(1700000000000L, "Asia/Tokyo");
        Intent time = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.maintenance.DateTimeService", time.getAction());
        assertEquals("Asia/Tokyo", time.getStringExtra("timezone"));
    }
}
