package com.lge.b2b.businesscard.utils;

import java.util.regex.Pattern;

public class ValidateUtil {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Only the precomposed syllable block matches, so lone jamo, spaces or an empty name fail.
     */
    private static final Pattern KOREAN = Pattern.compile("^[\\uAC00-\\uD7A3]+$");

    /**
     * 8 to 30 characters with a letter, a digit and a symbol, and not containing the user id
     * (str_input_password_max_length tells the rule).
     */
    public static boolean validatePassword(String userId, String password) {
        if (password == null || password.length() < 8 || password.length() > 30) return false;
        // The id check ignores case and is skipped for a null or empty id, so id "kim" rejects
        // "xKIM123!".
        if (userId != null && !userId.isEmpty() && password.toLowerCase().contains(userId.toLowerCase())) return false;
        // A symbol is any character other than an ASCII letter or digit, so a space or a Hangul
        // syllable also counts.
        return password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*") && password.matches(".*[^A-Za-z0-9].*");
    }

    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** True for a name written in Hangul syllables only. */
    public static boolean validateKorean(String name) {
        return name != null && KOREAN.matcher(name).matches();
    }
}
