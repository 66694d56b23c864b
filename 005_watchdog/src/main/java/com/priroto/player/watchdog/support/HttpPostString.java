/*
 * Sends one HTTP/1.1 POST of a string over a blocking SocketChannel on an AsyncTask background
 * thread, then reports to an optional HttpCallback. nioPost builds the request text by hand,
 * writes it, and reads one reply chunk, checking only its three-digit status. Success reaches
 * onSuccess on the UI thread through onPostExecute with a null result, since doInBackground always
 * returns null. Failure calls onFailure on the background thread and then cancels the task. The
 * socket is closed in doInBackground's finally and again in onCancelled; closing a SocketChannel
 * twice has no further effect.
 */
package com.priroto.player.watchdog.support;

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

public class HttpPostString  extends AsyncTask<String, Integer, String> {
    private static final Logger Log = LoggerFactory.getLogger(HttpPostString.class);

    String msg;
    String url;

    SocketChannel socketChannel = null;


    private HttpCallback cb=null;

    public HttpPostString(HttpCallback cb,String msg, String url) {
        this.msg = msg;
        this.url = url;
        this.cb=cb;

    }

    public HttpPostString(String msg, String url) {
        this.msg = msg;
        this.url = url;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (socketChannel!=null){
            try {socketChannel.close();} catch (IOException e) {}
        }
    }

    private  void nioPost() throws Exception {

        URI uri = new URI(url);

        String scheme = uri.getScheme();
        if (scheme == null)
            throw new IllegalArgumentException("Scheme is null");

        String hostname = uri.getHost();
        int port = uri.getPort();
        if (port == -1)
            port = 80;

        String path = uri.getRawPath();
        if (path == null || path.length() == 0)
            path = "/";

        InetSocketAddress addr = new InetSocketAddress(hostname, port);

        socketChannel = SocketChannel.open();

        socketChannel.configureBlocking(true);
        socketChannel.connect(addr);

        // Content-Length counts the UTF-8 bytes of msg, which can exceed msg.length() for
        // non-ASCII text. The whole request is encoded as UTF-8 below to match.
        String request =
                "POST " + path + " HTTP/1.1\r\n" +
                        "Host: "+hostname+":"+port+"\r\n"+
                        "Connection: keep-alive\r\n"+
                        "Content-Length: "+msg.getBytes("UTF-8").length+"\r\n"+
                        "Content-Type: application/x-www-form-urlencoded\r\n"+
                        "Accept: text/plain\r\n"+
                        "\r\n"+
                        msg+"\r\n";


        CharBuffer requestChars = CharBuffer.wrap(request);
        Charset charset = Charset.forName("UTF-8");
        ByteBuffer requestBytes = charset.encode(requestChars);
        socketChannel.write(requestBytes);

        //read the response
        ByteBuffer bufferNio = ByteBuffer.allocateDirect(32768);
        int code=-1;
        boolean gotHeaders=false;
        // Reads until a 2xx status is read (a keep-alive server does not close) or the server
        // closes the connection.
        while (socketChannel.read(bufferNio) != -1) {
            bufferNio.flip();
            //TODO : we are assuming that the http result code is available on the first chunk- need to improve for the general case
            if (!gotHeaders && code==-1) {
                // The status digits sit at bytes 9 to 11 of the status line. For "HTTP/1.1 204 No
                // Content" they are '2', '0', '4', giving 2*100 + 0*10 + 4 = 204.
                code = (bufferNio.get(9) - '0') * 100 + (bufferNio.get(10) - '0') * 10 + (bufferNio.get(11) - '0');
                if (code< 200 || code>=300){
                    throw new Exception("HTTP error code="+code);
                }
                else {//SUCCESS
                    Log.debug("Succeed to POST " + msg + " to " + url + ", status code=" + code);
                    // Either branch leaves the loop on the first chunk, so at most one read result
                    // is examined.
                    break;
                }
            }
        }

    }

    protected void onPostExecute(String result) {

        if (cb!=null)
            cb.onSuccess(result);

    }

    @Override
    protected String doInBackground(String... params) {
        try {
            nioPost();



        } catch (Exception e) {
            Log.warn("Failed to POST " + msg + " to " + url, e);
            // This runs on the background thread, unlike onSuccess, which AsyncTask delivers on
            // the UI thread.
            if (cb!=null)
                cb.onFailure(e);
            cancel(false); // ends in onCancelled, so onSuccess is not called too

        } finally {
            if (socketChannel!=null){
                try {socketChannel.close();} catch (IOException e) {}
            }
        }
        return null;

    }
}
