// Stand-in for com.facebook.FacebookSdk (Facebook Login, a sign-in service, not reachable here):
// keeps the client token and the application context. Only what the SDK uses, plus the two real
// getters the stand-in LoginManager reads; the real package can replace it.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static String clientToken;
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void setClientToken(String token) {
        clientToken = token;
    }

    /** Initializes the SDK with the application context (the real one is deprecated). */
    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    /** True once sdkInitialize has run. */
    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized String getClientToken() {
        return clientToken;
    }
}
