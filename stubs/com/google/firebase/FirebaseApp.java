// Stand-in for com.google.firebase.FirebaseApp (firebase-common). Firebase Cloud Messaging needs
// Google's push service, so the Firebase classes this SDK calls are replaced by small local ones
// with the real names and types. Written from this project's callers, not from Google's source.
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The default Firebase app of the process. As in the real library, it is made from the
 * "google_app_id" string resource, and initializeApp gives null when that resource is missing.
 */
public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static final Object LOCK = new Object();
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * @return the apps made so far (the default one, if any)
     */
    public static List<FirebaseApp> getApps(Context context) {
        synchronized (LOCK) {
            List<FirebaseApp> apps = new ArrayList<>();
            if (defaultApp != null) {
                apps.add(defaultApp);
            }
            return apps;
        }
    }

    /**
     * Makes the default app, or returns it if it exists.
     *
     * @return the default app, or null when "google_app_id" is not a string resource of the app
     */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (LOCK) {
            if (defaultApp != null) {
                return defaultApp;
            }
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            int resId = appContext.getResources().getIdentifier("google_app_id", "string", appContext.getPackageName());
            String appId = resId == 0 ? null : appContext.getString(resId);
            if (TextUtils.isEmpty(appId)) {
                Log.w(TAG, "Default FirebaseApp failed to initialize because no default options were found.");
                return null;
            }
            defaultApp = new FirebaseApp(appContext);
            Log.i(TAG, "Default FirebaseApp initialized, app id " + appId);
            return defaultApp;
        }
    }

    /**
     * @return the default app
     * @throws IllegalStateException when initializeApp has not made it
     */
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            if (defaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            return defaultApp;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Forgets the default app, so that the next test starts without one.
     */
    public static void clearInstancesForTest() {
        synchronized (LOCK) {
            defaultApp = null;
        }
    }
}
