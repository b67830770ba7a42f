/*
 * Shows a registration page in a WebView whose HTML is fetched from the server rather than loaded
 * by URL. onCreate configures the WebView, installs a chrome client that turns JavaScript alert,
 * confirm and window.close into native dialogs or finishing the activity, installs MyWebView for
 * navigation and errors, and only then calls requestGetPrivacyUserGuide. That request either shows
 * an API error from a JSON reply or hands the reply text to the WebView as HTML. The progress
 * indicator is shown while the request runs and again for each page load, and the success and
 * error paths dismiss it.
 */
package com.lge.b2b.businesscard.login;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.http.LGHttpRequester;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.utils.JsonUtils;
import com.lge.b2b.businesscard.utils.LogUtils;
import com.lge.b2b.businesscard.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        webview = findViewById(R.id.webview);
        // languageInit is called only on API 24 and above; older devices skip it.
        if (Build.VERSION.SDK_INT >= 24) {
            languageInit(this);
        }

        setTitle(getString(R.string.str_register));

        setButtonLeft();

        WebSettings webViewSetting = webview.getSettings();
        // JavaScript must be on for the alert, confirm and close handlers below to ever fire.
        webViewSetting.setJavaScriptEnabled(true);
        webViewSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSetting.setSupportMultipleWindows(true);
        webViewSetting.setLoadWithOverviewMode(true);
        webViewSetting.setUseWideViewPort(true);
        webViewSetting.setSupportZoom(true);
        webViewSetting.setDisplayZoomControls(false);
        webViewSetting.setBuiltInZoomControls(true);    // 줌인 줌아웃 가능하도록 함
        webViewSetting.setUseWideViewPort(true);        // wide viewport를 사용하도록 설정

        webview.setWebViewClient(new MyWebView());              //클라이언트 설정

        webview.setWebChromeClient(new WebChromeClient()    //웹뷰에서 자바스크립의 alert나 Prompt를 받기 위한 클라이언트 설정
        {
            // A page script calling window.close ends this whole activity, not just the web
            // content.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            // Returning true tells the WebView this method owns the dialog, so the script waits
            // until result is confirmed or cancelled; the dialog is not cancelable, so the user
            // must press one of its two buttons. Confirming also finishes the activity, while
            // cancelling leaves the page open.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterActivity.this);
                    alertDialog.setMessage(message)
                            .setPositiveButton(getString(R.string.str_done),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                            finish();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.str_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            // Alerts get a single done button that confirms the result and, unlike onJsConfirm,
            // keeps the activity open.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterActivity.this);

                    alertDialog.setMessage(message)
                            .setPositiveButton(getString(R.string.str_done),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });
        // Started after both clients are installed, so the HTML loaded from the reply goes through
        // MyWebView's progress and error callbacks.
        requestGetPrivacyUserGuide();
    }

    /**
     * Decides by content what the reply is: text that JsonUtils.isValid accepts is read as a JSON
     * status object, anything else as HTML. For example, a reply with RESULT FAILED and DESC set
     * shows DESC in an API error alert, while a JSON reply with any other RESULT shows nothing and
     * leaves the WebView empty.
     */
    private void requestGetPrivacyUserGuide() {
        showProgress();

        LGHttpRequester mLgHttpRequester = new LGHttpRequester(getApplicationContext());
        mLgHttpRequester.RequestGetPrivacyUserGuide(new LGRequestResultListener() {
            @Override
            public void onResult(Object resultObj) {
                dismissProgress();

                if (JsonUtils.isValid(resultObj.toString())) {
                    JSONObject result = (JSONObject) resultObj;
                    if (result != null && result.has("RESULT")) {
                        try {
                            String resultStr = result.getString("RESULT");
                            if (resultStr.contentEquals("FAILED") && result.has("DESC")) {
                                String desc = result.getString("DESC");
                                showApiErrorAlert(desc);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With a null base URL the HTML gets no server origin, so relative links in it
                    // cannot resolve against the server.
                    webview.loadDataWithBaseURL(null, (String) resultObj, "text/html", "UTF-8", null);
                }
            }

            @Override
            public void onError(JSONObject error) {
                // Errors only clear the progress indicator; no message is shown and the WebView
                // stays empty.
                dismissProgress();
            }
        });
    }

    /**
     * Pairs showProgress on page start with dismissProgress on finish or error, sends mail and tel
     * links to UrlUtils.loadMailTel, and reports load and SSL errors in an alert.
     */
    class MyWebView extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.LOGD("onPageStarted : " + url);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.LOGD("onPageFinished : " + url);

            dismissProgress();
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            LogUtils.LOGD("shouldOverrideUrlLoading 2 : " + request.getUrl().toString());
            // loadMailTel returning true means the link was handled outside the WebView, so
            // returning true stops the WebView from loading it; any other URL is left to super.
            if (UrlUtils.loadMailTel(getApplicationContext(), request.getUrl().toString())) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Non-mail, non-tel URLs are loaded explicitly in this same WebView and reported as
         * handled, so navigation stays inside the app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.LOGD("shouldOverrideUrlLoading 1 : " + url);
            if (UrlUtils.loadMailTel(getApplicationContext(), url)) {
                return true;
            }

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            dismissProgress();

            /** Version 23이상부터는 오류 메세지를 얻을 수 있다 **/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showErrorAlert("onReceivedError : " + error.getDescription());
            } else {
                showErrorAlert("onReceivedError : " + error.toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            dismissProgress();
            showErrorAlert("onReceivedSslError : " + error.toString());
        }
    }
}
