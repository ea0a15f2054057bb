package com.brareno.unity3d;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Implements web requests with an HTTP cache for Unity.
 * 
 */
public class CachedWWW {

	public static abstract class OnComplete {
		public abstract void onComplete(Result result);
	}

	/**
	 * All accessors read mResult, which is assigned only in onPostExecute or onCancelled. Null
	 * means the task is still running.
	 */
	public static abstract class Task extends AsyncTask<Void, Void, Result> {

		protected volatile Result mResult;

		/**
		 * Returns received raw data or null
		 */
		public byte[] getData() {
			return (mResult != null) ? mResult.data : null;
		}

		/**
		 * Returns operation result or status message
		 */
		public String getMessage() {
			return (mResult != null) ? mResult.message : "";
		}

		/**
		 * Returns the HTTP status code, or 0 while running or when cancelled
		 */
		public int getStatusCode() {
			return (mResult != null) ? mResult.code : 0;
		}

		/**
		 * Returns true if completed with success
		 */
		public boolean hasData() {
			return getData() != null;
		}

		/**
		 * Returns false when completed
		 */
		public boolean isBusy() {
			return mResult == null;
		}

		/**
		 * Returns true if data was retrieved from cache.
		 * Undefined for running task, or when task was cancelled.
		 */
		public boolean isCached() {
			return (mResult != null) ? mResult.cached : false;
		}
	}

	public static class HttpException extends IOException {

		private static final long serialVersionUID = 1L;

		public int code;
		public String message;

		HttpException(IOException cause, int code, String message) {
			super(cause);
			this.code = code;
			this.message = message;
		}
	}

	/**
	 * Error results leave data null, so hasData() is false for them. Only the byte[] constructor
	 * sets cached.
	 */
	private static class Result {
		public boolean cached;
		public byte[] data;
		public int code;
		public String message;

		public Exception error;

		public Result(HttpException cause) {
			error = cause;
			code = cause.code;
			message = cause.message;
		}

		/**
		 * Any failure without an HTTP status, such as a malformed URL or a timeout, is reported as
		 * 502 with the cause's message.
		 */
		public Result(Exception cause) {
			error = cause;
			code = 502;
			message = "Bad gateway - " + cause.getMessage();
		}

		public Result(byte[] data, boolean cached) {
			this.data = data;
			this.cached = cached;
			this.code = 200;
			this.message = "OK";
		}

		/**
		 * Used for cancellation. code stays 0, data stays null, and cached stays false.
		 */
		public Result(String message) {
			this.message = message;
		}
	}

	public static final String CACHE_CONTROL = "Cache-Control";
	public static final String TAG = "CachedWWW";
	/**
	 * Reached only through reflection. If the class, a method or the call fails, the error is
	 * logged and treated as "no cache".
	 */
	public static final String HTTP_CACHE_NAME = "android.net.http.HttpResponseCache";
	public static final String CACHE_RESPONSE_NAME = "java.net.CacheResponse";

	/**
	 * Close web cache and flush all unwritten data to disk
	 */
	public static synchronized void close() {
		try {
			Object cache = getInstalledCache();
			if (cache != null) {
				Class.forName(HTTP_CACHE_NAME).getMethod("close").invoke(cache);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create new background retrieval task
	 * 
	 * @param url
	 *            the direct URL to web resource
	 * @param requestHeaders
	 *            Optional map with extra headers. Can be null
	 * @param nocache
	 *            If true - will not load data from cache.
	 * @param callback
	 *            Callback invoked upon operation completion on the UI thread
	 */
	private Task createTask(final String url, final Map<String, String> requestHeaders, final boolean nocache,
			final OnComplete callback) {

		return new Task() {

			@Override
			protected Result doInBackground(Void... params) {
				Result result;
				try {
					URL realURL = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) realURL.openConnection();
					connection.setUseCaches(true);
					if (requestHeaders != null) {
						for (Map.Entry<String, String> pair : requestHeaders.entrySet()) {
							connection.addRequestProperty(pair.getKey(), pair.getValue());
						}
					}
					// 2592000 s = 30 days, so cached responses up to 30 days stale are accepted.
					// It is set after the caller's headers, so it replaces any Cache-Control they
					// passed.
					connection.setRequestProperty(CACHE_CONTROL, "max-stale=2592000");

					byte[] data = null;
					boolean cached = false;

					if (!nocache) {
						try {
							// The lookup key includes the connection's current request properties,
							// including the max-stale header set above. No network traffic happens
							// before this point.
							data = getCachedData(realURL.toURI(), "GET", connection.getRequestProperties());
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
					if (data != null) {
						cached = true;
					} else {
						if (nocache) {
							// Replaces max-stale so the HTTP layer does not answer from its cache.
							// It must be set before readResponseBody opens the connection.
							connection.setRequestProperty(CACHE_CONTROL, "no-cache");
						}
						data = readResponseBody(connection);
					}
					// data can still be null if the connection yields no stream; that gives code
					// 200 but hasData() false.
					result = new Result(data, cached);
				}
				catch (HttpException e) {
					e.printStackTrace();
					result = new Result(e);
				}
				catch (Exception e) {
					e.printStackTrace();
					result = new Result(e);
				}
				return result;
			}

			@Override
			protected void onCancelled(Result result) {
				// The callback still fires on cancellation, and isBusy() turns false.
				callback.onComplete(mResult = new Result("Cancelled"));
			}

			@Override
			protected void onPostExecute(Result result) {
				callback.onComplete(mResult = result);
			}

			@Override
			protected void onPreExecute() {
			}

		};
	}

	/**
	 * Deletes all files stored in the cache.
	 */
	public static synchronized void delete() {
		try {
			Object cache = getInstalledCache();
			if (cache != null) {
				Class.forName(HTTP_CACHE_NAME).getMethod("delete").invoke(cache);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Force all cache writes to disk
	 */
	public static synchronized void flush() {
		try {
			Object cache = getInstalledCache();
			if (cache != null) {
				Class.forName(HTTP_CACHE_NAME).getMethod("flush").invoke(cache);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads data from cache or returns null if no such data
	 */
	private byte[] getCachedData(URI uri, String method, Map<String, List<String>> requestProperties)
			throws IOException {
		Object cache = getInstalledCache();

		if (cache != null) {
			Object response = null;

			try {
				response = Class
						.forName(HTTP_CACHE_NAME)
						.getMethod("get", URI.class, String.class, Map.class)
						.invoke(cache, uri, method, requestProperties);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (response != null) {
				try {
					return streamToByteArray((InputStream) Class.forName(CACHE_RESPONSE_NAME).getMethod("getBody")
							.invoke(response));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return null;
	}

	/**
	 * @return Installed HttpResponseCache instance or null if there are none
	 */
	private static Object getInstalledCache() {
		try {
			return Class.forName(HTTP_CACHE_NAME).getMethod("getInstalled").invoke(null);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens web cache with default limit of 10 MB
	 * 
	 * @param context
	 *            Application context
	 */
	public static synchronized boolean open(Context context) {
		// 1024 * 1024 * 10 = 10,485,760 bytes.
		return open(context, 1024 * 1024 * 10);
	}

	/**
	 * Opens web cache with specified size limits
	 * 
	 * @param context
	 *            Application context
	 * @param maxSize
	 *            Cache size in bytes
	 */
	public static synchronized boolean open(Context context, long maxSize) {

		try {
			// Connection reuse is turned off process-wide on API levels below 8.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}

			// Cache dir inside application internal storage
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), TAG);

			// Returns false when the cache class is missing or install throws. The other static
			// methods then find no installed cache and do nothing.
			Class.forName(HTTP_CACHE_NAME).getMethod("install", File.class, long.class)
					.invoke(null, cacheDir, maxSize);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads returned raw data from an HTTP connection
	 * 
	 * @return HTTP response or null if no data returned
	 * @throws HttpException
	 *             with HTTP response code
	 * @throws IOException
	 */
	private static byte[] readResponseBody(HttpURLConnection conn) throws IOException {
		try {
			InputStream is = conn.getInputStream();
			byte[] buffer = streamToByteArray(is);
			return buffer;
		}
		catch (IOException cause) {
			// May throw exception in cases like connection timeout
			int code = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			conn.disconnect();
			// A nonzero status, e.g. 404, becomes an HttpException carrying that code and message.
			// Otherwise the original error is rethrown and ends up reported as 502.
			if (code != 0) {
				throw new HttpException(cause, code, msg);
			}
			else {
				throw cause;
			}
		}
	}

	/**
	 * Returns null for a null stream. The stream is always closed, and errors on close are
	 * ignored.
	 */
	private static byte[] streamToByteArray(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}

		try {
			byte[] byteChunk = new byte[4096];
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			int n;

			while ((n = is.read(byteChunk)) != -1) {
				byteOutputStream.write(byteChunk, 0, n);
			}

			return byteOutputStream.toByteArray();
		}
		finally {
			try {
				is.close();
			}
			catch (IOException ex) {
			}
		}
	}

	/**
	 * Start loading data from HTTP or cache in background
	 * 
	 * @param objectName
	 *            the object name in Unity scene
	 * @param methodName
	 *            the method to call on the object
	 * @param key
	 *            The key to new submitted task
	 * @param url
	 *            the direct URL to web resource
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String key,
			String url) {
		return queryData(activity, objectName, methodName, key, url, null, false);
	}

	/**
	 * Start loading data from HTTP or cache in background
	 * 
	 * @param objectName
	 *            the object name in Unity scene
	 * @param methodName
	 *            the method to call on the object
	 * @param key
	 *            The key to new submitted task
	 * @param url
	 *            the direct URL to web resource
	 * @param nocache
	 *            If true - will not load data from cache.
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String key,
			String url, boolean nocache) {
		return queryData(activity, objectName, methodName, key, url, null, nocache);
	}

	/**
	 * Start loading data from HTTP or cache in background
	 * 
	 * @param objectName
	 *            the object name in Unity scene
	 * @param methodName
	 *            the method to call on the object
	 * @param key
	 *            The key to new submitted task
	 * @param url
	 *            the direct URL to web resource
	 * @param requestHeaders
	 *            Additional HTTP request headers. Can be null
	 * @param nocache  
	 *            If true - will not load data from cache.
	 */
	public Task queryData(Activity activity, final String objectName, final String methodName, final String key,
			String url, Map<String, String> requestHeaders, boolean nocache) {
		final Task task = createTask(url, requestHeaders, nocache, new OnComplete() {
			public void onComplete(Result result) {
				// Unity receives only the key. The caller must keep the returned Task to read the
				// data, status and message.
				UnityPlayer.UnitySendMessage(objectName, methodName, key);
			};
		});

		// AsyncTask.execute has to be called on the UI thread, so queryData can be called from any
		// thread, including Unity's.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				task.execute(new Void[0]);
			}
		});

		// Returned before it has run; isBusy() stays true until completion or cancellation.
		return task;
	}
}
