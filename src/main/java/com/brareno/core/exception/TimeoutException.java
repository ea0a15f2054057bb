/*
 * Separate from java.util.concurrent.TimeoutException; it can wrap an underlying cause.
 */
package com.brareno.core.exception;

public class TimeoutException extends Exception {
    public TimeoutException() {
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
