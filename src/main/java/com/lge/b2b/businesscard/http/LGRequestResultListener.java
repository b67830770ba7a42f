/*
 * Callback pair through which LGHttpRequester delivers each parsed reply or error.
 */
package com.lge.b2b.businesscard.http;

import org.json.JSONObject;

public interface LGRequestResultListener {
    void onResult(Object result);

    void onError(JSONObject error);
}
