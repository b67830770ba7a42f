/*
 * Shows a permission explanation screen with bold titles and an OK button that leads on to
 * LoginActivity. Tapping OK calls the base class's checkAllPermission and opens login at once only
 * when it returns true. Otherwise the screen waits for a permission result or an activity result
 * with request code 22, and either one opens login. Every path to login goes through
 * goLoginActivity, which also finishes this activity.
 */
package com.lge.b2b.businesscard.launcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.login.LoginActivity;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

public class PermissionActivity extends BaseActivity {
    /**
     * The four title views are kept as fields only so onCreate can give each one the bold
     * typeface.
     */
    TextView txt_bold_permission_title;
    TextView txt_bold_permission_camera_title;
    TextView txt_bold_storage_title;
    TextView txt_bold_address_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        setActionBarHide();
        txt_bold_permission_title = findViewById(R.id.txt_bold_permission_title);
        txt_bold_permission_camera_title = findViewById(R.id.txt_bold_permission_camera_title);
        txt_bold_storage_title = findViewById(R.id.txt_bold_storage_title);
        txt_bold_address_title = findViewById(R.id.txt_bold_address_title);
        TypefaceUtil.setFont(getApplicationContext(), txt_bold_permission_title, true);
        TypefaceUtil.setFont(getApplicationContext(), txt_bold_permission_camera_title, true);
        TypefaceUtil.setFont(getApplicationContext(), txt_bold_storage_title, true);
        TypefaceUtil.setFont(getApplicationContext(), txt_bold_address_title, true);
        Button btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionProcess();
            }
        });
    }

    private void permissionProcess(){
        // When checkAllPermission returns false, nothing further happens here. The flow resumes
        // only through onRequestPermissionsResult or onActivityResult with code 22.
        if(checkAllPermission() == false){
            return;
        }
        goLoginActivity();
    }

    /**
     * Finishing right after starting login removes this screen from the back stack, so back from
     * login does not return here.
     */
    private void goLoginActivity(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        // Only request code 22 is handled. Results for any other code leave the user on this
        // screen.
        switch (requestCode) {
            case 22:
                // If request is cancelled, the result arrays are empty.
                for(int i=0;i<grantResults.length;i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        break;
                    }
                }
                // Login proceeds whether or not every permission was granted.
                goLoginActivity();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity started with code 22 leads to login when it returns, whatever its
        // resultCode.
        if (requestCode == 22){
            goLoginActivity();
        }
    }
}
