// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth, not served here): the
// answer of FirebaseUser.getIdToken. Only what the SDK uses; the real package can replace it.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    /** The Firebase ID token. */
    public String getToken() {
        return token;
    }
}
