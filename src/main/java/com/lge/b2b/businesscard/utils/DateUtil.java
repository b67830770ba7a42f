package com.lge.b2b.businesscard.utils;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtil {
    /**
     * Zero-padded fields in most-to-least significant order, so these strings sort in time order
     * as plain text.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** How long a user waits between two password resets. */
    static final long RESET_PASSWORD_WAIT_MIN = 10;

    private static SimpleDateFormat format() {
        // A new instance per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat(FORMAT, Locale.US);
    }

    public static String getResetPasswordDate() {
        return format().format(new Date());
    }

    /**
     * Null when a new reset is allowed; otherwise the message that tells how many minutes are
     * left since the reset at prevDate.
     */
    public static String getResetPasswordCompareMin(String prevDate) {
        if (prevDate == null) return null;
        try {
            long passed = System.currentTimeMillis() - format().parse(prevDate).getTime();
            // toMinutes truncates: after 3.5 minutes, 3 have passed and 7 are left.
            long left = RESET_PASSWORD_WAIT_MIN - TimeUnit.MILLISECONDS.toMinutes(passed);
            // A date in the future, such as after the clock is set back, allows a reset at once.
            if (passed < 0 || left <= 0) return null;
            return BaseApplication.getInstance().getString(R.string.str_reset_password_wait, left);
        } catch (ParseException e) {
            // An unreadable date also allows a reset.
            return null;
        }
    }

    /** The card's registration time; sorts as text. */
    public static String getCardReg() {
        return format().format(new Date());
    }
}
