/*
 * Robolectric tests that open ScalaUninstallerActivity, press its Uninstall button and answer the
 * confirmation dialog, then check which companion packages, data files and su commands that answer
 * leads to. setUp points InstallConfig at a fresh temporary data folder, clears the file named by
 * the SU_LOG environment variable and registers three companion packages with the shadow package
 * manager. Each test sets MANUFACTURER after the dialog opens and before pressing a button. The su
 * commands are read back from SU_LOG one per line, and the reboot is awaited by finding the live
 * Utils.RebootThread.
 */
package com.priroto.player.uninstaller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;

import com.priroto.player.uninstaller.config.InstallConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScalaUninstallerActivityTest {

    /**
     * Registered in setUp; the plain-device test expects exactly these three to be deleted.
     */
    private static final List<String> COMPANIONS = Arrays.asList(
            "com.priroto.player.watchdog", "com.priroto.player.updater", "com.priroto.player.configui");

    /**
     * The InstallConfig singleton is shared by every test, so setUp and each test overwrite the
     * fields they depend on.
     */
    private final InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();
    private final Context app = RuntimeEnvironment.getApplication();
    private File data;
    private File suLog;

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("player_data").toFile();
        installConfig.setINSTALL_PLAYER_DATA_PATH(data.getPath());
        // SU_LOG must be set in the environment, since new File throws NullPointerException on
        // null; deleting the file makes lines() start empty.
        suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (String name : COMPANIONS) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            pm.installPackage(info);
        }
    }

    /**
     * Builds and shows the activity, clicks the button and returns the confirmation dialog after
     * checking its texts, so every test starts from the same open dialog.
     */
    private AlertDialog clickUninstall() {
        ScalaUninstallerActivity activity = Robolectric.buildActivity(ScalaUninstallerActivity.class).setup().get();
        Button button = activity.findViewById(R.id.uninstall_button);
        assertEquals("Uninstall", button.getText().toString());
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uninstall Scala APKs ?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void noClosesTheDialogAndRemovesNothing() throws Exception {
        File license = new File(data, "license.xml");
        license.createNewFile();
        AlertDialog dialog = clickUninstall();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending main-looper work so whatever the No button posted has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(license.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shadowOf(app.getPackageManager()).getDeletedPackages().isEmpty());
    }

    @Test
    public void yesOnAPlainDeviceDeletesThePackagesAndTheFilesThenReboots() throws Exception {
        File license = new File(data, "license.xml");
        license.createNewFile();
        AlertDialog dialog = clickUninstall();
        // generic leads to deletion through the package manager, as the checks below expect; root
        // in the next test leads to su commands instead.
        installConfig.setMANUFACTURER("generic");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ProgressActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Completes the uninstalls the shadow package manager holds as pending, which is when they
        // show up in getDeletedPackages.
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        assertEquals(COMPANIONS.size(), shadowOf(app.getPackageManager()).getDeletedPackages().size());
        assertTrue(shadowOf(app.getPackageManager()).getDeletedPackages().containsAll(COMPANIONS));
        assertFalse(license.exists());

        // The reboot thread is interrupted and joined for up to 10 s, after which PowerManager
        // must show one reboot and SU_LOG a reboot line.
        Thread reboot = rebootThread();
        reboot.interrupt();
        reboot.join(10000);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(power).getTimesRebooted());
        assertTrue(lines(suLog).contains("reboot"));
    }

    @Test
    public void yesOnARootedDeviceRemovesThroughSuInOrderThenAsksForTheReboot() throws Exception {
        AlertDialog dialog = clickUninstall();
        installConfig.setMANUFACTURER("root");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The su work runs off the main thread, so this polls for up to 200 × 50 ms = 10 s for
        // sync;sync, the line expected last.
        for (int i = 0; i < 200 && !lines(suLog).contains("sync;sync"); i++) Thread.sleep(50);

        List<String> commands = lines(suLog);
        // The system partition must be remounted writable before updater.apk is made writable and
        // removed.
        assertEquals("mount -o remount,rw rootfs /system", commands.get(0));
        assertEquals("chmod 0777 /system/app/updater.apk", commands.get(1));
        assertEquals("rm -f /system/app/updater.apk", commands.get(2));
        // The dalvik-cache entry of updater.apk must be removed after the watchdog's data folder.
        assertTrue(commands.indexOf("rm -f /data/dalvik-cache/system@app@updater.apk*")
                > commands.indexOf("rm -rf /data/data/com.priroto.player.watchdog"));
        assertTrue(commands.contains("rm -f '" + data.getPath() + "/license.xml'"));
        assertEquals("sync;sync", commands.get(commands.size() - 1));
        // On this path nothing goes through the package manager.
        assertTrue(shadowOf(app.getPackageManager()).getDeletedPackages().isEmpty());

        Thread reboot = rebootThread();
        // The reboot request shows up as the REBOOT broadcast, polled for up to 5 s; the reboot
        // thread is only interrupted afterwards and isn't joined.
        for (int i = 0; i < 100 && broadcast() == null; i++) Thread.sleep(50);
        assertNotNull(broadcast());
        reboot.interrupt();
    }

    /**
     * Returns the first broadcast with the REBOOT action, or null if none has been sent yet.
     */
    private Intent broadcast() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.priroto.player.extras.REBOOT".equals(i.getAction())) return i;
        }
        return null;
    }

    /**
     * Scans all threads every 50 ms, for up to 5 s, for a live Utils.RebootThread, and fails the
     * test if none appears.
     */
    private static Thread rebootThread() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof com.priroto.player.uninstaller.support.Utils.RebootThread && t.isAlive()) return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reboot thread");
    }

    /**
     * A missing log reads as an empty list, so polling before su has written anything doesn't
     * throw.
     */
    private static List<String> lines(File f) throws Exception {
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }
}
