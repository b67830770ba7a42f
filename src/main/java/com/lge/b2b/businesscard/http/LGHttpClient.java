/*
 * Sends one blocking HTTP request and returns the response body as a string. request opens the
 * connection and adds headers with app, OS, user and device details taken from the application,
 * UserProfile and DeviceIdUtil. It then lets setBody write the payload and connects. It reads the
 * body only on status 200. Any other status, and each caught I/O failure, yields the same JSON
 * text with RESULT set to FAILED and a localized network-error DESC. A null or empty URL returns
 * null instead.
 */
package com.lge.b2b.businesscard.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseApplication;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.utils.DeviceIdUtil;
import com.lge.b2b.businesscard.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LGHttpClient {

    String mLogTag = "ETHttpClient";

    /**
     * Network I/O here is synchronous, with 20-second connect and read limits. Android rejects
     * network calls on the main thread, so callers must run this off it.
     */
    public String request(Context context, String requestUrl, String requestMethod, String requestBody) {

        URL url;
        HttpURLConnection conn = null;
        StringBuilder result = new StringBuilder();

        try {

            if (null == requestUrl || requestUrl.length() == 0) {

                LogUtils.LOGD(mLogTag, "requestUrl is Null");
                return null;

            }

            // Only spaces are percent-encoded. For example, "a b" becomes "a%20b". Other reserved
            // characters pass through unchanged.
            requestUrl = requestUrl.replaceAll(" ", "%20");
            url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20 * 1000); // 서버가 닫힘 여부 확인 용 20초 이상이면 연결 끊음
            conn.setReadTimeout(20 * 1000); // InputStream 읽기 추가 20초
            conn.setRequestMethod(requestMethod);
            // X-Auth carries the package name, and appOs is "And " followed by the Android
            // release, for example "And 10".
            conn.setRequestProperty("X-Auth", BaseApplication.getInstance().getPackageName());
            conn.setRequestProperty("appOs", "And " + Build.VERSION.RELEASE);
            conn.setRequestProperty("appVer", appVersion(context));
            conn.setRequestProperty("userId", UserProfile.getInstance().userId);
            conn.setRequestProperty("userPw", UserProfile.getInstance().userInputPw);
            conn.setRequestProperty("deviceId", DeviceIdUtil.getDeviceId(context));
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoInput(true); // input 허용

            // Must run before connect(), because request properties cannot be changed once the
            // connection is open. Writing through getOutputStream also opens it.
            setBody(requestUrl, requestBody, conn);

            conn.connect(); // 연결

            LogUtils.LOGD(mLogTag, "getResponseCode : " + conn.getResponseCode());

            // HttpURLConnection caches the response code, so this second getResponseCode() call
            // does not send the request again.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {

                try {

                    InputStream inputStream = conn.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

                    String line;

                    while ((line = in.readLine()) != null) {

                        result.append(line);

                    }

                    in.close();

                } catch (IOException e) {

                    // a failed read returns whatever was received so far

                }

            } else {

                // A non-200 response discards the server's own body and substitutes the failure
                // object, so server error text never reaches the caller.
                result.append("{\"RESULT\":\"FAILED\", \"DESC\":\"" + context.getString(R.string.str_api_error_e_network) + "\"}");

            }

        } catch (SocketTimeoutException e) {

            // SocketTimeoutException, MalformedURLException and ProtocolException all extend
            // IOException, so they must be caught before it. All four build the same failure
            // object.
            LogUtils.LOGD(e.toString());
            result.append("{\"RESULT\":\"FAILED\", \"DESC\":\"" + context.getString(R.string.str_api_error_e_network) + "\"}");

        } catch (java.net.MalformedURLException e) {

            result.append("{\"RESULT\":\"FAILED\", \"DESC\":\"" + context.getString(R.string.str_api_error_e_network) + "\"}");

        } catch (java.net.ProtocolException e) {

            result.append("{\"RESULT\":\"FAILED\", \"DESC\":\"" + context.getString(R.string.str_api_error_e_network) + "\"}");

        } catch (java.io.IOException e) {

            LogUtils.LOGD(e.toString());
            result.append("{\"RESULT\":\"FAILED\", \"DESC\":\"" + context.getString(R.string.str_api_error_e_network) + "\"}");

        } finally {

            // Runs on every path, including the early null return, where conn is still null.
            if (conn != null) {

                conn.disconnect();

            }

            // Logs the URL, body, method and result after every call, including the empty-URL
            // case.
            LogUtils.LOGD(mLogTag, "requestUrl : " + requestUrl + "\n" +
                    "requestBody : " + requestBody + "\n" +
                    "requestMethod : " + requestMethod + "\n" +
                    "result : " + result.toString());
        }

        return (result.toString());
    }

    /**
     * Chooses the body encoding by URL substring. URLs containing "/checkin",
     * "/campus_auth_request", "points", "/users/me" or "gift" get a multipart form built from the
     * JSON keys, and all other URLs get the JSON string as-is. A null or empty body writes
     * nothing. IOExceptions are only logged, so request still goes on to connect.
     */
    private void setBody(String requestUrl, String requestBody, HttpURLConnection conn) {

        try {

            if (requestUrl.contains("/checkin") || requestUrl.contains("/campus_auth_request")
                    || requestUrl.contains("points") || requestUrl.contains("/users/me") || requestUrl.contains("gift")) {

                if (requestBody != null && requestBody.length() > 0) {

                    conn.setRequestProperty("Connection", "Keep-Alive");

                    try {
                        JSONObject jObj = new JSONObject(requestBody);
                        Iterator<String> iterator = jObj.keys();
                        MultipartUtility httpMultipart = new MultipartUtility("UTF-8", conn);
                        // Counts keys so the last one goes through addFormFieldEnd. For
                        // {"a":1,"b":2} the length is 2: "a" is sent at i=0 through addFormField,
                        // and "b" at i=1 through addFormFieldEnd.
                        int i = 0;

                        while (iterator.hasNext()) {

                            String paramKey = iterator.next();
                            Object paramValue = jObj.get(paramKey);

                            if (i == jObj.length() - 1) {

                                httpMultipart.addFormFieldEnd(paramKey, String.valueOf(paramValue));

                            } else {

                                httpMultipart.addFormField(paramKey, String.valueOf(paramValue));

                            }

                            i++;

                        }

                        httpMultipart.setHttpConn();

                    } catch (JSONException e) {

                        // Invalid JSON is only logged, so no body is sent but the request still
                        // goes out.
                        LogUtils.LOGD(e.toString());

                    }

                }

            } else {

                if (requestBody != null && requestBody.length() > 0) {

                    // Must be set before getOutputStream, which otherwise throws
                    // ProtocolException.
                    conn.setDoOutput(true);

                    java.io.OutputStream os = conn.getOutputStream();
                    os.write((requestBody).getBytes("UTF-8"));
                    os.flush();
                    os.close();

                }

            }

        } catch (IOException e) {
            LogUtils.LOGD(e.toString());
        }
    }

    /**
     * Reads versionName from the package info of the app's own package.
     */
    private String appVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

}
