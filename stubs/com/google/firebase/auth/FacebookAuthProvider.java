// Stand-in for com.google.firebase.auth.FacebookAuthProvider (firebase-auth, not served here):
// turns a Facebook access token into a Firebase credential. Only what the SDK uses; the real
// package can replace it.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    /** A credential for the "facebook.com" provider holding the Facebook access token. */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
