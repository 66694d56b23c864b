package com.priroto.player.support;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.Buffer;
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
 * POSTs msg as a form-encoded body over a blocking SocketChannel. The execute parameters are
 * ignored.
 */
public class HttpPostString extends AsyncTask<String, Integer, String>  {
	private static final Logger Log = LoggerFactory.getLogger(HttpPostString.class);
	String msg, url;
	SocketChannel  socketChannel=null;
	private HttpCallback cb=null;

	public HttpPostString(HttpCallback cb,String msgStr,String toURL){
		msg=msgStr;
		url=toURL;
		this.cb=cb;
	}
	
	public HttpPostString(String msgStr,String toURL){
		msg=msgStr;
		url=toURL;
	}
	
	/**
	 * Closing the channel here makes a connect or read blocked in doInBackground fail with an
	 * exception.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
        if (socketChannel!=null){
            try{
                socketChannel.close();
            }catch (IOException e){
            }
        }
    }
	
	// use NIO
	private void nioPost() throws Exception{

		URI uri = new URI(url);

		String scheme = uri.getScheme();
		// Only the presence of the scheme is checked. The connection is always plain TCP, and port
		// 80 is used when the URL gives none.
		if (scheme == null) {
			throw new IllegalArgumentException("Scheme is null");
		}

		String hostname = uri.getHost();
		int port = uri.getPort();

		if (port == -1) {
			port = 80; // default port
		}

		// Only the raw path goes into the request line; any query part of the URL is not sent.
		String path = uri.getRawPath();
		if (path == null || path.length() == 0) {
			path = "/";
		}

		InetSocketAddress addr = new InetSocketAddress(hostname, port);

		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(true);
		socketChannel.connect(addr);

		// Content-Length counts the UTF-8 bytes of msg, so "é" counts as 2. The CRLF after the
		// body is outside that count.
		String request =
					"POST " + path + " HTTP/1.1\r\n"+
					"Host: " + hostname + ":"+port+"\r\n"+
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

		// reading response; the status code sits at bytes 9..11 of the status line
		ByteBuffer bufferNio = ByteBuffer.allocateDirect(32768);
		boolean skippedHeaders = false;
		int responseCode=-1;
		// The loop ends once a 2xx status is read (the body is not needed, and a keep-alive server
		// does not close), when the server closes the connection or onCancelled closes the channel.
		while(socketChannel.read(bufferNio) != -1) {
			((Buffer) bufferNio).flip();
			// responseCode is set on the first pass, so the status line is parsed once.
			if (!skippedHeaders && responseCode==-1){
				// In "HTTP/1.1 204 No Content", indexes 9 to 11 hold '2','0','4', giving 204. This
				// relies on the first read returning at least 12 bytes.
				responseCode=(bufferNio.get(9)-'0')*100+(bufferNio.get(10)-'0')*10+(bufferNio.get(11)-'0')*1;
				if (responseCode<200 || responseCode>=300){
					throw new Exception("HTTP error code="+responseCode);
				}
				Log.debug("Succeed to POST " + msg+ " to "+url+", status code="+responseCode);
				break;
			}
		}
	}
	
	

	@Override
	protected void onPostExecute(String result) {
		// doInBackground always returns null, so onSuccess receives null here. A failed post
		// cancelled the task, so it ends in onCancelled instead and onSuccess is not called.
		if (cb!=null){
			cb.onSuccess(result);
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		try{
			nioPost();
		}catch (Exception e){
			e.printStackTrace();
			Log.warn("Failed to POST "+msg+" to "+url,e);
			// onFailure is called on the background thread, not on the main thread.
			if (cb!=null){
				cb.onFailure(e);
			}
			cancel(false);
		}finally{
			// The socket is closed on both the success and failure paths.
			if (socketChannel!=null){
				try{
					socketChannel.close();
				}catch (IOException e){
				}				
			}
		}
		return null;
	}
	
	//use HttpClient 
	@SuppressWarnings("deprecation")
	private void ioPost() throws Exception{
	    //This is the timeout period for socket establishment and data transmission.
		final int TIMEOUT_MILLISEC = 10000; // = 10 seconds 
		
        HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
		 		
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpost = new HttpPost(url);

        StringEntity se = new StringEntity(msg, "UTF-8");
        httpost.setEntity(se);
		httpost.setHeader("Accept", "text/plain");
        httpost.setHeader("Content-type", "application/x-www-form-urlencoded");
        
		httpClient.execute(httpost);
		
		Log.debug("Succeed to POST " + msg+ " to "+url);		
	}
}
