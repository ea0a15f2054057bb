/*
 * Static wrappers over android.util.Log: overloads without a tag argument log under "pplus", and
 * the others log under the tag given.
 */
package com.brareno.core.internal.util;

import android.util.Log;

public class PPLog {
    private static final String TAG = "pplus";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * With two String arguments Java picks the (tag, msg) overload, so a message with an exception
     * must pass a Throwable as the second argument to reach this one.
     */
    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
