/*
 * Receives the typed result or the failure of an asynchronous API call.
 */
package com.brareno.core;

public interface ApiCallback<T> {
    void onPrepare();

    void onSuccess(T result);

    void onError(Throwable throwable);
}
