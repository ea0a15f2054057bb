// Stand-in for com.facebook.AccessToken (Facebook Login, a sign-in service, not reachable here):
// the token a Facebook login answers with. Only what the SDK uses; the real package can replace it.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    /** Made by the stand-in LoginManager (the real class has a longer constructor). */
    public AccessToken(String accessToken, String userId) {
        this.token = accessToken;
        this.userId = userId;
    }

    /** The Facebook user id. */
    public String getUserId() {
        return userId;
    }

    /** The access token string. */
    public String getToken() {
        return token;
    }
}
