/*
 * ApiFailException subtype that PPCore throws for the token-expired result code.
 */
package com.brareno.core.exception;

public class TokenExpiredException extends ApiFailException {
    public TokenExpiredException(int resultCode, String resultMsg) {
        super(resultCode, resultMsg);
    }
}
