/*
 * Wraps one private SharedPreferences file, app_pref, with a getter and setter per setting. Every
 * write uses apply, so it reaches disk asynchronously, while reads in the same process see it at
 * once. Per-user keys are a fixed prefix plus the user id: reset_pw_date_ with "u1" gives
 * reset_pw_date_u1, so each user has a separate reset time, old password and first-login flag. get
 * is package-visible, and DeviceIdUtil keeps its own key in this same file.
 */
package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: UI language, saved login, the reset-password throttle, the card-list
 * sort and the previous OCR language. Per-user values are keyed by the user id.
 */
public class AppSharedPreferences {
    private static final String PREF_NAME = "app_pref";
    public static final String KEY_LANGUAGE = "language";
    private static final String KEY_AUTO_LOGIN_ID = "auto_login_id";
    private static final String KEY_AUTO_LOGIN_PW = "auto_login_pw";
    private static final String KEY_RESET_PW_DATE = "reset_pw_date_";
    private static final String KEY_RESET_PW_OLD = "reset_pw_old_";
    private static final String KEY_SORT_NAME = "sort_name";
    private static final String KEY_SORT_ORDER = "sort_order";
    private static final String KEY_FIRST_KR_MKT = "first_kr_mkt_";
    private static final String KEY_PREV_OCR_LANGUAGE = "prev_ocr_language";

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setLanguage(Context context, String language) {
        get(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * The default comes back only while the key has never been written.
     */
    public static String getLanguage(Context context, String defaultLanguage) {
        return get(context).getString(KEY_LANGUAGE, defaultLanguage);
    }

    public static void setAutoLoginUserId(Context context, String userId) {
        get(context).edit().putString(KEY_AUTO_LOGIN_ID, userId).apply();
    }

    public static String getAutoLoginUserId(Context context) {
        // Null while no login has been saved.
        return get(context).getString(KEY_AUTO_LOGIN_ID, null);
    }

    public static void setAutoLoginUserPassword(Context context, String password) {
        get(context).edit().putString(KEY_AUTO_LOGIN_PW, password).apply();
    }

    public static String getAutoLoginUserPassword(Context context) {
        return get(context).getString(KEY_AUTO_LOGIN_PW, null);
    }

    /**
     * A user who has never reset gets defaultDate back.
     */
    public static String getResetPasswordDate(Context context, String defaultDate, String userId) {
        return get(context).getString(KEY_RESET_PW_DATE + userId, defaultDate);
    }

    /**
     * The date is stored exactly as given; DateUtil.getResetPasswordDate makes it as "yyyy-MM-dd
     * HH:mm:ss".
     */
    public static void setResetPasswordDate(Context context, String date, String userId) {
        get(context).edit().putString(KEY_RESET_PW_DATE + userId, date).apply();
    }

    public static void setResetPasswordOld(Context context, String userId, String oldPassword) {
        get(context).edit().putString(KEY_RESET_PW_OLD + userId, oldPassword).apply();
    }

    public static String getResetPasswordOld(Context context, String userId) {
        // Null when this user has no stored old password.
        return get(context).getString(KEY_RESET_PW_OLD + userId, null);
    }

    /** 0 = name, 1 = registered date. */
    public static void setSortName(Context context, int sortName) {
        get(context).edit().putInt(KEY_SORT_NAME, sortName).apply();
    }

    public static int getSortName(Context context) {
        // Before any choice is saved, this returns 0, so the list sorts by name.
        return get(context).getInt(KEY_SORT_NAME, 0);
    }

    /** 0 = ascending, 1 = descending. */
    public static void setSortOrder(Context context, int sortOrder) {
        get(context).edit().putInt(KEY_SORT_ORDER, sortOrder).apply();
    }

    public static int getSortOrder(Context context) {
        // Before any choice is saved, the order is ascending.
        return get(context).getInt(KEY_SORT_ORDER, 0);
    }

    /** True until the user's first KR_MKT login has switched the app to Korean. */
    public static boolean getLoginFirstKR_MKTLanguage(Context context, String userId) {
        // A user id never seen before reads as true, so the flag starts set for every new user.
        return get(context).getBoolean(KEY_FIRST_KR_MKT + userId, true);
    }

    public static void setLoginFirstKR_MKTLanguage(Context context, String userId, boolean first) {
        get(context).edit().putBoolean(KEY_FIRST_KR_MKT + userId, first).apply();
    }

    public static void setPrevOCRSelectLanguage(Context context, String code) {
        get(context).edit().putString(KEY_PREV_OCR_LANGUAGE, code).apply();
    }

    /** The OCR language the main screen's switch turns on; Korean until another is chosen. */
    public static String getPrevOCRSelectLanguage(Context context) {
        return get(context).getString(KEY_PREV_OCR_LANGUAGE, "ko");
    }

    public static void deletePrevOCRSelectLanguage(Context context) {
        get(context).edit().remove(KEY_PREV_OCR_LANGUAGE).apply();
    }
}
