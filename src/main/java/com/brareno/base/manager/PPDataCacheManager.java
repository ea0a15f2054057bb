/*
 * Reads and writes string values in the app-private shared preferences file "pp_data_cache",
 * opened through PPBase's application context on each call, so PPBase.initialize must have run
 * first.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brareno.base.PPBase;

/**
 * The SDK's key/value store. Every value is kept as a string; getLong parses it.
 */
public class PPDataCacheManager {
    private static SharedPreferences prefs() {
        return PPBase.getAppContext().getSharedPreferences("pp_data_cache", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long def) {
        String value = getString(key, null);
        // A stored value that is not a decimal number, such as "abc", makes parseLong throw
        // NumberFormatException.
        return value == null ? def : Long.parseLong(value);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
