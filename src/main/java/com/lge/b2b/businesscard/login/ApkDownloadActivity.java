/*
 * Downloads an APK from LGApiUrl.url_apk_download through APKDownloadUtil, which is handed the
 * progress bar for the screen. At most one download object is held at a time, and starting another
 * cancels the previous one first. Pressing back asks for confirmation before cancelling and
 * closing. Errors reported through the listener show a network-connection alert.
 */
package com.lge.b2b.businesscard.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.http.LGApiUrl;
import com.lge.b2b.businesscard.utils.APKDownloadUtil;

public class ApkDownloadActivity extends BaseActivity {

    private Button btn_download;
    private ProgressBar progressBar;
    /**
     * Holds the current download, or null before the first tap and after cancel.
     */
    private APKDownloadUtil apkDownloadUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_download);
        setActionBarHide();
        progressBar = findViewById(R.id.progressBar);
        btn_download = findViewById(R.id.btn_download);
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The second listener does nothing, so choosing it only dismisses the alert and leaves the
        // download and the screen as they were.
        showErrorAlert(getString(R.string.str_download_cancel_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
                finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    private void download(){
        // A repeated tap cancels the running download before creating a new one, so this screen
        // tracks only one.
        if(apkDownloadUtil != null){
            cancel();
        }
        apkDownloadUtil = new APKDownloadUtil(this, progressBar, new APKDownloadUtil.APKDownloadUtiLListener(){
            @Override
            public void onError(String code) {
                showErrorAlert(getString(R.string.str_error_network_connection));
            }
        });
        apkDownloadUtil.execute(LGApiUrl.url_apk_download);

    }

    private void cancel(){
        if(apkDownloadUtil != null){
            // cancel(true) asks the running download to stop. The field is cleared in every case,
            // so a later download or cancel starts from null.
            apkDownloadUtil.cancel(true);
        }
        apkDownloadUtil = null;
    }

}
