package com.priroto.player.support;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads file f with HTTP PUT over a raw socket using Expect: 100-continue. Headers are sent
 * first, and the body is sent only after the server replies 100.
 */
public class HttpPutFile extends AsyncTask<String, Integer, String>  {
	private static final Logger Log = LoggerFactory.getLogger(HttpPutFile.class);
	private String url;
	private HttpCallback cb;
	private SocketChannel  socketChannel=null;
	private FileInputStream inFile=null;
	private File f;
	/**
	 * Sent verbatim as the Authorization header value.
	 */
	private String auth="";

	public HttpPutFile(HttpCallback cb,File putMe,String toURL){
		f=putMe;
		url=toURL;
		auth="";
		this.cb=cb;
	}

	public HttpPutFile(HttpCallback cb,File putMe,String toURL,String auth){
		f=putMe;
		url=toURL;
		this.auth=auth;
		this.cb=cb;
	}
	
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
		if (scheme == null) {
			throw new IllegalArgumentException("Scheme is null");
		}
		// The request goes over plain TCP: no other scheme is sent, so credentials never leave in
		// clear for a secure URL.
		if (!scheme.equalsIgnoreCase("http")) {
			throw new IllegalArgumentException("Unsupported scheme " + scheme);
		}

		String hostname = uri.getHost();
		int port = uri.getPort();

		if (port == -1) {
			port = 80; // default port
		}

		String path = uri.getRawPath();
		if (path == null || path.length() == 0) {
			path = "/";
		}

		InetSocketAddress addr = new InetSocketAddress(hostname, port);

		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(true);
		socketChannel.connect(addr);

		// Content-Length comes from f.length() before the file is opened, so the streamed body
		// must match that size.
		String request =
					"PUT " + path + " HTTP/1.1\r\n"+
					"Host: " + hostname + ":"+port+"\r\n"+
					"User-Agent: ScalaPlayer\r\n"+
					"Content-Length: "+f.length()+"\r\n"+
					"Accept: "+"*/*"+"\r\n"+
					"Authorization: "+auth+"\r\n"+
					"Expect: "+"100-continue"+"\r\n"+
					"\r\n";

		CharBuffer requestChars = CharBuffer.wrap(request);
		Charset charset = Charset.forName("UTF-8");
		ByteBuffer requestBytes = charset.encode(requestChars);
		socketChannel.write(requestBytes);

		// reading response; the status code sits at bytes 9..11 of the status line
		ByteBuffer bufferNio = ByteBuffer.allocateDirect(32768);
		boolean skippedHeaders = false;
		int responseCode=-1;
		while(socketChannel.read(bufferNio) != -1) {
			((Buffer) bufferNio).flip();
			if (!skippedHeaders && responseCode==-1){
				responseCode=(bufferNio.get(9)-'0')*100+(bufferNio.get(10)-'0')*10+(bufferNio.get(11)-'0')*1;
				// "HTTP/1.1 100 Continue" yields 100 from indexes 9 to 11.
				if (responseCode == 100){
					// server accepted the headers: send the file body
					inFile = new FileInputStream(f);
					int size=4096;
	
					FileChannel inChannel = inFile.getChannel();
					ByteBuffer buf = ByteBuffer.allocate(size);
					// The file is copied in 4096-byte chunks. Each chunk is flipped before the
					// write and cleared after it so the next read refills from the start.
					while(inChannel.read(buf) != -1) {
						((Buffer) buf).flip();
						socketChannel.write(buf);
						((Buffer) buf).clear();
					}
					ByteBuffer respBuf = ByteBuffer.allocateDirect(4096);
					// The final status is read into a fresh buffer, from the first read; a 2xx ends
					// the upload there, as a keep-alive server does not close the connection.
					while(socketChannel.read(respBuf) != -1) {
						((Buffer) respBuf).flip();
						int rcode=(respBuf.get(9)-'0')*100+(respBuf.get(10)-'0')*10+(respBuf.get(11)-'0')*1;
						if (rcode<200 || rcode>=300){
							throw new Exception("HTTP error code="+rcode);
						}
						Log.debug("Succeed to PUT " + f.getName() + " to "+url+", status code="+rcode);
						return;
					}
					throw new Exception("Connection closed before the final HTTP status");
				}
				if (responseCode<200 || responseCode>=300){
					throw new Exception("HTTP error code="+responseCode);
				}
				Log.debug("Succeed to PUT " + f.getName() + " to "+url+", status code="+responseCode);
				break;
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// cb is dereferenced without a null check here and in doInBackground, so both constructors
		// need a non-null cb.
		cb.onSuccess(result);
	}

	@Override
	protected String doInBackground(String... params) {
		try{
			nioPost();
		}catch (Exception e){
			e.printStackTrace();
			Log.error("Failed to PUT "+f.getName()+" to "+url,e);
			cb.onFailure(e);
			cancel(false);
		}finally{
			// The file stream and the socket are released on every path.
			if (inFile!=null){
				try{
					inFile.close();
				}catch (IOException e){					
				}
			}
			if (socketChannel!=null){
				try{
					socketChannel.close();
				}catch (IOException e){					
				}				
			}
		}
		// A failed upload cancelled the task, so only a successful one passes this message on to
		// onSuccess through onPostExecute.
		return "Succeed to PUT " + f.getName() + " to "+url;
	}
}
