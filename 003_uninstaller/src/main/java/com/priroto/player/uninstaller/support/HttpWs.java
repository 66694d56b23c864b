/*
 * Sends one HTTP request with HttpURLConnection on an AsyncTask worker thread. It reports the
 * outcome only through HttpCallback, which is called from doInBackground and not on the UI thread.
 * The URL, verb, body and content type come from the constructor, and the arguments passed to
 * execute are ignored. The connection, stream and reader are kept in fields so that closeAll, run
 * in finally, can release whatever was opened.
 */
package com.priroto.player.uninstaller.support;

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
	Object data = null;
	private String contentType = "application/x-www-form-urlencoded";

	private HttpURLConnection con = null;
	private InputStream input = null;
	private BufferedReader rd = null;
	private String jsonResp = null;

	private HttpCallback cb = null;

	public HttpWs(String verb, HttpCallback callback, String wsurl) {
		this.wsurl = wsurl;
		this.cb = callback;
		this.verb = verb;
	}

	public HttpWs(String verb, HttpCallback callback, String wsurl, Object jason, String contentType) {
		this.wsurl = wsurl;
		this.cb = callback;
		this.verb = verb;
		this.data = jason;
		this.contentType = contentType;

	}

	/**
	 * With no callback, results appear only in logs, and an invalid URL leaves no trace at all.
	 */
	public HttpWs(String verb, String url) {
		this.wsurl = url;
		this.verb = verb;
	}

	/**
	 * Each close has its own try so one failure does not skip the rest; a null field means that
	 * step was never reached.
	 */
	private void closeAll() {
		if (rd != null) {
			try {
				rd.close();
			} catch (Exception e) {
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		if (con != null) {
			try {
				con.disconnect();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		URL url = null;

		try {
			// An invalid URL is reported to the callback without logging
			try {
				URL u = new URL(wsurl);
				// The multi-argument URI constructor quotes illegal characters, so a path like /a
				// b is sent as /a%20b.
				URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
						u.getRef());
				url = uri.toURL();
			} catch (Exception e) {
				e.printStackTrace();
				if (cb != null) {
					cb.onFailure(e);
				}
				return null;
			}

			con = (HttpURLConnection) url.openConnection();
			// A connect or read timeout throws and is reported through the outer catch.
			con.setConnectTimeout(30000);
			con.setReadTimeout(10000);
			con.setUseCaches(false);
			con.setRequestMethod(verb);
			if ("POST".equals(verb) || "PUT".equals(verb)) {
				con.setDoOutput(true);
				if (data != null) {
					// The length is measured on the same UTF-8 bytes that are written below, so
					// the header and the body agree.
					con.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("UTF-8").length));
				}
			}
			con.addRequestProperty("Content-Type", contentType);

			if (data != null) {
				OutputStream out = con.getOutputStream();
				out.write(data.toString().getBytes("UTF-8"));
				out.flush();
				out.close();
			}

			int iResponseCode = con.getResponseCode();
			if (iResponseCode >= 200 && iResponseCode < 300) {

				input = con.getInputStream();

				rd = new BufferedReader(new InputStreamReader(input));
				StringBuffer response = new StringBuffer();
				String line;
				// readLine drops line terminators, so a body with lines a and b arrives as ab.
				while ((line = rd.readLine()) != null) {
					response.append(line);
				}
				rd.close();

				jsonResp = response.toString();

				if (jsonResp == null || Utils.isEmpty(jsonResp)) {
					if (iResponseCode >= 200 && iResponseCode < 300)
						if (cb != null) {
							// An empty body yields "HTTP  code=204" for status 204, with two
							// spaces from the concatenation.
							cb.onSuccess("HTTP " + " code=" + iResponseCode);
						}
				} else {
					if (cb != null) {
						cb.onSuccess(jsonResp);
					}
				}
			} else {
				// The error body is not read; only the status code is reported.
				Log.error("HTTP error code=" + iResponseCode);
				if (cb != null) {
					cb.onFailure(new Exception("HTTP error code=" + iResponseCode));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.warn("Failed to get " + wsurl, e);
			if (cb != null) {
				cb.onFailure(e);
			}
		} finally {
			closeAll();
		}
		return null;
	}

}
