// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth, not served here): a
// provider's sign-in credential, as handed to FirebaseAuth.signInWithCredential and
// FirebaseUser.linkWithCredential. Only what the SDK uses; the real package can replace it.
package com.google.firebase.auth;

/**
 * A provider id with the provider's secret (for Facebook, the access token). Made by the
 * provider classes of this package, e.g. FacebookAuthProvider.getCredential.
 */
public class AuthCredential {
    final String providerId;
    final String secret;

    AuthCredential(String providerId, String secret) {
        this.providerId = providerId;
        this.secret = secret;
    }

    /** Identifies the provider account this credential stands for. */
    String accountKey() {
        return providerId + ":" + secret;
    }
}
