package com.brareno.base.exception;

public class PPException extends Exception {
    public PPException() {
    }

    /**
     * @param httpCode the HTTP status of a failed request
     */
    public PPException(int httpCode) {
        super("HTTP " + httpCode);
    }

    public PPException(String message, Throwable cause) {
        super(message, cause);
    }
}
