package com.brareno.core.exception;

/**
 * A network failure: the server could not be reached or gave no envelope.
 */
public class RequestFailException extends Exception {
    public final Throwable throwable;

    public RequestFailException(Throwable throwable) {
        super(throwable);
        this.throwable = throwable;
    }
}
