package com.brareno.base;

import android.content.Context;

/**
 * Holds the application context for the whole SDK. PPProvider calls initialize when the process
 * starts, and PPImpl.initialize calls it again with the game's context.
 */
public class PPBase {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
