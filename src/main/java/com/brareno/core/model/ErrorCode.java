package com.brareno.core.model;

/**
 * Result codes of the platform server that the SDK acts on.
 */
public enum ErrorCode {
    API_ERR_AUTH_APP_SIGNATURE_INVALID(4031, "invalid app signature"),
    API_ERR_TOKEN_EXPIRED(4011, "access token expired");

    public final int code;
    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
