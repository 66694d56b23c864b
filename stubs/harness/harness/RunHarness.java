package harness;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host of a run: not a test. It delivers BOOT_COMPLETED to the app's
 * receivers (run.boot=true), starts the launcher activity (run.launch=true), a given activity
 * (run.activity=class) or service (run.service=class) with string extras (run.extras=k=v;k=v,
 * int:k=v for an int), then for run.seconds keeps the main looper going and starts every service
 * and activity of this app that the app asks for, resolved against its manifest. What it asks of
 * other apps is printed only. run.click=a,b clicks, one a second, the views with those id names in
 * the newest activity, or dialog:yes / dialog:no in the newest dialog. run.files=DIR copies DIR's
 * contents into the app's files folder first, as a device's pushed files; run.keep=DIR copies the
 * files folder out at the end.
 * Run: mvn -q -pl NNN_app test -Dtest=RunHarness -Drun.boot=true -Drun.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class RunHarness {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowApplication host = shadowOf(app);
        PackageManager pm = app.getPackageManager();
        // A device's StatFs answers its storage's figures for every path; here, this machine's of "/".
        File root = new File("/");
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        if (System.getProperty("run.files") != null) {
            Path from = Paths.get(System.getProperty("run.files"));
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path to = app.getFilesDir().toPath().resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(to);
                    else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            say("files folder: " + app.getFilesDir());
        }
        if (Boolean.getBoolean("run.boot")) {
            Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
            for (ResolveInfo info : pm.queryBroadcastReceivers(boot, 0)) {
                say("BOOT_COMPLETED -> " + info.activityInfo.name);
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, boot);
            }
        }
        if (Boolean.getBoolean("run.launch")) {
            startActivity(pm.getLaunchIntentForPackage(app.getPackageName()));
        }
        if (System.getProperty("run.activity") != null) {
            startActivity(withExtras(new Intent().setClassName(app, System.getProperty("run.activity"))));
        }
        if (System.getProperty("run.service") != null) {
            startService(withExtras(new Intent().setClassName(app, System.getProperty("run.service"))));
        }
        List<String> clicks = new ArrayList<>(List.of(System.getProperty("run.click", "").split(",")));
        clicks.remove("");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 10);
        long nextClick = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            // Each pass lets the main looper run 100 ms of its clock, then sleeps 100 ms of real
            // time, so posted work advances roughly with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(pm).doPendingUninstallCallbacks();
            if (!clicks.isEmpty() && System.currentTimeMillis() > nextClick) {
                click(clicks.remove(0));
                nextClick = System.currentTimeMillis() + 1000;
            }
            Intent intent;
            // Starts that the app requests are taken up only here, once a pass, not when they are
            // made; requests for other apps are printed and dropped.
            while ((intent = host.getNextStartedService()) != null) {
                startService(intent);
            }
            while ((intent = host.getNextStartedActivity()) != null) {
                startActivity(intent);
            }
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    say("service stopped itself: " + e.getKey());
                    e.getValue().destroy();
                    services.remove(e.getKey());
                }
            }
            Thread.sleep(100);
        }
        if (System.getProperty("run.keep") != null) {
            Path to = Paths.get(System.getProperty("run.keep"));
            try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = to.resolve(app.getFilesDir().toPath().relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(copy);
                    else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        // The app's process ends with the run, and with it every process that the app started.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        say("run over after " + Integer.getInteger("run.seconds", 10) + " s");
    }

    private void click(String name) {
        say("click " + name);
        if (name.startsWith("dialog:")) {
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(name.equals("dialog:yes") ? android.content.DialogInterface.BUTTON_POSITIVE
                    : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            android.app.Activity activity = activities.get(activities.size() - 1).get();
            activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
        }
    }

    private static Intent withExtras(Intent intent) {
        String extras = System.getProperty("run.extras", "");
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq);
            if (key.startsWith("int:")) {
                intent.putExtra(key.substring(4), Integer.parseInt(pair.substring(eq + 1)));
            } else {
                intent.putExtra(key, pair.substring(eq + 1));
            }
        }
        return intent;
    }

    private String resolve(Intent intent, boolean service) {
        // An explicit component in another package is not looked up at all and yields null, so it
        // is printed, never started.
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName())
                    ? intent.getComponent().getClassName() : null;
        }
        PackageManager pm = app.getPackageManager();
        ResolveInfo info = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
        if (info == null) return null;
        return service ? info.serviceInfo.name : info.activityInfo.name;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = resolve(intent, true);
        say("startService " + intent + " extras=" + intent.getExtras() + (name == null ? " (not in this app)" : " -> " + name));
        if (name == null) return;
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        } else {
            controller.withIntent(intent);
        }
        // startId counts across all services, unlike Android, where each service's start ids run
        // on their own, so one service can see gaps.
        controller.startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        String name = resolve(intent, false);
        say("startActivity " + intent + " extras=" + intent.getExtras() + (name == null ? " (not in this app)" : " -> " + name));
        if (name == null) return;
        // setup drives the activity to resumed; earlier activities are never paused or stopped,
        // unlike Android, where the previous one is paused.
        activities.add(Robolectric.buildActivity((Class<android.app.Activity>) Class.forName(name), intent).setup());
    }

    private static void say(String line) {
        System.out.println("[run] " + line);
    }
}
