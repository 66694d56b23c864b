package com.priroto.player.updater.support;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends msg as a form POST over a raw blocking socket; only the status line of the reply is
 * checked.
 */
public class HttpPostString extends AsyncTask<String, Integer, String> {

  private static final Logger Log = LoggerFactory.getLogger(HttpPostString.class);

  SocketChannel socketChannel = null;
  private HttpCallback cb = null;
  String url;
  String msg;

  public HttpPostString(HttpCallback cb, String msg, String url) {
    this.msg = msg;
    this.url = url;
    this.cb = cb;
  }

  public HttpPostString(String msg, String url) {
    this.msg = msg;
    this.url = url;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    // Closing the channel from another thread makes a blocked connect or read in the worker fail,
    // which ends the task.
    if (socketChannel != null) {
      try {
        socketChannel.close();
      } catch (IOException e) {
      }
    }
  }

  private void nioPost() throws Exception {

    URI uri = new URI(url);
    String scheme = uri.getScheme();
    if (scheme == null)
      throw new IllegalArgumentException("Scheme is null");

    String hostname = uri.getHost();
    int port = uri.getPort();
    // Port -1 means the URL named none; 80 is then used for any scheme.
    if (port == -1)
      port = 80;

    String path = uri.getRawPath();
    if (path == null || path.length() == 0) {
      path = "/";
    }

    InetSocketAddress addr = new InetSocketAddress(hostname, port);
    // Kept in a field so onCancelled and the finally block can close it.
    socketChannel = SocketChannel.open();
    socketChannel.configureBlocking(true);
    socketChannel.connect(addr);

    String request = "POST " + path + " HTTP/1.1\r\n" + "Host: " + hostname +
    ":" + port + "\r\n" + "Connection: keep-alive\r\n"
        + "Content-Length: " + msg.getBytes("UTF-8").length + "\r\n"
        + "Content-Type: application/x-www-form-urlencoded\r\n"
        + "Accept: text/plain\r\n" + "\r\n" + msg + "\r\n";

    CharBuffer requestChars = CharBuffer.wrap(request);

    Charset charset = Charset.forName("UTF-8");
    ByteBuffer requestBytes = charset.encode(requestChars);
    socketChannel.write(requestBytes);

    /*
     * Read the response and check its status code.
     */

    ByteBuffer bufferNio = ByteBuffer.allocateDirect(32 * 1024);
    boolean skippedHeaders = false;
    int responseCode = -1;

    // Loops until a 2xx status is read (a keep-alive server does not close the stream) or the
    // server closes it; the status is parsed only from the first chunk read.
    while (socketChannel.read(bufferNio) != -1) {
      bufferNio.flip();

      // Example: "HTTP/1.1 204" has '2','0','4' at bytes 9 to 11, so (50-48)*100 + (48-48)*10 +
      // (52-48) = 204. Runs only on the first chunk, since responseCode is set by then.
      if (!skippedHeaders && responseCode == -1)

      {
        // Status code digits follow "HTTP/1.x " in the status line
        responseCode = (bufferNio.get(9) - '0') * 100 + (bufferNio.get(10) - '0')
            * 10 + (bufferNio.get(11) - '0');
        // Any non-2xx code throws, and doInBackground reports it through onFailure.
        if (responseCode >= 200 && responseCode < 300) {
          Log.debug("Succeed to POST " + msg + " to "
              + url + ", status code=" + responseCode);
          break;
        } else
          throw new Exception("HTTP error code=" + responseCode);
      }
    }
  }

  @Override
  protected void onPostExecute(String result) {

    // result is always null, since doInBackground returns null on every path. A failed post
    // cancelled the task, so it ends in onCancelled instead.
    if (cb != null)
      cb.onSuccess(result);
  }

  @Override
  protected String doInBackground(String... arg0) {
    try {
      // Failures reach cb.onFailure on this worker thread; onSuccess runs later on the main
      // thread only on success.
      nioPost();
    } catch (Exception e) {
      e.printStackTrace();
      Log.warn("Failed to POST " + msg + " to " + url, e);
      if (cb != null)
        cb.onFailure(e);
      cancel(false);
    } finally {
      // Closes on success and failure alike; the channel is not reused.
      if (socketChannel != null) {
          try {
            socketChannel.close();
          } catch (IOException e) {
          }
        }
    }
    return null;
  }

  @SuppressWarnings("unused")
  private void ioPost() throws Exception {

    final int TIMEOUT_MILLISEC = 10000; // = 10 seconds
    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
    HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);

    // Creating HTTP client
    HttpClient httpClient = new DefaultHttpClient(httpParams);
    // Creating HTTP Post
    HttpPost httpost = new HttpPost(url);
    StringEntity se = new StringEntity(msg, "UTF-8");

    // Making HTTP Request
    httpost.setEntity(se);
    httpost.setHeader("Accept", "text/plain");
    httpost.setHeader("Content-type", "application/x-www-form-urlencoded");
    httpClient.execute(httpost);
    Log.debug("Succeed to POST " + msg + " to " + url);

  }
}
