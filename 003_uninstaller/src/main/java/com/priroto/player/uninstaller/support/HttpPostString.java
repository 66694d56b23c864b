package com.priroto.player.uninstaller.support;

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

/**
 * Sends one raw HTTP/1.1 POST over a blocking SocketChannel and checks only the status code. The
 * response body is never returned.
 */
public class HttpPostString extends AsyncTask<String, Integer, String> {

	private static final Logger Log = LoggerFactory.getLogger(HttpPostString.class);

	SocketChannel socketChannel = null;
	private HttpCallback cb = null;
	String url;
	String msg;

	/**
	 * @param callback
	 *            will be called after post success
	 * @param msg
	 *            string message to be posted
	 * @param url
	 *            url to be posted to
	 */
	public HttpPostString(HttpCallback callback, String msg, String url) {
		this.msg = msg;
		this.url = url;
		this.cb = callback;
	}

	/**
	 * @param msg
	 *            string message to be posted
	 * @param url
	 *            url to be posted to
	 */
	public HttpPostString(String msg, String url) {
		this.msg = msg;
		this.url = url;

	}


	/**
	 * Closing the channel here unblocks a connect or read still running on the background thread.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException e) {
			}
		}
	}

	private void nioPost() throws Exception {

		URI uri = new URI(this.url);

		String scheme = uri.getScheme();
		if (scheme == null)
			throw new IllegalArgumentException("Scheme is null");

		String hostname = uri.getHost();
		int port = uri.getPort();
		if (port == -1)
			port = 80;

		// The raw path keeps percent-escapes as written. The query string is not sent.
		String path = uri.getRawPath();
		if (path == null || path.length() == 0)
			path = "/";

		InetSocketAddress addr = new InetSocketAddress(hostname, port);
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(true);
		socketChannel.connect(addr);
		// Send request line, headers and body
		String content = "POST " + path + " " + "HTTP/1.1" + "\r\n" + "Host" + ": " + hostname + ":" + port + "\r\n"
				+ "Connection: keep-alive\r\n" + "Content-Length: " + msg.getBytes("UTF-8").length + "\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\n" + "Accept: text/plain\r\n" + "\r\n" + msg
				+ "\r\n";
		// Encoded as UTF-8 to match the Content-Length byte count above, where "é" counts as 2
		// bytes, not 1.
		CharBuffer cb = CharBuffer.wrap(content);
		Charset cs = Charset.forName("UTF-8");
		ByteBuffer bb = cs.encode(cb);
		socketChannel.write(bb);

		ByteBuffer bufferNio = ByteBuffer.allocateDirect(1024 * 32);

		// Read response
		boolean skippedHeaders = false;
		int status_code = -1;
		while (socketChannel.read(bufferNio) != -1) {
			bufferNio.flip();
			// The status is parsed once, from the first chunk read. A 2xx status ends the read: the
			// body is not needed, and a keep-alive server does not close the connection.
			if (!skippedHeaders && status_code == -1) {// parse the status line
				// Expects a status line like "HTTP/1.1 204 No Content", with digits at offsets 9
				// to 11: 2*100 + 0*10 + 4 = 204.
				status_code = (bufferNio.get(9) - '0') * 100 + (bufferNio.get(10) - '0') * 10
						+ (bufferNio.get(11) - '0'); // status code
				if (status_code >= 200 && status_code < 300) {
					Log.debug("Succeed to POST " + msg + " to " + url + ", status code=" + status_code);
					break;
				} else {
					// A non-2xx status stops reading. doInBackground logs it and passes it to
					// onFailure.
					throw new Exception("HTTP error code=" + status_code);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread and always receives null, because doInBackground returns null. A failed
	 * post cancelled the task, so it ends in onCancelled instead.
	 */
	@Override
	protected void onPostExecute(String result) {

		if (cb != null)
			cb.onSuccess(result);
	}

	@Override
	protected String doInBackground(String... params) {
		// Any failure, including a malformed URL, reaches onFailure on the background thread. The
		// finally block closes the channel either way.
		try {
			nioPost();
		} catch (Exception e) {
			e.printStackTrace();
			Log.error("Failed to POST " + msg + " to " + url, e);
			if (cb != null) {
				cb.onFailure(e);
			}
			cancel(false);
		} finally {
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

}
