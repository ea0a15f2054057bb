// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, not served here): the
// result of a sign-in or link Task. Only what the SDK uses; the real package can replace it.
package com.google.firebase.auth;

public interface AuthResult {
    /** The signed-in (or linked) user. */
    FirebaseUser getUser();
}
