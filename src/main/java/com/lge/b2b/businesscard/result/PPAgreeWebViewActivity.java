/*
 * Shows a consent web page and, when the page's script reports agreement, saves the card that was
 * passed in. onCreate takes the card and the page URL from the intent and exposes WebAppInterface
 * to scripts as callJsToNative. It also installs a WebViewClient for load progress and errors, and
 * a WebChromeClient that turns script alerts and confirms into native dialogs. When the script
 * calls successAgree, saveCardData asks whether to also save to the phone book and checks contacts
 * permissions, and saveDataBase then copies the image and writes the card to the local database.
 */
package com.lge.b2b.businesscard.result;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.utils.FileUtils;
import com.lge.b2b.businesscard.utils.LogUtils;
import com.lge.b2b.businesscard.utils.PermissionUtil;
import com.lge.b2b.businesscard.utils.UrlUtils;

public class PPAgreeWebViewActivity extends BaseActivity {

    WebView webview;
    CardData cardData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_p_agree_web_view);

        webview = findViewById(R.id.webview);

        // languageInit runs only on Android 7.0 and later; earlier versions keep the default
        // language handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            languageInit(PPAgreeWebViewActivity.this);
        }

        setTitle(getString(R.string.str_title_pp_agree));
        setButtonLeft();

        Intent intent = getIntent();
        // The caller must supply the card under "CardData", because saveDataBase reads and updates
        // this object when the page reports agreement.
        cardData = (CardData) intent.getSerializableExtra("CardData");
        String url = intent.getStringExtra("AGREE_URL");

        // Scripts reach the @JavascriptInterface methods below through the global name
        // callJsToNative, e.g. callJsToNative.successAgree().
        webview.addJavascriptInterface(new WebAppInterface(this), "callJsToNative");

        WebSettings set = webview.getSettings();
        // JavaScript is needed for the bridge calls and for the alert and confirm dialogs handled
        // below, and window opening plus multiple-window support are switched on for the page's
        // own scripts.
        set.setJavaScriptEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setSupportMultipleWindows(true);
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);
        set.setSupportZoom(true);
        set.setDisplayZoomControls(false);
        set.setBuiltInZoomControls(true);
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);

        webview.setWebViewClient(new MyWebView());
        webview.setWebChromeClient(new WebChromeClient() {
            // A close request from the page's script ends this screen.
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            // Returning true tells the WebView the dialog is handled here, and the script waits
            // until confirm or cancel is called on result. setCancelable(false) ensures one of the
            // buttons answers it, and Done also finishes the activity, so confirming any script
            // confirm leaves this screen.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                try {
                    new AlertDialog.Builder(PPAgreeWebViewActivity.this)
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                    finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Uses the same pattern with a single Done button; confirming resumes the script
            // without closing the screen.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    new AlertDialog.Builder(PPAgreeWebViewActivity.this)
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        webview.loadUrl(url);

    }

    /**
     * Yes saves to both the database and contacts, but only when READ_CONTACTS and WRITE_CONTACTS
     * are both granted. Otherwise it explains why the permissions are needed and offers to request
     * them or open settings, and that branch calls no save itself. No saves to the database only.
     */
    private void saveCardData( ) {
        showErrorAlert(
                getString(R.string.str_dailog_save),
                getString(R.string.str_dailog_save_phone_book),
                getString(R.string.str_dailog_button_yes),
                getString(R.string.str_dailog_button_no),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (PermissionUtil.isPermission(getApplicationContext(), "android.permission.READ_CONTACTS") &&
                                PermissionUtil.isPermission(getApplicationContext(), "android.permission.WRITE_CONTACTS")) {
                            saveDataBase(true);
                        } else {
                            // The explanation joins three strings with blank lines between them:
                            // the general permission message, the contacts permission name and the
                            // reason it is needed.
                            String msg = getString(R.string.str_app_permission_message);
                            msg += "\n\n ";
                            msg += getString(R.string.str_app_permission_address);
                            msg += "\n\n ";
                            msg += getString(R.string.str_app_permission_address_explain);

                            showPermissionAlert(
                                    getString(R.string.str_app_permission_title),
                                    msg,
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // shouldShowRequestPermissionRationale returns false
                                            // both before the first request and after the user
                                            // chose not to be asked again. In either of those
                                            // cases the user is sent to the app's settings page
                                            // instead of the system prompt, and both paths use
                                            // request code 22.
                                            if (ActivityCompat.shouldShowRequestPermissionRationale(PPAgreeWebViewActivity.this, "android.permission.READ_CONTACTS") ||
                                                    ActivityCompat.shouldShowRequestPermissionRationale(PPAgreeWebViewActivity.this, "android.permission.WRITE_CONTACTS")) {
                                                ActivityCompat.requestPermissions(PPAgreeWebViewActivity.this,
                                                        new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, 22);
                                            } else {
                                                // move app setting activity
                                                try {
                                                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                                            .setData(Uri.parse("package:" + getPackageName()));
                                                    startActivityForResult(intent, 22);
                                                } catch (ActivityNotFoundException e) {
                                                    // Used when no activity handles the app-details
                                                    // screen; the general applications list is opened
                                                    // instead.
                                                    Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                                                    startActivityForResult(intent, 22);
                                                }
                                            }
                                        }
                                    }, // positive
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    }
                            ); // negative
                        }
                    }
                }, // positive
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDataBase(false);
                    }
                }
        ); // negative
    }

    /**
     * Runs on the main thread between showProgress and dismissProgress. saveToContacts is passed
     * straight to DBmanager.setCardData, together with a fixed false.
     */
    private void saveDataBase(boolean saveToContacts) {

        showProgress();

        // SAVE CARD IMAGE
        Bitmap bm = BitmapFactory.decodeFile(cardData.cart_image_path);
        // The image is decoded from its current path and stored through FileUtils, and the
        // returned path replaces cart_image_path before the row is written, so the database
        // records the stored copy.
        cardData.cart_image_path = FileUtils.saveCardToInternalStorage(getApplicationContext(), bm);

        // SAVE DATABASE
        DBmanager dBmanager = new DBmanager(getApplicationContext());
		dBmanager.setCardData(getApplicationContext(), saveToContacts, false, cardData);
		dBmanager.close();

        dismissProgress();


        showErrorAlert(
                getString(R.string.str_biz_card_save_complete),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // RESULT_OK tells the launching screen that the card was saved.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
        );
    }

    /**
     * Ties the progress indicator to page loads, passes links that UrlUtils.loadMailTel handles
     * out of the WebView, and turns load failures into alert dialogs.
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

        @Override
        @TargetApi( Build.VERSION_CODES.N )
        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request) {
            LogUtils.LOGD("shouldOverrideUrlLoading 2 : " + request.getUrl().toString());

            // Used from Android 7.0. When loadMailTel returns true the link was handled outside
            // and the WebView must not load it; other links fall through to default handling,
            // which keeps them in this WebView.
            if (UrlUtils.loadMailTel(getApplicationContext(), request.getUrl().toString())) return true;

            return super.shouldOverrideUrlLoading(view, request );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.LOGD("shouldOverrideUrlLoading 1 : " + url);

            if (UrlUtils.loadMailTel(getApplicationContext(), url)) return true;

            // The older overload loads any other URL in this same WebView and returns true, so
            // navigation stays on this screen.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }


        @Override
        public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The spinner is hidden first so it does not stay over the alert; getDescription needs
            // Android 6.0, and earlier versions use the error object's toString.
            dismissProgress();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showErrorAlert( "onReceivedError : " + error.getDescription() );
            } else {
                showErrorAlert( "onReceivedError : " + error.toString() );
            }


        }

        @Override
        public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient implementation cancels the load on an SSL error, so the
            // page stays unloaded behind the alert.
            super.onReceivedSslError(view, handler, error);
            dismissProgress();
            showErrorAlert( "onReceivedSslError : " + error.toString() );
        }

    }

    class WebAppInterface {
        /**
         * The Context argument is ignored; the methods act on the enclosing activity.
         */
        WebAppInterface(Context c) {
        }

        // The page's script calls these on the WebView's JavaBridge thread; the dialogs they open
        // must be made on the main thread.
        @JavascriptInterface
        public void progressShow() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress( false );
                }
            });
        }
        @JavascriptInterface
        public void progressDismiss() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        }
        /**
         * Each call opens a new save dialog through saveCardData, so a page that reports agreement
         * twice asks twice.
         */
        @JavascriptInterface
        public void successAgree() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveCardData();
                }
            });
        }
    }

}
