/*
 * Gates each android.util.Log call behind a per-level static flag, so all levels can be silenced
 * from one place. Each level has a plain form and a form that also takes a Throwable; both check
 * the same flag and then pass tag and message unchanged to Log.
 */
package com.ralnevan.android.shellappsdk.util;

import android.util.Log;

public class AppLog {
    /**
     * Verbose and debug start off and the other three levels start on. Nothing in this class
     * changes these flags, so verbose and debug calls are dropped as written.
     */
    private static boolean verboseEnabled = false;

    private static boolean debugEnabled = false;

    private static boolean infoEnabled  = true;

    private static boolean warnEnabled  = true;

    private static boolean errorEnabled = true;

    public static void verbose(String tag, String message) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }
    }

    public static void verbose(String tag, String message, Throwable tr) {
        if (verboseEnabled) {
            Log.v(tag, message, tr);
        }
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, message, tr);
        }
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void info(String tag, String message, Throwable tr) {
        if (infoEnabled) {
            Log.i(tag, message, tr);
        }
    }

    public static void warn(String tag, String message, Throwable tr) {
        if (warnEnabled) {
            Log.w(tag, message, tr);
        }
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable tr) {
        if (errorEnabled) {
            Log.e(tag, message, tr);
        }
    }

    public static void error(String tag, String message) {
        if (errorEnabled) {
            Log.e(tag, message);
        }
    }
}
