/*
 * Runs one HTTP request with HttpURLConnection on an AsyncTask worker and reports through the
 * optional callback from that worker thread, not from onPostExecute, so handlers that touch the UI
 * must post back to it themselves. doInBackground re-encodes the URL, sends the body, reads a 2xx
 * reply as text and always returns null. closeAll in the finally block releases the reader, stream
 * and connection on every path.
 */
package com.priroto.player.support;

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

public class HttpWs extends AsyncTask<String, Integer, String>  {
	private static final Logger Log = LoggerFactory.getLogger(HttpWs.class);
	String wsurl,verb;
	Object data=null;
	private String contentType="application/x-www-form-urlencoded";
	private HttpURLConnection con=null;
	private InputStream input=null;
	private BufferedReader rd=null;
	private String jsonResp=null;
	private HttpCallback cb=null;

	public HttpWs(String httpVerb,HttpCallback cb,String url){
		wsurl=url;
		this.cb=cb;
		verb=httpVerb;
	}
	
	public HttpWs(String httpVerb,HttpCallback cb,String url, Object sendData,String typeOfContent){
		wsurl=url;
		this.cb=cb;
		verb=httpVerb;
		data=sendData;
		contentType=typeOfContent;
	}
	
	public HttpWs(String httpVerb,String url){
		wsurl=url;
		verb=httpVerb;
	}

	private void closeAll(){
		if (rd!=null){
			try{
				rd.close();
		    }catch (Exception e){
		    }
		}
		if (input!=null){
			try{
				input.close();
		    }catch (Exception e){
		    }
		}
		if (con!=null){
			try{
				con.disconnect();
		    }catch (Exception e){
		    }
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		try{
			URI wsuri;
			URL url;
			try{
				// re-encode the URL components
				URL url1 = new URL(wsurl);
		    	// The multi-argument URI constructor quotes characters not allowed in each part,
		    	// so a path like /a b becomes /a%20b. A malformed URL goes to onFailure and the
		    	// request is skipped.
		    	wsuri=new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(),url1.getQuery(), url1.getRef());
		    	url=wsuri.toURL();
			}catch (Exception e){
				e.printStackTrace();
				if (cb!=null){
					cb.onFailure(e);
				}
		    	return null;
			}
	    	
	    	
			con=(HttpURLConnection)url.openConnection();

		    con.setConnectTimeout(30000);
		    con.setReadTimeout(10000);
		    con.setUseCaches(false);
		    
			con.setRequestMethod(verb);
			// Content-Length is set only for POST or PUT with data, measured in UTF-8 bytes to
			// match the bytes written below.
			if ("POST".equals(verb) || "PUT".equals(verb)){
				con.setDoOutput(true);
				if (data!=null){
					con.setRequestProperty( "Content-Length", Integer.toString( data.toString().getBytes("UTF-8").length ));
				}
			}
		      
	   		con.addRequestProperty( "Content-Type", contentType );
	   		
	   		if (data!=null){
	   			OutputStream out = con.getOutputStream();
	   			out.write(data.toString().getBytes("UTF-8") );
	   			out.flush();
	   			out.close();
	     	}
	   		
	   		int responseCode = con.getResponseCode();
	   		
	   		if ((responseCode >= 200) && (responseCode < 300)){
	   	    	input=con.getInputStream();
	   	 
	   	    	rd = new BufferedReader(new InputStreamReader(input));
	   	 
	   	    	StringBuffer response = new StringBuffer();
	   	    	String line;
	   	    	// Lines are joined without their line breaks, so a reply of two lines, a and b,
	   	    	// arrives as ab.
	   	    	while ((line = rd.readLine()) != null) {
	   	    		response.append(line);
	   	    	}
	   	    	rd.close();
	   	 
	   	    	jsonResp=response.toString();
	   			
				if (jsonResp!=null && !Utils.isEmpty(jsonResp)){
					if (cb!=null){
						cb.onSuccess(jsonResp);
					}
					return null;
				}
	   			
	   		}else{
		   		Log.error("HTTP error code="+responseCode);
		   		if (cb!=null){
		   			cb.onFailure(new Exception("HTTP error code="+responseCode));
		   		}
		   		return null;
	   		}
			
	   		// Reached only for a 2xx reply whose body is empty, so the callback gets a status text
	   		// such as HTTP  code=204 instead of a body.
	   		if ((responseCode >= 200) && (responseCode < 300)){
				if (cb!=null){
					cb.onSuccess("HTTP "+" code="+responseCode);
				}
	   		}
		}catch (Exception e){
			e.printStackTrace();
			Log.warn("Failed to get "+wsurl,e);
			if (cb!=null){
				cb.onFailure(e);
			}
		}finally{
			closeAll();
		}
		return null;
	}
}
