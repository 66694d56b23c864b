/*
 * Runs one HTTP request with a caller-chosen verb on an AsyncTask worker thread and reports the
 * outcome through an optional HttpCallback. doInBackground re-escapes the URL, opens an
 * HttpURLConnection, writes any body as UTF-8, then reads a 2xx response into one string. Every
 * exit path goes through closeAll, which releases the reader, stream and connection kept in
 * fields. Callbacks are invoked on the worker thread, and the task itself always returns null.
 */
package com.priroto.player.updater.support;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpWs extends AsyncTask<String, Integer, String> {

  private static final Logger Log = LoggerFactory.getLogger(HttpWs.class);

  String wsurl;

  /**
   * Request body; when not null its toString() is sent as UTF-8, whatever the verb.
   */
  Object data = null;
  private String contentType = "application/x-www-form-urlencoded";

  String verb;

  /**
   * Kept in fields rather than locals so closeAll can release them from the finally block.
   */
  private HttpURLConnection con = null;
  private InputStream input = null;
  private BufferedReader rd = null;
  private String jsonResp = null;

  private HttpCallback cb = null;

  public HttpWs(String verb, HttpCallback cb, String wsurl) {
    this.wsurl = wsurl;
    this.cb = cb;
    this.verb = verb;
  }

  /**
   * contentType replaces the form-urlencoded default and is sent as a header even when data is
   * null.
   */
  public HttpWs(String verb, HttpCallback cb,
      String wsurl, Object data, String contentType) {
    this.wsurl = wsurl;
    this.cb = cb;
    this.verb = verb;
    this.data = data;
    this.contentType = contentType;
  }

  public HttpWs(String verb, String wsurl) {
    this.wsurl = wsurl;
    this.verb = verb;
  }

  /**
   * Closes reader, stream and connection in that order, swallowing each error so one failure does
   * not stop the rest; rd may already be closed by the read loop.
   */
  private void closeAll() {
    if (rd != null)
      try {
        rd.close();
      } catch (Exception e) {
      }
    if (input != null)
      try {
        input.close();
      } catch (Exception e) {
      }
    if (con != null)
      try {
        con.disconnect();
      } catch (Exception e) {
      }
  }

  @Override
  protected String doInBackground(String... arg0) {
    try {
      URL url = null;
      try {
        // Rebuild the URL through URI so that illegal characters get escaped
        URL url2 = new URL(wsurl);
        // The multi-argument URI constructor quotes characters that are illegal in each component,
        // so a space in the path becomes %20.
        URI wsuri = new URI(url2.getProtocol(),
            url2.getUserInfo(), url2.getHost(),
            url2.getPort(), url2.getPath(),
            url2.getQuery(), url2.getRef());
        url = wsuri.toURL();
      } catch (Exception e) {
        e.printStackTrace();
        if (cb != null)
          cb.onFailure(e);
        // A malformed URL ends the task here; the finally block still runs closeAll, with nothing
        // opened yet.
        return null;
      }
      con = (HttpURLConnection) url.openConnection();
      // 30 s to connect and 10 s per read; an expiry throws and lands in the outer catch.
      con.setConnectTimeout(30000);
      con.setReadTimeout(10000);
      con.setUseCaches(false);
      con.setRequestMethod(verb);

      if ("POST".equals(verb) || "PUT".equals(verb)) {
        con.setDoOutput(true);
        if (this.data != null) {
          // Counts UTF-8 bytes, not chars: "é" is one char but two bytes, so the header says 2.
          con.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("UTF-8").length));

        }
      }

      con.addRequestProperty("Content-Type", contentType);

      // The body is written only when data is set; Utils.noForceDisableWatchdog passes null data,
      // so its GET sends none.
      if (this.data != null) {
        OutputStream out = con.getOutputStream();
        out.write(data.toString().getBytes("UTF-8"));
        out.flush();
        out.close();
      }

      // Blocks until the status line arrives, sending the request first if it has not gone out
      // yet.
      int responseCode = con.getResponseCode();

      if (responseCode >= 200 &&
          responseCode < 300) {
        input = con.getInputStream();

        rd = new BufferedReader(new InputStreamReader(input));

        StringBuffer response = new StringBuffer();
        String line;
        // readLine drops line terminators, so a multi-line body is passed on joined with no
        // newlines.
        while ((line = rd.readLine()) != null) {
          response.append(line);
        }
        rd.close();
        jsonResp = response.toString();
        // A non-empty body goes to onSuccess; an empty 2xx body instead yields a status string,
        // e.g. "HTTP  code=204" with two spaces.
        if (jsonResp != null && !Utils.isEmpty(jsonResp))
        {
            if (cb != null)
                cb.onSuccess(jsonResp);
        }

        else if (responseCode >= 200 &&
            responseCode < 300)
        {
        if (cb != null)
            cb.onSuccess("HTTP "
                + " code=" + responseCode);
        }

      } else {
        // Non-2xx codes become a failure carrying the code, e.g. a 404 gives "HTTP error
        // code=404".
        Log.error("HTTP error code=" + responseCode);
        if (cb != null)
          cb.onFailure(new Exception(
              "HTTP error code=" + responseCode));
      }

    } catch (Exception e) {
      e.printStackTrace();
      Log.warn("Failed to get " + wsurl, e);
      // Connection, timeout and I/O errors reach onFailure here, still on the worker thread.
      if (cb != null)
        cb.onFailure(e);
    } finally {
      // Runs on every exit, including the early return for a bad URL.
      closeAll();
    }
    return null;
  }
}
