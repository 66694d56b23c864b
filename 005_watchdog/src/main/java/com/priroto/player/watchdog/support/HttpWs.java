/*
 * Performs one HTTP request with HttpURLConnection on an AsyncTask background thread and reports
 * the outcome only through an optional HttpCallback. The verb, URL, optional body and content type
 * come from the constructor, and the execute arguments are not read. doInBackground normalises the
 * URL, sends the body if there is one and treats any non-2xx status as failure. Otherwise it
 * passes the response body to onSuccess, or a status text when the body is empty. Every callback,
 * success or failure, runs on the background thread, and closeAll releases the reader, stream and
 * connection at the end.
 */
package com.priroto.player.watchdog.support;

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



    String verb;
    Object data = null;
    private String contentType = "application/x-www-form-urlencoded";

    private HttpURLConnection con=null ;
    private  InputStream input=null ;
    private BufferedReader rd=null ;
    private String jsonResp=null;

    String wsurl;

    private HttpCallback cb=null;

    public HttpWs(String verb, HttpCallback cb, String wsurl) {
        this.wsurl = wsurl;
        this.cb=cb;
        this.verb=verb;
    }

    public HttpWs(String verb, HttpCallback cb, String wsurl, Object data, String contentType) {
        this.wsurl = wsurl;
        this.cb=cb;
        this.verb=verb;
        this.data = data;
        this.contentType=contentType;
     }

    public HttpWs(String verb, String wsurl) {
        this.wsurl = wsurl;
        this.verb=verb;
    }
    /**
     * Each close is wrapped separately so a failure in one still lets the others run.
     */
    private void closeAll() {
        if (rd!=null)
            try {rd.close();} catch (Exception e) {}
        if (input!=null)
            try {input.close();} catch (Exception e) {}
        if (con!=null)
            try {con.disconnect();} catch (Exception e) {}
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            URL url = null;
            try {
                URL url1 = new URL(wsurl);
                // The multi-argument URI constructor quotes characters that are illegal in each
                // part. A path such as /a b becomes /a%20b before the request is made.
                URI wsuri = new URI(url1.getProtocol(),url1.getUserInfo(),url1.getHost(),url1.getPort(),url1.getPath(),url1.getQuery(), url1.getRef());
                url = wsuri.toURL();
            } catch (Exception e) {

                e.printStackTrace();
                if (cb!=null)
                    cb.onFailure(e);
                // The finally block still runs closeAll, which finds nothing open.
                return null;
            }

            con = (HttpURLConnection) url.openConnection();
            // Connecting may wait up to 30 s and each read up to 10 s. A timeout throws into the
            // outer catch and reaches onFailure.
            con.setConnectTimeout(30000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            // A verb HttpURLConnection does not accept throws ProtocolException, which also ends
            // in onFailure.
            con.setRequestMethod(verb);

            if ("POST".equals(verb) || "PUT".equals(verb)) {
                con.setDoOutput(true);

                // The length is the UTF-8 byte count, matching the bytes written below, not
                // data.toString().length().
                if (data != null)
                    con.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("UTF-8").length));
            }

            con.addRequestProperty("Content-Type", contentType);


            if (data != null){
                OutputStream out = con.getOutputStream();
                out.write(data.toString().getBytes("UTF-8"));
                out.flush();
                out.close();
            }

            int responseCode = con.getResponseCode();



            if (responseCode < 200 || responseCode >= 300) {
                Log.error("HTTP error code=" + responseCode);
                if (cb!=null)
                    cb.onFailure(new Exception("HTTP error code=" + responseCode));
                return null;

            }

            input = con.getInputStream();
            rd = new BufferedReader(new InputStreamReader(input));
            String line;
            StringBuffer response = new StringBuffer();
            // readLine drops line terminators, so a multi-line body arrives as one joined string.
            while((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();
            jsonResp =  response.toString();

            // A non-empty body is passed on as-is. When Utils.isEmpty reports it empty, the
            // callback gets "HTTP  code=" plus the status, for example "HTTP  code=204".
            if (jsonResp!=null && !Utils.isEmpty(jsonResp)){
                if (cb!=null)
                    cb.onSuccess(jsonResp);
            }
            else if (responseCode >= 200 && responseCode < 300) {
                if (cb!=null)
                    cb.onSuccess("HTTP  code=" + responseCode);

            }

        } catch (Exception e) {
            Log.warn("Failed to get " + wsurl, e);
            if (cb!=null)
                cb.onFailure(e);
        } finally {
            closeAll();
        }
        return null;

    }
}
