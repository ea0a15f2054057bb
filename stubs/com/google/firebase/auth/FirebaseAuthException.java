// Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth, not served here):
// a Firebase Auth failure with its error code, e.g. "ERROR_PROVIDER_ALREADY_LINKED". (The real one
// extends com.google.firebase.FirebaseException; nothing here names that type.) Only what the SDK
// uses; the real package can replace it.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    /** The error code, e.g. "ERROR_CREDENTIAL_ALREADY_IN_USE". */
    public String getErrorCode() {
        return errorCode;
    }
}
