package com.lge.b2b.businesscard.language;

import android.content.Context;

import com.lge.b2b.businesscard.utils.AppSharedPreferences;

/** Reads the UI language ("en" or "ko") that AppSharedPreferences.setLanguage saves. */
public class LocaleHelper {
    public static String getPersistedData(Context context, String defaultLanguage) {
        return AppSharedPreferences.getLanguage(context, defaultLanguage);
    }

    public static String getLanguage(Context context) {
        // "en" when no language has been saved yet.
        return getPersistedData(context, "en");
    }
}
