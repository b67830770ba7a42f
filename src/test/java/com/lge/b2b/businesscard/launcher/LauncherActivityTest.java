/*
 * Tests where the launcher sends the user. It goes to the permission screen while permissions are
 * missing, to login once all six listed permissions are granted, and to the main screen when
 * started with KR_MKT_LOGIN_PASS set to "y". Each case also requires the launcher to be finishing.
 */
package com.lge.b2b.businesscard.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.lge.b2b.businesscard.login.LoginActivity;
import com.lge.b2b.businesscard.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private Intent launch(Intent intent) {
        // setup drives the launcher through create, start and resume. The launcher must already be
        // finishing, and the first activity it started is returned.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void missingPermissionGoesToPermissionScreen() {
        // No permissions are granted in this test, so the launcher must stop at the permission
        // screen.
        Intent next = launch(new Intent());
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void allPermissionsGoToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent next = launch(new Intent());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void krMarketingRestartGoesToMain() {
        // No permissions are granted here either, so this extra alone must take the launcher to
        // MainActivity.
        Intent next = launch(new Intent().putExtra("KR_MKT_LOGIN_PASS", "y"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
