package com.brareno.ui.activity.firebase;

/**
 * Firebase Auth error codes that the sign-in activities tell apart. The constant names are the
 * strings FirebaseAuthException.getErrorCode() returns, so toString() can be compared with them.
 * Each carries the result_code reported to the caller.
 */
public enum FirebaseErrorCode {
    ERROR_USER_NOT_FOUND(601),
    ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL(602),
    ERROR_CREDENTIAL_ALREADY_IN_USE(603),
    ERROR_PROVIDER_ALREADY_LINKED(604);

    /**
     * The default auth failure code, given for any name that is not a constant here.
     */
    private static final int DEFAULT_ERROR_CODE = 600;

    private final int code;

    FirebaseErrorCode(int code) {
        this.code = code;
    }

    /**
     * Returns the result_code for a Firebase error code name, or 600 when the name is null or
     * unknown (for example "ERROR_WEB_CONTEXT_CANCELED").
     */
    public static int getErrorCode(String name) {
        for (FirebaseErrorCode errorCode : values()) {
            if (errorCode.name().equals(name)) {
                return errorCode.code;
            }
        }
        return DEFAULT_ERROR_CODE;
    }
}
