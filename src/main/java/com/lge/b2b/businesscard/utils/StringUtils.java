/*
 * Trims text, giving an empty string for null.
 */
package com.lge.b2b.businesscard.utils;

public class StringUtils {
    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}
