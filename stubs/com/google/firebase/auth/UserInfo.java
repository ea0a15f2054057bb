// Stand-in for com.google.firebase.auth.UserInfo (firebase-auth, not served here): one entry of a
// user's provider data (the "firebase" entry or a linked provider). Only what the SDK uses; the
// real package can replace it.
package com.google.firebase.auth;

public interface UserInfo {
    /** "firebase" for the user's own entry, else the provider, e.g. "facebook.com". */
    String getProviderId();

    /** The user's id at that provider. */
    String getUid();
}
