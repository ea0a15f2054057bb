package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a PPCallback from the code that starts an activity to the activity that answers it
 * (an Intent cannot carry a callback). The starter puts the callback under a key before starting
 * the activity; the activity takes it out once, when it reports its result.
 */
public class CallbackManager {

    /**
     * The key of the Firebase sign-in / link callback, read by AppleAuth and FacebookAuth.
     */
    public static final String LOGIN = "LOGIN";

    private static final Map<String, PPCallback> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    /**
     * Stores cb under key, replacing any callback stored there before.
     */
    public static synchronized void put(String key, PPCallback cb) {
        callbacks.put(key, cb);
    }

    /**
     * Takes the callback stored under key out of the manager and returns it, or null when there is
     * none (nothing was put, or it was already taken).
     */
    public static synchronized PPCallback getAndRemove(String key) {
        return callbacks.remove(key);
    }
}
