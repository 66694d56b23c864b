/*
 * Drives InstallActivity through Robolectric to check the first-run install. The install covers
 * choosing a manual storage path, unpacking the interpreter, script and page into files/, writing
 * install.ini and the shell scripts, keeping custom net5.ini keys, and starting ScriptService.
 * Other cases cover a failed unpack, a second screen, a provisioning.ini that installs without a
 * click, the skipped install on a later launch, and ScriptApplication creating the folders that
 * install.ini names. Each activity made by launch() is recorded so tearDown can stop it.
 * nextService() polls because the service starts only after the install work finishes off the main
 * thread.
 */
package com.priroto.player;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.priroto.player.config.InstallConfig;
import com.priroto.player.support.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final File data = new File(InstallConfig.getInstallConfigSingleton().getINSTALL_PLAYER_DATA_PATH());
    /**
     * Every controller made by launch(), kept so tearDown can stop them even when an assertion
     * fails part-way.
     */
    private final List<ActivityController<InstallActivity>> launched = new ArrayList<>();

    @After
    public void tearDown() {
        // A launch while another InstallActivity runs only finishes, as one test below shows, so
        // an activity left running could change what the next test sees.
        for (ActivityController<InstallActivity> c : launched) c.pause().stop();
    }

    private InstallActivity launch() {
        ActivityController<InstallActivity> c = Robolectric.buildActivity(InstallActivity.class).setup();
        launched.add(c);
        return c.get();
    }

    @Test
    public void installUnpacksWritesTheIniFilesKeepsCustomNet5KeysAndStartsTheScriptService() throws Exception {
        data.mkdirs();
        write(new File(data, "net5.ini"), "[Scala]\nPLAYER_NAME=lobby\nMY_CUSTOM=keep\n");
        File custom = Files.createTempDirectory("content").toFile();
        InstallActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.installPathSpinner);
        EditText path = activity.findViewById(R.id.installPathTest);
        assertEquals(View.GONE, path.getVisibility());
        // The last spinner entry is the manual option. The path field stays GONE until that entry
        // is chosen, and idling the main looper delivers the selection callback that makes the
        // field VISIBLE.
        spinner.setSelection(spinner.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter path manually", spinner.getSelectedItem());
        assertEquals(View.VISIBLE, path.getVisibility());
        path.setText(custom.getPath());

        activity.findViewById(R.id.startinstall).performClick();
        // Blocks until the install has started ScriptService; the files are checked only after
        // this, once the unpack is done.
        Intent service = nextService();

        assertEquals(ScriptService.class.getName(), service.getComponent().getClassName());
        // A fresh install starts the service with no mode extra, unlike the "reboot" mode used
        // after boot or an APK update.
        assertNull(service.getStringExtra("mode"));
        assertTrue(new File(files, "python/bin/python").canExecute());
        assertTrue(new File(files, "netic.pyc").exists());
        assertTrue(new File(files, "runcore/android/player.html").exists());
        String ini = read(new File(files, "install.ini"));
        // The "key = value" form with spaces is matched literally. REVISION = 1 is also what makes
        // Utils.isInstallNeeded(files, 1) return false a few lines down.
        assertTrue(ini, ini.contains("REVISION = 1\n") && ini.contains("MANUFACTURER = generic\n"));
        assertTrue(ini, ini.contains("STORAGE_ROOT = " + custom.getPath() + "\n"));
        assertFalse(Utils.isInstallNeeded(files.getPath(), 1));
        assertTrue(read(new File(files, "rpc_python.sh")).contains(
                "am start -a com.priroto.player.LAUNCH_RPC_SERVER -n com.priroto.player/.RpcServerLauncher --ei com.priroto.player.RPC_SERVER_PORT 45777"));
        assertTrue(read(new File(files, "spython.sh")).contains("export PYTHONHOME=" + files.getPath() + "/python\n"));
        // net5.ini existed before the install with a non-standard key; both that key and
        // PLAYER_NAME must survive the rewrite.
        String net5 = read(new File(data, "net5.ini"));
        assertTrue(net5, net5.contains("PLAYER_NAME=lobby\n") && net5.contains("MY_CUSTOM=keep\n"));
    }

    @Test
    public void anUnpackThatFailsIsReportedAsAFailedInstall() throws Exception {
        // The page's folder leads outside files/, so the unpack refuses it.
        Files.createSymbolicLink(new File(files, "runcore").toPath(), Files.createTempDirectory("elsewhere"));
        launch().findViewById(R.id.startinstall).performClick();
        // Even after the unpack fails, the service is still started; the failure shows only in the
        // toast text.
        assertEquals(ScriptService.class.getName(), nextService().getComponent().getClassName());
        assertEquals("Install Failed. Please check logs.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicationStartMakesTheFoldersThatInstallIniNames() throws Exception {
        InstallConfig config = InstallConfig.getInstallConfigSingleton();
        String dataPath = config.getINSTALL_PLAYER_DATA_PATH(), contentPath = config.getINSTALL_CONTENT_PATH();
        File storage = Files.createTempDirectory("storage").toFile();
        // STORAGE_ROOT points at the temp folder, and onCreate must create com.priroto.player
        // under it; the log flag is set too.
        write(new File(files, "install.ini"), "STORAGE_ROOT=" + storage + "\nSTORE_LOGS_ON_CONTENT_PARTITION=true\n");
        try {
            ((ScriptApplication) app).onCreate();
            assertTrue(new File(storage, "com.priroto.player").isDirectory());
        } finally {
            config.setINSTALL_PLAYER_DATA_PATH(dataPath);
            config.setINSTALL_CONTENT_PATH(contentPath);
            config.setSTORE_LOGS_ON_CONTENT_PARTITION(false);
        }
    }

    @Test
    public void aSecondScreenWhileOneRunsOnlyFinishes() {
        launch();
        InstallActivity second = launch();
        // The second activity finishes before its layout is set, so the install button cannot be
        // found.
        assertTrue(second.isFinishing());
        assertNull(second.findViewById(R.id.startinstall));
    }

    @Test
    public void provisioningDefaultInstallInstallsWithoutAClick() throws Exception {
        // provisioning.ini sits at the root of external storage, and DEFAULT_INSTALL=true alone
        // starts the install on launch.
        File provisioning = new File(Environment.getExternalStorageDirectory(), "provisioning.ini");
        provisioning.getParentFile().mkdirs();
        write(provisioning, "DEFAULT_INSTALL=true\n");
        launch();
        assertEquals(ScriptService.class.getName(), nextService().getComponent().getClassName());
        assertTrue(new File(files, "install.ini").exists());
    }

    @Test
    public void secondLaunchSkipsTheInstallAndStartsInRebootModeAfterAnUpdate() throws Exception {
        // An install.ini with REVISION = 1 marks the install as done, and the apk_update flag file
        // selects reboot mode for the start.
        write(new File(files, "install.ini"), "REVISION = 1\n");
        data.mkdirs();
        new File(data, "apk_update").createNewFile();
        InstallActivity activity = launch();
        // No polling: on this path the service is started during the activity setup itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.ScriptService", service.getAction());
        assertEquals("reboot", service.getStringExtra("mode"));
        assertEquals(ScriptService.class.getName(), app.getPackageManager().resolveService(service, 0).serviceInfo.name);
        assertTrue(activity.isFinishing());
        // Nothing was unpacked on the skip path, so netic.pyc is absent.
        assertFalse(new File(files, "netic.pyc").exists());
    }

    /**
     * Up to 400 rounds, each advancing the looper 100 ms and sleeping 50 ms, so at least 20
     * seconds of real waiting pass before the test fails.
     */
    private static Intent nextService() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no service started");
    }

    /**
     * Shared with other tests in the package; the file is written as UTF-8, and any existing
     * content is replaced.
     */
    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
