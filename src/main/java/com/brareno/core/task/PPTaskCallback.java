/*
 * Chains task callbacks: each event first sets this instance's completion flag (onPrepare
 * excepted), then forwards to the wrapped callback if one was given.
 */
package com.brareno.core.task;

import com.brareno.base.exception.PPException;

public class PPTaskCallback<T> {
	private boolean isCompleted = false;
	protected PPTaskCallback<T> mCallback;
	/**
	 * Without a wrapped callback, events only set the completion flag.
	 */
	public PPTaskCallback() {
	}

	public PPTaskCallback(PPTaskCallback<T> callback) {
		mCallback = callback;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void onComplete() {
		isCompleted = true;
		if (mCallback != null) {
			mCallback.onComplete();
		}
	}

	/**
	 * A failure also marks completion, so isCompleted is true after onComplete, onFail or
	 * onSuccess.
	 */
	public void onFail(PPException error) {
		isCompleted = true;
		if (mCallback != null) {
			mCallback.onFail(error);
		}
	}

	public void onPrepare() {
		if (mCallback != null) {
			mCallback.onPrepare();
		}
	}

	public void onSuccess(T result) {
		isCompleted = true;
		if (mCallback != null) {
			mCallback.onSuccess(result);
		}
	}
}
