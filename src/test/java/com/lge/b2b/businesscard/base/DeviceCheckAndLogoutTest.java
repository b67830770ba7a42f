/*
 * Tests the device check behind the main screen's right button, the logout that follows a sign-in
 * from another device, and the logout row in settings. It also tests that a progress dialog shown
 * again right after a dismiss stays up. Each test starts from a reset server and from a stored
 * profile and auto-login entry for tester1.
 */
package com.lge.b2b.businesscard.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.config.ConfigActivity;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.login.LoginActivity;
import com.lge.b2b.businesscard.main.MainActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.DeviceIdUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CardServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceCheckAndLogoutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CardServer server;

    @Before
    public void setUp() throws Exception {
        // fresh resets the shared server, so a deviceId that an earlier test put on tester1 is
        // gone.
        server = TestServer.fresh();
        UserProfile profile = UserProfile.getInstance();
        profile.userId = "tester1";
        profile.userInputPw = "Passw0rd!";
        profile.userCode = "LGEUS";
        // These stored auto-login values are what assertLoggedOut later expects to find cleared.
        AppSharedPreferences.setAutoLoginUserId(app, "tester1");
        AppSharedPreferences.setAutoLoginUserPassword(app, "Passw0rd!");
    }

    /**
     * A logout means three things: LoginActivity is started with FLAG_ACTIVITY_CLEAR_TASK so the
     * back stack is dropped, and both stored auto-login values read back as null.
     */
    private static void assertLoggedOut(Intent next) {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(AppSharedPreferences.getAutoLoginUserId(RuntimeEnvironment.getApplication()));
        assertNull(AppSharedPreferences.getAutoLoginUserPassword(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theSignedInDeviceOpensSettings() throws Exception {
        // The server's record matches this device, so the right button must lead straight to
        // ConfigActivity.
        server.user("tester1").put("deviceId", DeviceIdUtil.getDeviceId(app));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_right).performClick();
        Await.idle();
        assertEquals(ConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherDevicesSignInLogsThisOneOut() throws Exception {
        // A deviceId different from this device's must bring up the str_api_error_e_013 message.
        // Confirming it with the positive button must then log the user out.
        server.user("tester1").put("deviceId", "another-phone");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_right).performClick();
        Await.idle();
        assertEquals(activity.getString(R.string.str_api_error_e_013), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);
        assertLoggedOut(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aProgressShownRightAfterADismissStaysUp() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The calls run show, dismiss, show in a row. The 200 ms sleep and Await.idle let any
        // delayed or background work from the first pair finish before the dialog is checked.
        activity.showProgress();
        activity.dismissProgress();
        activity.showProgress();
        Thread.sleep(200);
        Await.idle();
        assertNotNull(Await.dialog());
    }

    @Test
    public void logoutFromSettings() {
        ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
        // The logout row is found by its visible text, and the tap goes to its nearest clickable
        // parent.
        Await.tapText(activity, activity.getString(R.string.str_config_logout));
        assertLoggedOut(shadowOf(activity).getNextStartedActivity());
    }
}
