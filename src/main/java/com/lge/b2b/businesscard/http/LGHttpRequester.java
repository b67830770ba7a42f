/*
 * Wraps each server API call in a background task and hands the parsed reply to a caller's
 * LGRequestResultListener. Each public Request method joins LGApiUrl.url_base_url with one
 * endpoint path and passes the HTTP method and an optional JSON body to request. request starts an
 * RSRequest task, whose doInBackground sends the call through LGHttpClient with the shared
 * mContext. onPostExecute then sorts the reply into a JSON object, a JSON array, plain text or an
 * error. For each task it calls exactly one of onResult or onError, on the main thread.
 */
package com.lge.b2b.businesscard.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.lge.b2b.businesscard.utils.LogUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LGHttpRequester {

    String TAG = "LGHttpRequester";

    /**
     * HTTP method names handed unchanged to LGHttpClient.request.
     */
    private final static String mGet = "GET", mPost = "POST";
    /**
     * Kept for the life of the requester and passed to every client call, including calls made on
     * worker threads.
     */
    private Context mContext = null;

    public LGHttpRequester(Context context) {
        mContext = context;
    }

    /**
     * Every public Request method comes through this overload, so the file map they pass on is
     * always null.
     */
    private void request(String requestMethod, String url, LGRequestResultListener listener, String body) {
        request(requestMethod, url, listener, body, null);
    }

    /**
     * From Honeycomb on, a plain execute() runs tasks one at a time, so the thread pool executor
     * is used to let several API calls run at once; older devices run tasks in parallel with
     * execute() anyway.
     */
    private void request(String requestMethod, String url, LGRequestResultListener listener, String body, Map<String, String> mFile) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new RSRequest(requestMethod, url, listener, body, mFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new RSRequest(requestMethod, url, listener, body, mFile).execute();
        }
    }

    /**
     * One task per call; it holds the arguments of that call and, as an AsyncTask, can be executed
     * only once.
     */
    private class RSRequest extends AsyncTask<Void, Void, String> {

        private String requestMethod = null;
        private String url = null;
        private LGRequestResultListener mLGRequestResultListener = null;
        private String body = null;
        private Map<String, String> mFile;

        private RSRequest(String requestMethod, String url, LGRequestResultListener listener, String body, Map<String, String> mFile) {
            this.requestMethod = requestMethod;
            this.url = url;
            this.mLGRequestResultListener = listener;
            this.body = body;
            this.mFile = mFile;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A new client is built for each request, so tasks share no connection object here,
            // only mContext.
            LGHttpClient client = new LGHttpClient();
            return client.request(mContext, url, requestMethod, body);
        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);

            // Stays null unless a parse succeeds or the plain-text privacy reply is accepted, and
            // null is then reported as an error.
            Object mResult = null;

            try {
                // Parsing is tried in order: JSON object, then JSON array, then raw text.
                try {
                    // an empty response leaves mResult null and is reported as an error
                    if (s != null && s.length() > 0) {
                        JSONObject json = new JSONObject(s);
                        mResult = json;
                    }
                } catch (JSONException e) {
                    LogUtils.LOGD(e.toString());
                    // Reached only with a non-empty s that is not a JSON object, for example
                    // "[1,2]", which parses here as a JSONArray.
                    try {
                        JSONArray json = new JSONArray(s);
                        mResult = json;
                    } catch (JSONException ee) {
                        LogUtils.LOGD(ee.toString());
                        // the privacy guide is returned as plain text
                        if (url.equals(LGApiUrl.url_base_url + LGApiUrl.url_privacy_userGuide))
                            mResult = s;
                    }
                }
            } catch (Throwable t) {

                // Any other failure while parsing is reported with the raw reply under "msg", and
                // the return skips the classification below.
                JSONObject json = new JSONObject();

                try {
                    json.put("msg", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LogUtils.LOGD("error url : " + url);
                mLGRequestResultListener.onError(json);
                return;
            }

            // Example: an empty reply, or the text "Server busy" from any URL but the privacy
            // guide, gives onError({"msg":"Server busy"}).
            if (mResult == null) {
                JSONObject json = new JSONObject();

                try {
                    json.put("msg", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LogUtils.LOGD("error url : " + url);
                mLGRequestResultListener.onError(json);
            } else {

                // Only an object reply can carry an error code; arrays and text always go to
                // onResult.
                JSONObject mErrorJsonObject = null;
                if (mResult instanceof JSONObject) {
                    mErrorJsonObject = (JSONObject) mResult;
                }

                // Example: {"code":"E1","message":"x"} goes to onError as the whole object, so the
                // caller sees every field, while {"name":"a"} goes to onResult.
                if (mErrorJsonObject != null && mErrorJsonObject.has("code")) {
                    try {
                        mErrorJsonObject.getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mLGRequestResultListener.onError(mErrorJsonObject);
                } else {
                    mLGRequestResultListener.onResult(mResult);
                }
            }
        }
    }

    /**
     * Server API
     */
    public void RequestGetLogin(LGRequestResultListener listener) {
        // GET methods send no body; the POST methods below send data.toString(), so a null data
        // throws NullPointerException before any task starts.
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_login;
        request(mGet, requestURL, listener, null);
    }

    public void RequestPostUserRegister(LGRequestResultListener listener, JSONObject data) {

        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_user_register;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestPostSave(LGRequestResultListener listener, JSONObject data) {

        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_save;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestPostResetPw(LGRequestResultListener listener, JSONObject data) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_resetpw;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestPostChangePw(LGRequestResultListener listener, JSONObject data) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_changepw;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestGetDevice(LGRequestResultListener listener) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_device;
        request(mGet, requestURL, listener, null);
    }

    public void RequestPostCheckAgree(LGRequestResultListener listener, JSONObject data) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_checkagree;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestPostCheckCard(LGRequestResultListener listener, JSONObject data) {

        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_checkcard;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestPostAgreeUrl(LGRequestResultListener listener, JSONObject data) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_agreeurl;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestGetProductList(LGRequestResultListener listener, String cr_cd) {

        // cr_cd is added as one more path segment: for "KR" the request goes to the product list
        // URL plus "/KR".
        String productQuery = "/" + cr_cd;

        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_productlist;
        request(mGet, requestURL + productQuery, listener, null);
    }

    public void RequestGetSubsidiaryList(LGRequestResultListener listener) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_subsidiarylist;
        request(mGet, requestURL, listener, null);
    }

    public void RequestPostUpdate(LGRequestResultListener listener, JSONObject data) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_update;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestPostDelete(LGRequestResultListener listener, JSONObject data) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_delete;
        request(mPost, requestURL, listener, data.toString());
    }

    public void RequestGetPrivacyUserGuide(LGRequestResultListener listener) {
        // onPostExecute compares against this same URL, which lets its plain-text reply reach
        // onResult as a String.
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_privacy_userGuide;
        request(mGet, requestURL, listener, null);
    }

    public void RequestGetGuideuserList(LGRequestResultListener listener) {
        String requestURL = LGApiUrl.url_base_url + LGApiUrl.url_guideuserlist;
        request(mGet, requestURL, listener, null);
    }
}
