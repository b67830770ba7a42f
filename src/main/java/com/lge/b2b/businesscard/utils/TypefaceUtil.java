package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.lge.b2b.businesscard.base.BaseApplication;
import com.lge.b2b.businesscard.language.LocaleHelper;

public class TypefaceUtil {
    /** Sets the app font of the saved UI language on a view; a missing view is skipped. */
    public static void setFont(Context context, TextView view, boolean bold) {
        if (view == null) return;
        // The application must be a BaseApplication, or this cast throws.
        BaseApplication app = (BaseApplication) context.getApplicationContext();
        // Any saved language other than "ko", including the "en" default, gets the English fonts.
        boolean korean = LocaleHelper.getLanguage(context).contentEquals("ko");
        Typeface typeface = korean ? (bold ? app.mBoldTypeFace_ko : app.mMedTypeFace_ko)
                : (bold ? app.mBoldTypeFace_en : app.mMedTypeFace_en);
        view.setTypeface(typeface);
    }
}
