/*
 * Checks, under Robolectric, what AutostartListener does with the boot-completed broadcast. By
 * default it starts ScriptService with the mode extra "reboot". A no_autostart flag file, or
 * APK_AUTOSTART=false in net5.ini, in the player data folder makes it start nothing. The service
 * start is not checked at once but polled for by boot().
 */
package com.priroto.player;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.priroto.player.config.InstallConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutostartListenerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Resolved from the shared InstallConfig singleton; setUp creates the folder so the flag files
     * below can be written into it.
     */
    private final File data = new File(InstallConfig.getInstallConfigSingleton().getINSTALL_PLAYER_DATA_PATH());

    @Before
    public void setUp() {
        data.mkdirs();
    }

    /**
     * Each round advances the main looper by 50 ms and sleeps 50 ms, for 40 rounds or roughly 4
     * seconds. It returns the first started service, or null, without throwing, because the
     * negative test expects null.
     */
    private Intent boot() throws InterruptedException {
        new AutostartListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void bootStartsTheScriptServiceInRebootMode() throws Exception {
        Intent started = boot();
        assertNotNull(started);
        assertEquals("reboot", started.getStringExtra("mode"));
        assertEquals(ScriptService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void noAutostartFileOrApkAutostartFalseStartsNothing() throws Exception {
        new File(data, "no_autostart").createNewFile();
        // The flag file is deleted before the ini case, so only APK_AUTOSTART=false can explain
        // the second null.
        assertNull(boot());
        new File(data, "no_autostart").delete();
        InstallTest.write(new File(data, "net5.ini"), "APK_AUTOSTART=false\n");
        assertNull(boot());
    }
}
