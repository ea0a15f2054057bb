// Stand-in for com.google.firebase.auth.FederatedAuthProvider (firebase-auth, not served here):
// a provider whose sign-in Firebase runs itself (FirebaseAuth.startActivityForSignInWithProvider).
// Only what the SDK uses; the real package can replace it.
package com.google.firebase.auth;

public abstract class FederatedAuthProvider {
    /** The provider id, e.g. "apple.com". */
    abstract String providerId();
}
