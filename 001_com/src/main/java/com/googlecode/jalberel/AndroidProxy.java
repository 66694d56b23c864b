/*
 * Runs a loopback JSON-RPC server that passes each call to a FacadeManager and writes back one
 * reply line for each request line. startLocal must run first: it builds the FacadeManager, binds
 * the socket and sets the address that getAddress returns and that ScalaScriptProcess puts in
 * AP_HOST and AP_PORT. An acceptor thread takes connections and gives each its own thread running
 * serve. Connections share only the facades and the secret, and each keeps its own authenticated
 * flag. shutdown closes the listening socket, which ends the acceptor, and then shuts the facades
 * down.
 */
package com.googlecode.jalberel;

import android.app.Service;
import android.content.Intent;

import com.googlecode.jalberel.facade.FacadeManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSON-RPC bridge between a script and the facades. It listens on 127.0.0.1, on the port
 * the intent names in com.priroto.player.RPC_SERVER_PORT or else on a free one, and reads one
 * JSON object per line, {"id","method","params"}, answering {"id","result","error"}. With a
 * handshake, a connection's first call must be _authenticate with the secret that
 * getSecret() gives the script (AP_HANDSHAKE).
 */
public class AndroidProxy {

    private static final Logger Log = LoggerFactory.getLogger(AndroidProxy.class);
    public static final String PORT_EXTRA = "com.priroto.player.RPC_SERVER_PORT";

    private final Service mService;
    private final int mPort;
    private final String mSecret;
    private FacadeManager mFacadeManager;
    private ServerSocket mServerSocket;
    private InetSocketAddress mAddress;

    public AndroidProxy(Service service, Intent intent, boolean requiresHandshake) {
        mService = service;
        // A null intent or a missing extra gives port 0, so the system picks a free port when the
        // socket binds.
        mPort = intent == null ? 0 : intent.getIntExtra(PORT_EXTRA, 0);
        // A null secret turns the handshake off, and serve then starts every connection as
        // authenticated.
        mSecret = requiresHandshake ? UUID.randomUUID().toString() : null;
    }

    public InetSocketAddress startLocal() {
        try {
            mFacadeManager = new FacadeManager(mService);
            mServerSocket = new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1"));
            // Uses getLocalPort rather than mPort, so a requested 0 is reported as the port that
            // was actually bound.
            mAddress = new InetSocketAddress("127.0.0.1", mServerSocket.getLocalPort());
        } catch (IOException e) {
            // The cause is kept, so the caller of startLocal sees the bind failure as an unchecked
            // exception without having to declare one.
            throw new RuntimeException("Failed to start the RPC server on port " + mPort, e);
        }
        Thread acceptor = new Thread("AndroidProxy-" + mAddress.getPort()) {
            @Override
            public void run() {
                // Once shutdown closes the socket, the blocked accept throws, the exception is
                // logged below, and this check then ends the loop.
                while (!mServerSocket.isClosed()) {
                    try {
                        final Socket socket = mServerSocket.accept();
                        // Each connection gets its own thread, so an idle or slow script doesn't
                        // hold up the others.
                        new Thread("AndroidProxy-client") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        Log.debug("RPC server stopped accepting: " + e.getMessage());
                    }
                }
            }
        };
        acceptor.start();
        Log.info("RPC server listening on " + mAddress);
        return mAddress;
    }

    private void serve(Socket socket) {
        // The flag is kept per connection, so a new connection always starts over, whatever an
        // earlier one proved.
        boolean authenticated = mSecret == null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String line;
            // Reads one request per line, and the loop ends when the peer closes its side and
            // readLine returns null.
            while ((line = in.readLine()) != null) {
                JSONObject reply = new JSONObject();
                // Both default to JSON null, so every reply carries all three keys even when only
                // one of result or error is set.
                Object result = JSONObject.NULL;
                Object error = JSONObject.NULL;
                try {
                    JSONObject request = new JSONObject(line);
                    // The id is copied before anything else can fail, so a failed call still
                    // echoes it. A line that isn't valid JSON fails before this point and gets a
                    // reply without an id. opt gives null for a missing id, and put then adds no
                    // key.
                    reply.put("id", request.opt("id"));
                    String method = request.getString("method");
                    // _authenticate is handled here only when a secret exists; without one it goes
                    // to the facades like any other name. A wrong secret sets the flag back to
                    // false, so a bad retry undoes an earlier success.
                    if (method.equals("_authenticate") && mSecret != null) {
                        authenticated = mSecret.equals(request.getJSONArray("params").optString(0));
                        if (!authenticated) {
                            error = "Authentication failed";
                        } else {
                            result = true;
                        }
                    } else if (!authenticated) {
                        error = "Not authenticated";
                    } else {
                        // params may be absent, because FacadeManager.invoke counts a null array
                        // as zero parameters.
                        result = mFacadeManager.invoke(method, request.optJSONArray("params"));
                    }
                } catch (Throwable t) {
                    Log.warn("RPC call failed: " + line, t);
                    // When the throwable has no message, its own string is used instead, so the
                    // reply still names the exception type.
                    error = String.valueOf(t.getMessage() == null ? t : t.getMessage());
                }
                reply.put("result", result);
                reply.put("error", error);
                // The writer was built with auto-flush, so println sends the reply at once.
                out.println(reply.toString());
            }
        } catch (Exception e) {
            Log.debug("RPC connection closed: " + e.getMessage());
        } finally {
            try {
                // Closing in the finally block frees the socket however the loop ended.
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Null until startLocal has run.
     */
    public InetSocketAddress getAddress() {
        return mAddress;
    }

    /**
     * Null when the proxy was built without a handshake, and ScalaScriptProcess then sets no
     * AP_HANDSHAKE.
     */
    public String getSecret() {
        return mSecret;
    }

    /**
     * Both fields are checked for null, so calling this before startLocal does nothing. The socket
     * closes first, so no new connection reaches the facades while they shut down. Connections
     * that are already open keep their threads.
     */
    public void shutdown() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            Log.warn("Failed to close the RPC server", e);
        }
        if (mFacadeManager != null) {
            mFacadeManager.shutdown();
        }
    }
}
