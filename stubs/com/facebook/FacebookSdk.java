// Stand-in for com.facebook.FacebookSdk (Facebook Login, a sign-in service, not reachable here):
// the stand-in LoginManager needs neither the client token nor the application context, so both
// calls keep nothing. Only what the SDK uses; the real package can replace it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setClientToken(String token) {
    }

    /** Initializes the SDK with the application context (the real one is deprecated); nothing to do here. */
    public static void sdkInitialize(Context context) {
    }
}
