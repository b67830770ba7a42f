/*
 * Forwards messages to android.util.Log at debug, verbose, info, warning and error level, but only
 * while one process-wide static flag is on; publicInfo writes at info level whatever the flag
 * says. The flag is a static boolean, so it starts false and nothing but publicInfo reaches the
 * log until setLogEnabled(true) is called.
 */
package com.mitavik.mobile.uicomponents.internal.utils;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Local logger
 */
public class Logger {

    /** Used to switch logger on/off  */
    private static boolean sIsLogEnabled;

    // don't instantiate
    private Logger() {
        // Throwing here rather than leaving the body empty means even a reflective call cannot
        // produce an instance.
        throw new AssertionError();
    }

    public static boolean isLogEnabled() {
        return sIsLogEnabled;
    }

    /**
     * The flag is static, so one call switches logging for every caller of these methods from then
     * on.
     */
    public static void setLogEnabled(boolean logEnabled) {
        sIsLogEnabled = logEnabled;
    }

    /**
     * The flag is checked on each call, but callers still build the message string before the call
     * even when logging is off.
     */
    public static void d(@NonNull final String tag, @NonNull final String msg) {
        if (sIsLogEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * Passing the Throwable on lets Log append its stack trace to the message.
     */
    public static void d(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable tr) {
        if (sIsLogEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    public static void v(@NonNull final String tag, @NonNull final String msg) {
        if (sIsLogEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void v(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable tr) {
        if (sIsLogEnabled) {
            Log.v(tag, msg, tr);
        }
    }

    public static void i(@NonNull final String tag, @NonNull final String msg) {
        if (sIsLogEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void i(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable tr) {
        if (sIsLogEnabled) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(@NonNull final String tag, @NonNull final String msg) {
        if (sIsLogEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void w(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable throwable) {
        if (sIsLogEnabled) {
            Log.w(tag, msg, throwable);
        }
    }

    public static void e(@NonNull final String tag, @NonNull final String msg) {
        if (sIsLogEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void e(@NonNull final String tag, @NonNull final String msg, @NonNull final Throwable tr) {
        if (sIsLogEnabled) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Overrides sIsLogEnabled to print to log
     */
    public static void publicInfo(@NonNull final String tag, @NonNull final String msg) {
        // Unlike the other methods, there is no flag check here, so this line is written even
        // after setLogEnabled(false).
        Log.i(tag, msg);
    }


}
