package com.mitavik.mobile.rtr;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Licence verification. A licence is a token, &lt;Token&gt; with BindingKey (the app's package
 * name), ValidFrom and ValidTill (yyyy-MM-dd) and IsAppIDBlocked, followed on its last line by
 * the Base64 SHA256withRSA signature of the token text, made with the key that
 * {@link RsaSignatureValidator} verifies against.
 */
class Protection {
    /** Called with the app's context before the engine is built; the check keeps nothing of it. */
    static void SetFilesDir(Context context) {
    }

    static RtrToken verify(String license, String packageName) throws Engine.LicenseException {
        // Trimmed first, so a trailing newline does not leave an empty signature line.
        String text = license.trim();
        int split = text.lastIndexOf('\n');
        if (split < 0) {
            throw new Engine.LicenseException("License error: the license is not signed");
        }
        String xmlToken = text.substring(0, split).trim();
        String signature = text.substring(split + 1).trim();
        boolean signed;
        try {
            // Any exception from the validator counts as a bad signature and gives the same error.
            signed = new RsaSignatureValidator().IsValidSignature(xmlToken, signature);
        } catch (Exception e) {
            signed = false;
        }
        if (!signed) {
            throw new Engine.LicenseException("License error: invalid signature");
        }
        RtrToken token = new RtrToken();
        // Parsed only after the signature holds, so unsigned text is never read as a token.
        if (!token.ParseXmlToken(xmlToken)) {
            throw new Engine.LicenseException("License error: the license cannot be read");
        }
        if (token.IsBlocked) {
            throw new Engine.LicenseException("License error: the application is blocked");
        }
        // An exact, case-sensitive match with the package name.
        if (!token.BindingKey.equals(packageName)) {
            throw new Engine.LicenseException("License error: the license is for another application");
        }
        checkValidity(token);
        return token;
    }

    static void checkValidity(RtrToken token) throws Engine.LicenseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Dates are read as midnight UTC, so the check is the same whatever the device's time
        // zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing makes an impossible day or month throw ParseException instead of rolling
        // over.
        format.setLenient(false);
        Date now = new Date();
        try {
            if (now.before(format.parse(token.ValidFrom))) {
                throw new Engine.LicenseException("License error: the license is not valid yet");
            }
            // valid through the whole of its last day
            if (now.getTime() >= format.parse(token.ValidTill).getTime() + 24L * 60 * 60 * 1000) {
                throw new Engine.LicenseException("License error: the license has expired");
            }
        } catch (ParseException e) {
            throw new Engine.LicenseException("License error: the license dates cannot be read");
        }
    }
}
