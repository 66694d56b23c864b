/*
 * Performs one HTTP request with a caller-chosen method through HttpURLConnection on an AsyncTask
 * background thread, and hands the outcome to an optional HttpCallback. doInBackground normalizes
 * the URL, writes any body, rejects non-2xx statuses and reads the body as joined lines. It calls
 * onSuccess or onFailure directly from the background thread. closeAll, run in finally, releases
 * the reader, stream and connection held in fields.
 */
package com.priroto.player.configui.support;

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
    String verb;
    /**
     * May be any object; its toString() encoded as UTF-8 becomes the request body, and null means
     * no body is written.
     */
    Object data = null;
    private String contentType = "application/x-www-form-urlencoded";

    private HttpCallback cb = null;
    private HttpURLConnection con = null;
    private InputStream input = null;
    private BufferedReader rd = null;
    private String jsonResp = null;

    public HttpWs(String verb, HttpCallback cb, String wsurl){
        this.wsurl=wsurl;
        this.cb=cb;
        this.verb=verb;
    }

    public HttpWs(String verb, HttpCallback cb, String wsurl,Object data, String contentType){
        this.wsurl=wsurl;
        this.cb=cb;
        this.verb=verb;
        this.data=data;
        this.contentType=contentType;
    }

    public HttpWs(String verb, String wsurl){
        this.wsurl=wsurl;
        this.verb=verb;
    }

    private void closeAll(){
        if(rd != null){
            try {
                rd.close();
            } catch (Exception e) {}
        }
        if(input != null){
            try {
                input.close();
            } catch (Exception e) {}
        }
        if(con != null){
            try {
                con.disconnect();
            } catch (Exception e) {}
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            URI wsuri = null;
            URL url = null;

            // Encode parameter +
            try {
                URL rawUrl = new URL(wsurl);      // Convert URL String to URL object
                // Splitting the URL and rebuilding it through the multi-argument URI constructor
                // quotes characters that are illegal in each component; for example, a space in
                // the query becomes %20.
                wsuri = new URI(rawUrl.getProtocol(),
                        rawUrl.getUserInfo(),
                        rawUrl.getHost(),
                        rawUrl.getPort(),
                        rawUrl.getPath(),
                        rawUrl.getQuery(),
                        rawUrl.getRef());
                url = wsuri.toURL();
            } catch (Exception e) {
                e.printStackTrace();
                if(this.cb != null) {
                    this.cb.onFailure(e);
                }
                // A malformed URL ends the task before any connection is opened; the outer finally
                // still runs closeAll, which finds nothing to close.
                return null;
            }

            con = (HttpURLConnection)url.openConnection();
            // Connecting waits up to 30 s and each read up to 10 s; a timeout surfaces as an
            // exception in the outer catch.
            con.setConnectTimeout(30000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setRequestMethod(verb);
            if(verb=="POST" || verb=="PUT"){
                con.setDoOutput(true);
                if(this.data!=null){
                    con.setRequestProperty("Content-Length", Integer.toString(this.data.toString().getBytes("UTF-8").length));
                }
            }
            con.addRequestProperty("Content-Type", contentType);
            if(this.data!=null){
                OutputStream out = con.getOutputStream();
                out.write(this.data.toString().getBytes("UTF-8"));
                out.flush();
                out.close();
            }
            // Sends the request if it has not been sent yet, then blocks until the status line
            // arrives.
            int responseCode = con.getResponseCode();

            if(responseCode < 200 || responseCode >= 300){
                Log.error("HTTP error code=" + responseCode);
                if(this.cb != null) {
                    this.cb.onFailure(new Exception("HTTP error code=" + responseCode));
                }
                return null;
            }

            // get content of the response
            input = con.getInputStream();
            rd = new BufferedReader(new InputStreamReader(input));

            String line;
            StringBuffer response = new StringBuffer();

            // readLine strips line breaks, so a multi-line body is concatenated without
            // separators.
            while((line = rd.readLine()) != null) {
                response.append(line);
            }

            rd.close();

            jsonResp = response.toString();
            // A non-empty body goes to onSuccess unchanged; an empty body falls through to the
            // status-text success below.
            if(jsonResp != null && !Utils.isEmpty(jsonResp)) {
                if (this.cb != null) {
                    this.cb.onSuccess(jsonResp);
                    return null;
                }
            }

            // Reached with a 2xx status and an empty body, or with a non-empty body and no
            // callback; for example, a 204 reply yields onSuccess("HTTP  code=204").
            if(responseCode >= 200 && responseCode < 300 && this.cb != null) {
                this.cb.onSuccess("HTTP  code=" + responseCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.warn("Failed to get " + wsurl, e);
            if(this.cb != null) {
                this.cb.onFailure(e);
            }
        } finally {
            closeAll();
        }

        return null;
    }

}
