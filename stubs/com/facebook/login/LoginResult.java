// Stand-in for com.facebook.login.LoginResult (Facebook Login, a sign-in service, not reachable
// here): what a successful login answers with. Only what the SDK uses; the real package can
// replace it.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    /** Made by the stand-in LoginManager (the real class also carries the granted permissions). */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
