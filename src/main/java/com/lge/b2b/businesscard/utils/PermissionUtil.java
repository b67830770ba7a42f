/*
 * Tells whether the app currently holds a permission by comparing ContextCompat's self-check with
 * PERMISSION_GRANTED.
 */
package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {
    public static boolean isPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
