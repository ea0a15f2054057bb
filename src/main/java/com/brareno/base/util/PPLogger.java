/*
 * Wraps android.util.Log under a fixed tag; each level method splits off a trailing Throwable,
 * formats the rest and passes both to Log.
 */
package com.brareno.base.util;

import android.util.Log;

/**
 * printf-style logger. A Throwable given as the last argument is logged as the exception.
 */
public class PPLogger {
    private final String tag;

    public PPLogger(String tag) {
        this.tag = tag;
    }

    private static String format(String fmt, Object... args) {
        // Example: ("x=%d", 3, ex) formats with [3] alone; when no arguments remain, fmt is
        // returned as is, so a lone '%' is never parsed.
        int count = args.length > 0 && args[args.length - 1] instanceof Throwable ? args.length - 1 : args.length;
        return count == 0 ? fmt : String.format(fmt, java.util.Arrays.copyOf(args, count));
    }

    private static Throwable error(Object... args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    public void d(String fmt, Object... args) {
        Log.d(tag, format(fmt, args), error(args));
    }

    public void i(String fmt, Object... args) {
        Log.i(tag, format(fmt, args), error(args));
    }

    public void w(String fmt, Object... args) {
        Log.w(tag, format(fmt, args), error(args));
    }

    public void e(String fmt, Object... args) {
        Log.e(tag, format(fmt, args), error(args));
    }
}
