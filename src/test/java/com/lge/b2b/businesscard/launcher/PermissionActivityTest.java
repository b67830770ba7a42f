/*
 * Checks that the OK button on the permission screen asks for camera, contacts, phone-state and
 * storage permissions in a single request. It then expects the screen to open login and finish
 * itself, even when the answer is a denial.
 */
package com.lge.b2b.businesscard.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    @Test
    public void okRequestsThePermissionsThenGoesToLoginWhateverTheAnswer() {
        PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
        activity.findViewById(R.id.btn_ok).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result below is fed back with this same request code, so it reaches the branch for
        // this request.
        assertEquals(22, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // The answer is a single DENIED entry for six permissions. The move to login is still
        // expected, whatever the grants say.
        activity.onRequestPermissionsResult(22, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
