/*
 * Writes debug log lines with Log.d, tagged BizCard unless a tag is given.
 */
package com.lge.b2b.businesscard.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "BizCard";

    public static void LOGD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void LOGD(String msg) {
        LOGD(TAG, msg);
    }
}
