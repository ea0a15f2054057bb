package com.brareno.core.internal.task;

import android.os.AsyncTask;

import com.brareno.core.ApiCallback;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TaskCanceledException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.exception.TokenExpiredException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Timeout을 지원하는 {@link AsyncTask}
 * 
 * <p>
 * Milli Seconds 단위의 Timeout 설정이 가능하다. {@link AsyncTask#doInBackground(Object...)}
 * 에서 설정된 Timeout 시간을 초과하면, 작업이 cancel 되며, {@link TimeoutException}을 던진다.
 * 
 * <p>
 * 따라서, 이로 인해 {@link AsyncTask#onCancelled()}가 호출되며, 최종적으로 {@link
 * ApiCallback#onError(Throwable)} 가 호출된다.
 * 
 * 
 * @param <Result>
 *            AsyncTask의 {@link AsyncTask#doInBackground(Object...)} 로부터 리턴 받는
 *            결과 object의 type.
 */
public abstract class TimeoutAsyncTask<Result, Param> extends AsyncTask<Param, Integer, Result> {

	protected final int timeout;
	protected final ApiCallback<Result> callback;

	/** {@link AtomicReference} which used to pass thrown exception. */
	private AtomicReference<Throwable> exception = new AtomicReference<Throwable>(null);

	/**
	 * Flag indicating whether client is notified or not.
	 * <p>
	 * Guarded by itself.
	 * 
	 * @see #executeCallback(Throwable, Object)
	 */
	private boolean isCallbackCalled = false;

	/**
	 * Creates an instance.
	 * 
	 * <p>
	 * If the client (a caller thread) takes more than the given timeout
	 * milliseconds to complete the request, a {@link TimeoutException} will be
	 * passed to the callback.
	 * 
	 * <p>
	 * The callback is called when the work is successfully done. If any failure
	 * occurs, {@link ApiCallback#onError(Throwable)} will be called.
	 * 
	 * <p>
	 * A worker thread is stopped when any exception is thrown.
	 * 
	 * @param timeout
	 *            timeout milliseconds. 0 or negative value means no timeout.
	 * @param callback
	 *            callback to receive the notification of the status of the
	 *            request.
	 * 
	 * @see AsyncTask
	 */
	public TimeoutAsyncTask(final ApiCallback<Result> callback, int timeout) {
		this.callback = callback;
		this.timeout = timeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Result doInBackground(Param... params) {
		// Posted to the PPCore handler. It cancels the task and reports a TimeoutException
		// directly instead of waiting for onCancelled.
		Runnable timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				PPLog.w("pplus", "TimoutAsyncTask: request timeout");
				cancel(true);
				executeCallback(new TimeoutException(), null);
			}
		};
		Result result = null;
		try {
			// A timeout of 0 or less means no timeout runnable is posted.
			if (timeout > 0) {
				PPCore.getInstance().getHandler().postDelayed(timeoutRunnable, timeout);
			}
			
			// Only the first parameter reaches doWork. An empty array makes params[0] throw, and
			// the catch records that as the failure.
			if( params != null )
				result = doWork(params[0]);
			else
				result = doWork(null);
				
		} catch (Throwable t) {
			// The exception is stored before cancelling so that onCancelled reports it rather than
			// a TaskCanceledException.
			exception.set(t);
			this.cancel(true);
		} finally {
			if (timeout > 0) {
				PPCore.getInstance().getHandler().removeCallbacks(timeoutRunnable);
			}
		}
		
		return result;
	}

	protected abstract Result doWork(Param params) throws Throwable;

	/**
	 * Executes a callback (either success or fail). This method can be called
	 * at any thread (mostly main thread) and is able to be called only once
	 * until this object is destroyed.
	 * 
	 * @param throwable
	 *            An object will be given to {@link ApiCallback#onError(Throwable)} if
	 *            not {@code null}. The callback will be treated as succeeded if
	 *            null.
	 * @param result
	 *            An object will be given to {@link ApiCallback#onSuccess(Object)} if
	 *            {@code throwable} is null.
	 */
	protected synchronized void executeCallback(Throwable throwable, Result result) {
		// The timeout runnable, onCancelled and onPostExecute can each arrive here. This flag,
		// checked under the lock, limits the client to one notification.
		if (isCallbackCalled == false) {
			if (throwable != null) {
				exception.set(throwable);
				onFail(throwable);
			} else {
				callback.onSuccess(result);
			}
			isCallbackCalled = true;
		}
	}

	public Integer getTimeout() {
		return timeout;
	}

	/**
	 * Defines work to execute when this task is canceled. Note that,
	 * {@link #doInBackground(Object...)} may not be stopped immediately even
	 * though work is canceled.
	 */
	@Override
	protected void onCancelled() {
		Throwable throwable = exception.get();
		if (throwable == null) {
			// A cancel with no recorded exception is reported as TaskCanceledException.
			throwable = new TaskCanceledException();
		}
		executeCallback(throwable, null);
	}

	protected void onFail(Throwable throwable) {
		if (throwable != null && throwable instanceof RequestFailException) {
			PPLog.w("pplus", "Request Failed:" + ((RequestFailException) throwable).throwable, throwable);
		} else if (throwable instanceof ApiFailException) {
			ApiFailException exception = (ApiFailException) throwable;
			PPLog.w("pplus", "API failed:" + exception.resultCode + ":" + exception.resultMsg, throwable);
		} else {
			PPLog.w("pplus", "Task execution failed:" + throwable.getClass(), throwable);
		}

		// The core is told about token expiry before the client callback runs.
		if (throwable instanceof TokenExpiredException) {
			PPCore core = PPCore.getInstance();
			core.notifyTokenExpired();
		}
		// Socket timeouts are wrapped so the client sees the same TimeoutException type as a
		// handler timeout. The log above still shows the original exception.
		if (throwable instanceof SocketTimeoutException) {
			throwable = new TimeoutException(throwable);
		}

		callback.onError(throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostExecute(Result result) {
		Throwable throwable = exception.get();
		if (throwable == null) {
			executeCallback(null, result);
		} else {
			executeCallback(throwable, null);
		}
	}

	/**
	 * Defines work to execute before this task is started.
	 */
	@Override
	protected void onPreExecute() {
		// The client's onPrepare runs before AsyncTask's own pre-execute step.
		callback.onPrepare();
		super.onPreExecute();
	}

}
