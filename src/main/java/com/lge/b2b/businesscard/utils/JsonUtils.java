package com.lge.b2b.businesscard.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /** True when the text is a JSON object. */
    public static boolean isValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }
}
