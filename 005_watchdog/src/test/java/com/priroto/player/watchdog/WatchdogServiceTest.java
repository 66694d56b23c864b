/*
 * Robolectric tests for WatchdogService, its start at boot through AutostartListener, and its HTTP
 * endpoints on local port 9002. The tests share state: the InstallConfig and WatchdogDao
 * singletons, the folder target/watchdog-data with its net5.ini, and the service's static running
 * flag, which setUp clears by reflection before every test. The service's threads and its inner
 * CheckHeartbeatOverdue class are reached by reflection. startService waits until the check thread
 * exists before a test calls the endpoints, and tearDown destroys whatever service the test
 * started.
 */
package com.priroto.player.watchdog;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.priroto.player.watchdog.config.InstallConfig;
import com.priroto.player.watchdog.db.WatchdogDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchdogServiceTest {

    /**
     * A fixed folder kept between runs, so setUp removes the apk_update and do_logcat_dump markers
     * an earlier test may have left.
     */
    private static final File DATA = new File("target/watchdog-data").getAbsoluteFile();
    /**
     * Heartbeats are stored as System.currentTimeMillis values, so ages are counted in these
     * milliseconds.
     */
    private static final long MINUTE = 60000;

    private final InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    private ServiceController<WatchdogService> controller;

    @Before
    public void setUp() throws Exception {
        new File(DATA, "Log").mkdirs();
        new File(DATA, "Internal").mkdirs();
        new File(DATA, "apk_update").delete();
        new File(DATA, "do_logcat_dump").delete();
        installConfig.setINSTALL_PLAYER_DATA_PATH(DATA.getPath());
        installConfig.setFORCE_DISABLE_WATCHDOG(false);
        installConfig.setENABLE_WATCHDOG(true);
        installConfig.setMANUFACTURER("Not Set");
        // running is static, hence the null target.
        setField(null, "running", false);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void bootStartsTheServiceInRebootMode() throws InterruptedException {
        new AutostartListener().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        // Advances looper time and real time in steps of 50 ms, up to 100 times, until a started
        // service shows up.
        for (int i = 0; i < 100 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Thread.sleep(50);
        }
        assertNotNull(started);
        assertEquals("com.priroto.player.watchdog.WatchdogService", started.getAction());
        assertEquals("reboot", started.getStringExtra("mode"));
        assertEquals(WatchdogService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void enabledServiceStoresHeartbeatsAndAnswersItsEndpoints() throws Exception {
        // net5.ini must exist before the start; without it the core thread keeps waiting, as
        // destroyedServiceLeavesItsWaitAndStartsAgain shows.
        writeNet5("ENABLE_WATCHDOG=true");
        startService();
        assertEquals("success", get("/apk_heartbeat"));
        assertEquals("success", get("/netic_heartbeat"));
        assertEquals("success", get("/runic_heartbeat"));
        // The stored apk heartbeat is a millisecond time, so it must lie within a minute of now.
        long apk = Long.parseLong(WatchdogDao.getWdDaoSingleton().getWdEntry().getApk_heartbeat());
        assertTrue(Math.abs(System.currentTimeMillis() - apk) < MINUTE);
        assertNotNull(WatchdogDao.getWdDaoSingleton().getWdEntry().getRunic_heartbeat());

        // These two endpoints switch FORCE_DISABLE_WATCHDOG in the shared InstallConfig.
        assertEquals("success", get("/force_disable_watchdog"));
        assertTrue(installConfig.isFORCE_DISABLE_WATCHDOG());
        assertEquals("success", get("/no_force_disable_watchdog"));
        assertFalse(installConfig.isFORCE_DISABLE_WATCHDOG());

        // Any value other than true, here off, reads as disabled after the reload.
        writeNet5("ENABLE_WATCHDOG=off");
        assertEquals("success", get("/reload_config_watchdog"));
        assertFalse(installConfig.isENABLE_WATCHDOG());
    }

    @Test
    public void disabledServiceStopsItself() throws Exception {
        writeNet5("ENABLE_WATCHDOG=false");
        controller = Robolectric.buildService(WatchdogService.class, new Intent().putExtra("mode", "player")).create().startCommand(0, 1);
        // Polls up to 5 s for the service to stop itself.
        for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void destroyedServiceLeavesItsWaitAndStartsAgain() throws Exception {
        // With no net5.ini the core thread stays in its wait for the file.
        new File(DATA, "net5.ini").delete();
        controller = Robolectric.buildService(WatchdogService.class, new Intent().putExtra("mode", "player")).create().startCommand(0, 1);
        // The core thread is fetched by reflection so the test can join it after destroy.
        Thread core = (Thread) getField(controller.get(), "watchdogCoreThread");
        controller.destroy();
        core.join(5000);
        assertFalse("the wait for net5.ini ends with the service", core.isAlive());

        // A fresh controller must start and serve requests again after the earlier destroy.
        writeNet5("ENABLE_WATCHDOG=true");
        startService();
        assertEquals("success", get("/apk_heartbeat"));
    }

    @Test
    public void overdueHeartbeatDumpsLogcatAndRequestsTheReboot() throws Exception {
        writeNet5("ENABLE_WATCHDOG=true");
        startService();
        File suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();
        // Eight minutes old, which is overdue; six minutes, in the next test, is not.
        WatchdogDao.getWdDaoSingleton().insertOrReplaceApkHeartbeat(String.valueOf(System.currentTimeMillis() - 8 * MINUTE));

        // The running check thread sleeps 150 s first; an interrupt cuts that wait and its loop
        // ends after one check.
        Thread check = (Thread) getField(controller.get(), "checkHeartbeatOverdueThread");
        check.interrupt();
        check.join(10000);

        // After one check the do_logcat_dump marker exists and a reboot thread runs; the logcat
        // file in Log is expected only after that thread ends.
        assertTrue(new File(DATA, "do_logcat_dump").exists());
        Thread reboot = findThread(com.priroto.player.watchdog.support.Utils.RebootThread.class);
        assertNotNull(reboot);
        reboot.interrupt();
        // Joined for up to 20 s before checking the logcat file, the reboot count and the su
        // reboot line.
        reboot.join(20000);
        assertTrue(new File(DATA, "Log/logcat-watchdog-before-reboot.log").exists());
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        // Matches the whole reboot line, including its line end.
        assertTrue(new String(Files.readAllBytes(suLog.toPath()), StandardCharsets.UTF_8).contains("reboot\n"));
    }

    @Test
    public void overdueCheckIsSkippedWhenNotDueUpdatingOrToldToSkip() throws Exception {
        writeNet5("ENABLE_WATCHDOG=true");
        startService();
        WatchdogDao dao = WatchdogDao.getWdDaoSingleton();
        File dump = new File(DATA, "do_logcat_dump");

        // The apk and runic heartbeats are fresh, so the age of the netic heartbeat decides each
        // check below.
        dao.insertOrReplaceApkHeartbeat(String.valueOf(System.currentTimeMillis()));
        dao.insertOrReplaceRunicHeartbeat(String.valueOf(System.currentTimeMillis()));
        dao.insertOrReplaceNeticHeartbeat(String.valueOf(System.currentTimeMillis() - 6 * MINUTE));
        runOneCheck();
        assertFalse("six minutes is not overdue", dump.exists());

        dao.insertOrReplaceNeticHeartbeat(String.valueOf(System.currentTimeMillis() - 8 * MINUTE));
        installConfig.setFORCE_DISABLE_WATCHDOG(true);
        runOneCheck();
        assertFalse("force-disabled", dump.exists());
        installConfig.setFORCE_DISABLE_WATCHDOG(false);

        // An apk_update marker means an update is under way, so the check is skipped.
        new File(DATA, "apk_update").createNewFile();
        runOneCheck();
        assertFalse("APK update under way", dump.exists());
        new File(DATA, "apk_update").delete();

        // Releasing the force-disable through the endpoint makes the next check skip once; the one
        // after acts and starts the reboot thread, which is interrupted at the end.
        assertEquals("success", get("/no_force_disable_watchdog"));
        runOneCheck();
        assertFalse("the check after a release is skipped", dump.exists());
        runOneCheck();
        assertTrue("the next one acts", dump.exists());
        findThread(com.priroto.player.watchdog.support.Utils.RebootThread.class).interrupt();
    }

    /**
     * Runs one heartbeat check: a new CheckHeartbeatOverdue for the started service, interrupted
     * right after start so it doesn't sit through its first sleep.
     */
    private void runOneCheck() throws Exception {
        Class<?> type = Class.forName(WatchdogService.class.getName() + "$CheckHeartbeatOverdue");
        // An inner class's constructor takes its outer instance as the first parameter.
        Constructor<?> constructor = type.getDeclaredConstructor(WatchdogService.class);
        constructor.setAccessible(true);
        Thread check = (Thread) constructor.newInstance(controller.get());
        check.start();
        check.interrupt();
        check.join(10000);
    }

    private void startService() throws Exception {
        controller = Robolectric.buildService(WatchdogService.class, new Intent().putExtra("mode", "player")).create().startCommand(0, 1);
        // Waits up to 5 s for checkHeartbeatOverdueThread to be set; the tests call the endpoints
        // only after that.
        for (int i = 0; i < 100 && getField(controller.get(), "checkHeartbeatOverdueThread") == null; i++) Thread.sleep(50);
        assertNotNull(getField(controller.get(), "checkHeartbeatOverdueThread"));
    }

    private static void writeNet5(String line) throws Exception {
        // Overwrites net5.ini with that single line.
        Files.write(new File(DATA, "net5.ini").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GETs the path from the service on port 9002 and returns the body as text; an error status
     * makes getInputStream throw IOException.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:9002" + path).openConnection();
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first live thread of the given type, or null if there is none.
     */
    private static Thread findThread(Class<?> type) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t) && t.isAlive()) return t;
        }
        return null;
    }

    /**
     * Reads a declared field of WatchdogService by reflection; target is null for a static field.
     */
    private static Object getField(Object target, String name) throws Exception {
        Field f = WatchdogService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = WatchdogService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
