package com.lge.b2b.businesscard.launcher;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.login.LoginActivity;
import com.lge.b2b.businesscard.main.MainActivity;
import com.lge.b2b.businesscard.utils.PermissionUtil;

/**
 * The app's entry. After the first KR_MKT login's restart ("KR_MKT_LOGIN_PASS" = "y") it goes
 * straight to the card list; otherwise to the login, or first to the permission screen while a
 * permission of checkAllPermission is missing.
 */
public class LauncherActivity extends BaseActivity {
    /**
     * All of these must be granted to go straight to login; adding one here sends every user
     * without it to the permission screen.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> next;
        // The KR_MKT pass skips both the permission check and the login.
        if ("y".equals(getIntent().getStringExtra("KR_MKT_LOGIN_PASS"))) {
            next = MainActivity.class;
        } else if (allPermissionsGranted()) {
            next = LoginActivity.class;
        } else {
            next = PermissionActivity.class;
        }
        startActivity(new Intent(this, next));
        // Finished so that Back from the next screen does not return to this screen, which has no
        // UI.
        finish();
    }

    private boolean allPermissionsGranted() {
        for (String permission : PERMISSIONS) {
            if (!PermissionUtil.isPermission(getApplicationContext(), permission)) return false;
        }
        return true;
    }
}
