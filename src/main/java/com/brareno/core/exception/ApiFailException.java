/*
 * Keeps the server's result code and message, joined as "code:message" in the exception message.
 */
package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

/**
 * The server answered with a non-zero result_code.
 */
public class ApiFailException extends Exception {
    public final int resultCode;
    public final String resultMsg;

    public ApiFailException(int resultCode, String resultMsg) {
        super(resultCode + ":" + resultMsg);
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /**
     * Builds from a known code; for example, API_ERR_TOKEN_EXPIRED gives "4011:access token
     * expired".
     */
    public ApiFailException(ErrorCode errorCode) {
        this(errorCode.code, errorCode.message);
    }
}
