/*
 * Sends one form-encoded HTTP/1.1 POST over a raw blocking SocketChannel on an AsyncTask
 * background thread, and checks only the status code of the reply. doInBackground runs nioPost,
 * reports failures to the optional HttpCallback and then cancels itself, so onPostExecute, which
 * reports success, is skipped. The socket is kept in a field so that onCancelled can close it as
 * well.
 */
package com.priroto.player.configui.support;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostString extends AsyncTask<String, Integer, String> {

    private static final Logger Log = LoggerFactory.getLogger(HttpPostString.class);

    String msg;
    String url;
    SocketChannel socketChannel = null;
    private HttpCallback cb = null;

    /**
     * The two-argument constructor leaves the callback null; every use of the callback checks for
     * null.
     */
    public HttpPostString(HttpCallback cb,String msg, String url){
        this.msg=msg;
        this.url=url;
        this.cb=cb;
    }
    public HttpPostString(String msg, String url){
        this.msg=msg;
        this.url=url;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Covers cancellation from another thread while nioPost is blocked in connect or read;
        // closing the channel makes that blocking call throw.
        if(socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException e) {}
        }
    }

    private void nioPost() throws Exception {

        // Parse URL
        URI uri = new URI(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IllegalArgumentException("Scheme is null");
        }
        String hostname = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 80; // Default HTTP port
        }
        String path = uri.getRawPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        InetSocketAddress addr = new InetSocketAddress(hostname, port);

        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(true);

        // Connect
        socketChannel.connect(addr);

        // Create POST
        String request = "POST " + path + " HTTP/1.1\r\n" + "Host: " + hostname + ":" + port + "\r\n"
                + "Connection: keep-alive\r\n" + "Content-Length: "
                + msg.getBytes("UTF-8").length + "\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "Accept: text/plain\r\n" + "\r\n" + msg + "\r\n";

        // The whole request, including msg, is encoded as UTF-8, which matches the byte count used
        // for Content-Length; for example, a msg of é counts as 2 bytes.
        CharBuffer requestChars = CharBuffer.wrap(request);
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer requestBytes = charset.encode(requestChars);

        socketChannel.write(requestBytes);

        // Read reponse
        ByteBuffer bufferNio = ByteBuffer.allocateDirect(32*1024);

        // Get response code / error message
        boolean skippedHeaders = false;
        int responseCode = -1;

        while (socketChannel.read(bufferNio) != -1) {
            bufferNio.flip();

            // The first chunk read is taken as the status line, and the digits at byte offsets 9
            // to 11 form the code: HTTP/1.1 204 gives 2*100 + 0*10 + 4 = 204. This requires the
            // first read to hold at least 12 bytes.
            if(!skippedHeaders && responseCode == -1){

                // Convert byte[] to int HTTP error code
                responseCode = (bufferNio.get(9) - '0') * 100 + (bufferNio.get(10) - '0') * 10 + (bufferNio.get(11) - '0');

                // Any non-2xx status becomes an exception, which doInBackground turns into
                // onFailure.
                if(responseCode < 200 || responseCode >= 300){
                    throw new Exception("HTTP error code=" + responseCode);
                }
                Log.debug("Succeed to POST " + msg + " to " + url + ", status code=" + responseCode);
                break; // the body is not needed, and a keep-alive server does not close
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if(cb != null) {
            this.cb.onSuccess(result);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            nioPost();
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("Failed to POST " + msg + " to " + url, e);
            if(cb != null) {
                this.cb.onFailure(e);
            }
            cancel(false); // ends in onCancelled, so onSuccess is not called too
        } finally {
            // Always close the socket
            if(socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException e) {
                }
            }
        }

        // The task's result is always null, so onSuccess receives null rather than a response
        // body.
        return null;
    }
}
