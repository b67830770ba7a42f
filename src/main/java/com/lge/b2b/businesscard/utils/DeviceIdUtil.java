package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdUtil {
    private static final String KEY_DEVICE_ID = "device_id";

    /** The device's ANDROID_ID, or an id made once and kept where the platform gives none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is used whenever the platform gives one.
        if (id != null && !id.isEmpty()) return id;
        id = AppSharedPreferences.get(context).getString(KEY_DEVICE_ID, null);
        if (id == null) {
            // Made once and stored, so it stays the same until the app's data is cleared.
            id = UUID.randomUUID().toString();
            AppSharedPreferences.get(context).edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
