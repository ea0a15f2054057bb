/*
 * Sends one POST to serverUrl on its own thread, with a body built once from either the raw string
 * or the encoded parameter map, and reports the outcome to the optional callbackAdapter. Each
 * attempt opens a fresh connection, and only exceptions lead to another attempt. When no adapter
 * is given, outcomes are only logged.
 */
package com.brareno.core.internal.task;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.base.exception.PPException;
import com.brareno.core.PPCallbackAdapter;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class ServerRequestThread extends Thread {

	private String TAG = "ServerRequestThread";
	
	private String serverUrl = null;
	private Map<String, Object> params = null;
	private String stringData = null;

	private static final int BACKOFF_MILLI_SECONDS = 1000;
	private String mResult;
	private int maxAttempts = 3;
	private PPCallbackAdapter<Void> callbackAdapter = null;
	
	public ServerRequestThread(String serverUrl, String stringData) {
		this.serverUrl = serverUrl;
		this.stringData = stringData;
	}
	
	public ServerRequestThread(String serverUrl, String stringData, PPCallbackAdapter<Void> callbackAdapter) {
		this.serverUrl = serverUrl;
		this.stringData = stringData;
		this.callbackAdapter = callbackAdapter;
	}
	
	public ServerRequestThread(String serverUrl, Map<String, Object> params) {
		this.serverUrl = serverUrl;
		this.params = params;

	}

	@Override
	public void run() {

		URL url = null;
		try {
			url = new URL(serverUrl);
		} catch (MalformedURLException e) {
			// Thrown out of run(), so the thread ends before any attempt and the callback is never
			// called.
			throw new IllegalArgumentException("invalid url: " + serverUrl);
		}

		StringBuilder bodyBuilder = new StringBuilder();
		if (params != null) {
			Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();

			Map.Entry<String, Object> param;
			while (iterator.hasNext()) {
				param = iterator.next();
				// Builds encoded "key=value" pairs joined by '&' in map iteration order. For example,
				// {a=1, b=x&y} gives "a=1&b=x%26y".
				bodyBuilder.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(String.valueOf(param.getValue())));
				if (iterator.hasNext()) {
					bodyBuilder.append('&');
				}
			}
		}
		// This is a process-wide system property, so it also stops keep-alive reuse for other
		// HttpURLConnection users in the app.
		System.setProperty("http.keepAlive", "false");
		byte[] bytes;
		// A non-empty stringData takes precedence; the encoded map body is sent only when
		// stringData is null or empty.
		if( TextUtils.isEmpty(stringData) ) {
			bytes = bodyBuilder.toString().getBytes();
		} else {
			bytes = stringData.getBytes();
		}

		// The delay doubles after each failed attempt: with 3 attempts the waits are 1000 ms, then
		// 2000 ms, and there is no wait after the last failure.
		long backoff = BACKOFF_MILLI_SECONDS;
		
		// retry with exponential backoff on connection errors
		for (int i = 1; i <= maxAttempts; i++) {
			HttpURLConnection conn = null;
            try {

            	Log.d(TAG, "(Trying attempt " + i + "/" + maxAttempts + ") request to : " + serverUrl + "?" + bodyBuilder.toString());
            	
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(5 * 1000);
				// The fixed length must equal the bytes written below; the same array is reused by
				// every attempt.
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				
				conn.setRequestProperty("Content-Type", "application/json");
        
				// If the access token cannot be read, the exception is ignored and the request
				// goes out without that header.
				try {
					conn.setRequestProperty("access_token", PPCore.getInstance().getAccessToken());
		
				} catch(Exception e) {						
				}
	            
				OutputStream os = conn.getOutputStream();
				os.write(bytes);
				os.close();

				int respCode = conn.getResponseCode();
				
               // Only 200 and 202 count as success; any other status is reported as a failure at
               // once, with no retry.
               if (respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_ACCEPTED) {                
					Log.e(TAG,"ServerRequestThread Success : "+ respCode);
					if (callbackAdapter != null)
						callbackAdapter.onSuccess(null);
            		return;
            	} else {
					Log.e(TAG,"ServerRequestThread Fail : "+ respCode);					
					if (callbackAdapter != null)				
						callbackAdapter.onFail(new PPException(respCode));
            		return;
            	}
            	
			} catch (Exception e) {
				Log.e(TAG,"ServerRequestThread exception : "+ e.toString());
				if (i == maxAttempts) {

					// Keeps the text before the first colon, so "java.net.SocketTimeoutException:
					// timeout" becomes "java.net.SocketTimeoutException".
					String em = e.toString();
					if(em.indexOf(":")>-1)
						em = em.substring(0, em.indexOf(":"));
					if (callbackAdapter != null)
						callbackAdapter.onFail(new PPException(em, new RequestFailException(e)));
					return;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.e(TAG,"Thread interrupted: abort remaining retries!");
				}
				backoff *= 2;

			} finally { 
				// Runs on every path, including the early returns, so each attempt's connection is
				// released.
				if (conn != null)
					conn.disconnect();

			}

		}

	}

}
