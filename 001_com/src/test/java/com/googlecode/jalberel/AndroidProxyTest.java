/*
 * Drives the RPC bridge over real loopback sockets under Robolectric. A bridge with a handshake on
 * a ScriptService checks that calls reach the facades and start the expected services. Another
 * test checks the authentication and error replies, and a launcher test checks the server without
 * a handshake on a fixed port. Helpers keep one socket per test and number the requests, so each
 * reply can be matched to its request by id.
 */
package com.googlecode.jalberel;

import android.content.Context;
import android.content.Intent;

import com.priroto.player.RpcServerLauncher;
import com.priroto.player.RpcServerService;
import com.priroto.player.ScriptService;
import com.priroto.player.config.InstallConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidProxyTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private AndroidProxy proxy;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private int nextId = 0;

    @After
    public void tearDown() throws Exception {
        // Closing the client before shutting the proxy down ends the server's serve loop from the
        // peer side.
        if (socket != null) socket.close();
        if (proxy != null) proxy.shutdown();
    }

    private void connect(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(socket.getOutputStream(), true);
    }

    private JSONObject call(String method, Object... params) throws Exception {
        // Ids rise within each test, and the assertion checks that the reply echoes its request.
        // Since the server writes exactly one line per request line, readLine returns that reply.
        int id = ++nextId;
        out.println(new JSONObject().put("id", id).put("method", method).put("params", new JSONArray(params)));
        JSONObject reply = new JSONObject(in.readLine());
        assertEquals(id, reply.getInt("id"));
        return reply;
    }

    private void startScriptServiceBridge() throws Exception {
        // A null intent binds the bridge to a free port, which startLocal reports for the
        // connection.
        proxy = new AndroidProxy(Robolectric.buildService(ScriptService.class).create().get(), null, true);
        connect(proxy.startLocal().getPort());
    }

    @Test
    public void neticCallsReachTheFacades() throws Exception {
        startScriptServiceBridge();
        // The handshake must come first, and every later call on this socket relies on it.
        assertTrue(call("_authenticate", proxy.getSecret()).getBoolean("result"));

        call("setDateTime", "1700000000000", "Europe/Paris");
        Intent dateTime = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.maintenance.DateTimeService", dateTime.getAction());
        assertEquals("1700000000000", dateTime.getStringExtra("time"));
        assertEquals("Europe/Paris", dateTime.getStringExtra("timezone"));

        File folder = Files.createTempDirectory("disk").toFile();
        ShadowStatFs.registerStats(folder, 4096, 2048, 1024);
        // ShadowStatFs reports 1024 available blocks here, which at its 4096-byte block size is 4
        // MiB and matches the expected 4; the 2048 free blocks would give 8.
        assertEquals(4, call("getFreeMem", folder.getPath()).getLong("result"));

        File apk = File.createTempFile("player", ".apk");
        // Nothing below checks the first argument. The second becomes svn, the third the path
        // extra, the fourth uuid and the fifth offset, as the info file and the intent extras
        // show.
        call("updateAPK", "now", "123", apk.getPath(), "u-1", "7");
        String info = new String(Files.readAllBytes(new File(InstallConfig.getInstallConfigSingleton()
                .getINSTALL_PLAYER_DATA_PATH(), "apk_update").toPath()), StandardCharsets.UTF_8);
        assertEquals("uuid=u-1\nsvn=123\noffset=7\n", info);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.priroto.player.updater.UpdateApkService", update.getComponent().getClassName());
        assertEquals(apk.getPath(), update.getStringExtra("path"));
        assertEquals("7", update.getStringExtra("offset"));

        // getJSONObject shows that the result reached the reply as an object; under Robolectric it
        // has no keys.
        JSONObject memory = call("getMemoryInfo", "0", "0").getJSONObject("result");
        assertEquals(0, memory.length());
    }

    @Test
    public void bridgeRefusesCallsBeforeTheHandshakeAndReportsBadCalls() throws Exception {
        startScriptServiceBridge();
        assertEquals("Not authenticated", call("getTotalMemInternal").getString("error"));
        // A wrong secret sets the flag back to false, so the next call is still refused.
        assertEquals("Authentication failed", call("_authenticate", "wrong").getString("error"));
        assertEquals("Not authenticated", call("getTotalMemInternal").getString("error"));
        assertTrue(call("_authenticate", proxy.getSecret()).getBoolean("result"));

        assertEquals("Unknown RPC: nothing", call("nothing").getString("error"));
        // FacadeManager.invoke builds this message from the declared count of 1 and the 2
        // arguments sent.
        assertEquals("getFreeMem takes 1 parameters, got 2", call("getFreeMem", "/a", "/b").getString("error"));
        // A number sent in place of a path is converted rather than refused.
        JSONObject converted = call("getFreeMem", 12345);
        assertTrue(converted.isNull("error"));
        // shutdown here is a facade RPC, not the proxy's own method, and the call answers with no
        // error.
        assertTrue(call("shutdown", "other").isNull("error"));
    }

    @Test
    public void rpcServerLauncherServesTheBridgeOnTheGivenPortForShellScripts() throws Exception {
        // RpcServerLauncher passes this port extra on to RpcServerService's start intent, so the
        // test can connect to 45777 directly.
        Intent launch = new Intent("com.priroto.player.LAUNCH_RPC_SERVER").putExtra("com.priroto.player.RPC_SERVER_PORT", 45777);
        Robolectric.buildActivity(RpcServerLauncher.class, launch).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RpcServerService.class.getName(), start.getComponent().getClassName());
        // startCommand drives onStartCommand, which starts the proxy without a handshake, so the
        // calls below go straight to the facades.
        ServiceController<RpcServerService> service = Robolectric.buildService(RpcServerService.class, start).create().startCommand(0, 1);
        try {
            connect(45777);
            File folder = Files.createTempDirectory("disk").toFile();
            ShadowStatFs.registerStats(folder, 4096, 2048, 2048);
            // 2048 available blocks of 4096 bytes make 8 MiB, hence the expected 8.
            assertEquals(8, call("getFreeMem", folder.getPath()).getLong("result"));
        } finally {
            // destroy triggers onDestroy, which shuts the proxy down and frees the fixed port.
            service.destroy();
        }
    }
}
