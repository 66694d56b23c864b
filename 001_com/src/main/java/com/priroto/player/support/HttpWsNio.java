/*
 * Sends one HTTP request from a background thread and reports the outcome to an optional
 * HttpCallback. doInBackground runs nioWS, which builds the request text from url, verb and the
 * optional body, writes it to a blocking SocketChannel and checks the three status digits of the
 * first chunk read. Any exception there reaches onFailure and cancels the task. The socketChannel
 * field is shared by the worker thread and onCancelled, and either may close it.
 */
package com.priroto.player.support;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncTask that sends one HTTP request over a blocking socket channel and reads the response
 * until its status line has arrived, so a keep-alive server need not close the connection. The
 * result handed to onPostExecute is always null; a failed request cancels the task, so onSuccess
 * is not called after onFailure.
 */
public class HttpWsNio extends AsyncTask<String, Integer, String> {
    private static final Logger Log = LoggerFactory.getLogger(HttpWsNio.class);
    String url;
    String verb;
    /**
     * A null body sends no Content-Length header and no payload.
     */
    String data = null;
    /**
     * Assigned inside nioWS; closed in the finally block of doInBackground and again by
     * onCancelled.
     */
    SocketChannel socketChannel = null;

    private HttpCallback cb = null;

    public HttpWsNio(String verb, HttpCallback cb, String url) {
        this.url = url;
        this.cb = cb;
        this.verb = verb;
    }

    public HttpWsNio(String verb, HttpCallback cb, String url, String data) {
        this.url = url;
        this.cb = cb;
        this.verb = verb;
        this.data = data;
    }

    /**
     * Without a callback, neither the result nor a failure is reported.
     */
    public HttpWsNio(String verb, String url) {
        this.url = url;
        this.verb = verb;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Closing the channel here unblocks a worker that is still waiting in connect or read.
        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException e) {
            }
        }
    }

    private void nioWS() throws Exception {
        URI uri = new URI(url);
        String scheme = uri.getScheme();

        if (scheme == null) {
            throw new IllegalArgumentException("Scheme is null");
        }

        int port;
        String hostname;

        hostname = uri.getHost();
        port = uri.getPort();

        if (port == -1) {
            port = 80;
        }

        String path = uri.getRawPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        InetSocketAddress addr = new InetSocketAddress(hostname, port);
        // Create the socket channel by initiating a connection to the
        // host:port
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(true);
        socketChannel.connect(addr);

        String request = verb + " " + path + " HTTP/1.1\r\n";

        request = request + "Host: " + hostname + ":" + port + "\r\n";
        request = request + "Content-Type: " + "application/json" + "\r\n";
        request = request + "Accept: " + "application/json"+ "\r\n";
        request = request + "Connection: keep-alive\r\n";
        if (data != null) {
            // Content-Length counts encoded bytes, not characters
            request = request + "Content-Length: " + data.getBytes("UTF-8").length + "\r\n";
            // The blank line separates the header section from the body.
            request = request + "\r\n" + data + "\r\n";
        } else {
            // Terminate the header section
            request = request + "\r\n";
        }

        CharBuffer requestChars = CharBuffer.wrap(request);
        Charset charset = Charset.forName("UTF-8");

        ByteBuffer requestBytes = charset.encode(requestChars);
        socketChannel.write(requestBytes);

        // Only the first chunk read is examined, so 32768 bytes is far more than the status line
        // needs.
        ByteBuffer bufferNio = ByteBuffer.allocateDirect(32768);
        boolean headerSkipped = false;
        int code = -1;
        // If the server closes before sending any bytes, read returns -1, the loop ends without an
        // exception, and onPostExecute still reports success.
        while (socketChannel.read(bufferNio) != -1) {
            // Flip makes the received bytes readable from index 0, which the absolute reads below
            // rely on.
            bufferNio.flip();

            if (!headerSkipped && code == -1) {
                // Skip: HTTP/1.1
                // Status code
                code = (bufferNio.get(9) - '0') * 100 + (bufferNio.get(10) - '0') * 10 + (bufferNio.get(11) - '0');

                // Any 2xx code passes; every other code, including a garbled status line, throws
                // and is reported as a failure.
                if (200 <= code && code < 300 ) {
                    Log.debug("Succeed to " + verb + " to " + url + ", status code=" + code);
                } else {
                    throw new Exception("HTTP error code=" + code);
                }

                CharsetDecoder decoder = charset.newDecoder();
                // Decoding advances the buffer position, so it is saved and restored afterwards.
                int old_position = bufferNio.position();
                String str = decoder.decode(bufferNio).toString();
                bufferNio.position(old_position);
                Log.error("str " + str);
                break; // a keep-alive server does not close the connection
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (cb != null)
            cb.onSuccess(result);
    }

    @Override
    protected String doInBackground(String... unused) {
        try {
            nioWS();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.error("Failed to " + verb + " to " + url, ex);
            if (cb != null)
                cb.onFailure(ex);
            // The worker thread is not interrupted; cancelling only stops onPostExecute from
            // running.
            cancel(false);
        } finally {
            // This runs on success as well, so the connection never outlives the task.
            if (socketChannel != null ) {
                try {
                    socketChannel.close();
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }
}
