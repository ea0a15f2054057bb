/*
 * No-op ApiCallback, so callers override only the methods they need.
 */
package com.brareno.core;

public class ApiCallbackAdapter<T> implements ApiCallback<T> {
    @Override
    public void onPrepare() {
    }

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(Throwable throwable) {
    }
}
