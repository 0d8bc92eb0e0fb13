/*
 * Offers a static connectivity check and an HTTP GET that runs on its own thread. getUrl stores
 * the caller's Handler and starts UrlGet, which runs getUrlDo. getUrlDo posts the response text to
 * that handler as message 3.
 */
package com.norlavo.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class netWorks {
	/**
	 * The worker reads this only when it finishes, so if getUrl is called again first, both
	 * results go to the newer handler.
	 */
	private Handler _Handler;
	public static boolean isOnline(Context con) {
	    ConnectivityManager cm =
	        (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}
	
	public void getUrl(String uri,Handler aHandler){
		_Handler=aHandler;
		Thread t = new Thread(new UrlGet(uri));
		t.start();
	}
	
	 class UrlGet implements Runnable { 
		 String _path;
		 public UrlGet(String uri)
		 {
			_path = uri;
		 }
		 @Override
		 public void run(){
			 getUrlDo(_path);
		 }
	}	
	 
	private void getUrlDo(String uri) {
		String rzt;
		StringBuilder sb = null;
		HttpURLConnection urlConnection = null;
		try{
			URL url = new URL(uri);
			urlConnection= (HttpURLConnection) url.openConnection();
			BufferedReader in = new BufferedReader( new InputStreamReader(urlConnection.getInputStream()));
			sb = new StringBuilder();
			String line;
			while( ( line = in.readLine() ) != null ){
		      sb.append(line + "\n" );
			}
			in.close();
		}catch( Exception ex ){
			ex.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// An exception before the stream opens sends an empty string; one during reading sends the
		// lines read so far, each ending in a newline.
		rzt = sb == null ? "" : sb.toString();
		_Handler.obtainMessage(3, rzt).sendToTarget();	
	}	  
}
