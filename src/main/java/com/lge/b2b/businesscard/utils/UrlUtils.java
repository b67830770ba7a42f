package com.lge.b2b.businesscard.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlUtils {
    /** Hands mailto: and tel: links to the mail and phone apps; false for any other link. */
    public static boolean loadMailTel(Context context, String url) {
        // The url must not be null.
        String action;
        if (url.startsWith("mailto:")) {
            action = Intent.ACTION_SENDTO;
        } else if (url.startsWith("tel:")) {
            // DIAL only fills in the number and does not place a call.
            action = Intent.ACTION_DIAL;
        } else {
            return false;
        }
        Intent intent = new Intent(action, Uri.parse(url));
        // NEW_TASK because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
