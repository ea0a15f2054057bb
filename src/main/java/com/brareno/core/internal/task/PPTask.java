package com.brareno.core.internal.task;

import android.os.Handler;
import android.os.Looper;

import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPException;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.core.exception.PPTimeoutException;
import com.brareno.core.task.PPTaskCallback;
import com.brareno.core.task.PPWorkThread;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AsyncTask와 유사하게 동작하는 class
 * 
 * @property DEFAULT_TASK_TIMEOUT Task Timeout 시간 정의
 * @property mHandler Main thread handler
 * @property mStatus Task status
 * @property mCancelled Task cancel 여부
 * @property mException Task exception
 * @property mTimeout Task timeout
 * @property mParam Task worker parameter
 * @property mCallback Task callback
 * 
 * @param <P> Task worker parameters
 * @param <R> Result value
 */
public abstract class PPTask<P, R> implements Runnable {

	/** LOGGER */
	private static final PPLogger logger = PPLoggerManager.getLogger(PPTask.class);

	/** DEFAULT TASK TIMEOUT */
	private static final long DEFAULT_TASK_TIMEOUT = 10000;

	/**
	 * Task Status
	 * 
	 */
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/** Main thread handler */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Task status */
	private volatile Status mStatus = Status.PENDING;

	/** Task cancel 여부 */
	private final AtomicBoolean mCancelled = new AtomicBoolean();

	/** Task exception */
	private final AtomicReference<PPException> mException = new AtomicReference<PPException>();

	/** Task timeout */
	private final long mTimeout;

	/** Task worker parameter */
	private P mParam;

	/** Task callback */
	private final PPTaskCallback<R> mCallback;

	/**
	 * Constructor
	 * 
	 * @param timeout TASK TIMEOUT 정의
	 * @param callback Task callback
	 */
	protected PPTask(long timeout, PPTaskCallback<R> callback) {
		mTimeout = timeout;
		mCallback = callback;
	}

	/**
	 * Constructor
	 * 
	 * @param callback Task callback
	 */
	protected PPTask(PPTaskCallback<R> callback) {
		this(DEFAULT_TASK_TIMEOUT, callback);
	}

	/**
	 * execute Callback을 호출한다.
	 * 
	 * @param e PP exception 객체
	 */
	private void doFail(PPException e) {
		// Only the first failure is kept, so a later timeout or cancel cannot replace an exception
		// the worker already recorded.
		if (mException.get() == null) {
			mException.set(e);
		}
		executeCallback(null);
	}

	/**
	 * Async 실행 시 처리
	 * 
	 * @return R Result value
	 */
	private R doInBackground() {
		Runnable timeouter = new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread, and only while no callback has been delivered yet.
				if (mStatus == Status.RUNNING) {
					doFail(new PPTimeoutException());
				}
			}
		};

		try {
			mHandler.postDelayed(timeouter, mTimeout);
			return doWork(mParam);
		} catch (PPException e) {
			mException.set(e);
		} catch (RuntimeException e) {
			mException.set(new PPException(e.getMessage(), e));
		} finally {
			// Removed whether doWork returned or threw, so a task that has already finished cannot
			// be failed later by the timeout.
			mHandler.removeCallbacks(timeouter);
		}

		// A null result here means failure; executeCallback checks mException to choose between
		// onFail and onSuccess.
		return null;
	}

	/**
	 * Task의 결과 값을 callback으로 호출한다.
	 * 
	 * @param entity Result value
	 */
	private synchronized void executeCallback(R entity) {
		// Timeout, cancel and the posted result can all reach this point. Synchronizing the status
		// check and update means only the first caller, while RUNNING, notifies the callback.
		if (mStatus != Status.RUNNING) {
			return;
		}
		// onComplete always comes before onFail or onSuccess.
		onComplete();
		mStatus = Status.FINISHED;

		PPException e = mException.get();
		if (e != null) {
			logger.w("Task failed execution : ", e);
			onFail(e);
		} else {
			logger.d("Task success");
			onSuccess(entity);
		}
	}

	/**
	 * Task cancel 상태 변경
	 * 
	 */
	public void cancel() {
		if (mStatus == Status.FINISHED) {
			return;
		}
		// The flag is set before doFail so that run() and its posted runnable skip delivering a
		// result afterwards.
		mCancelled.set(true);
		doFail(new PPCancelException());
	}

	protected abstract R doWork(P params) throws PPException;

	/**
	 * Task 실행
	 * 
	 * @param params Worker parameter
	 * @return PPTask<P, R> this task
	 */
	public PPTask<P, R> execute(P params) {
		if (mStatus == Status.RUNNING) {
			throw new IllegalStateException("Cannot execute task: the task is already running.");
		}

		if (mStatus == Status.FINISHED) {
			throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
		}

		// The status changes before onPreExecute and the executor hand-off, so a second execute
		// call throws.
		mStatus = Status.RUNNING;
		onPreExecute();
		mParam = params;
		PPWorkThread.getExecutor().execute(this);
		return this;
	}

	public Status getStatus() {
		return mStatus;
	}

	public boolean isCanceled() {
		return mCancelled.get();
	}

	protected void onComplete() {
		mCallback.onComplete();
	}

	protected void onFail(PPException e) {
		mCallback.onFail(e);
	}

	protected void onPostExecute(R entity) {
		executeCallback(entity);
	}

	protected void onPreExecute() {
		mCallback.onPrepare();
	}

	protected void onSuccess(R entity) {
		mCallback.onSuccess(entity);
	}

	@Override
	public void run() {
		if (isCanceled()) {
			return;
		}
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		final R result = doInBackground();
		if (isCanceled()) {
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again because cancel may happen after the post but before this runs on
				// the main thread.
				if (isCanceled()) {
					return;
				}
				onPostExecute(result);
			}
		});
	}

}
