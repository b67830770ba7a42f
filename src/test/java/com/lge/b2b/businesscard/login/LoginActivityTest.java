/*
 * Runs the login screen against a fresh test server and checks where each outcome leads. A normal
 * login opens the main screen, and a first Korean-market login restarts in Korean. A wrong
 * password, an unknown user, an outdated app, the reset flag and an aged password each lead to a
 * dialog. The login helper types the credentials, clicks, waits, and returns the next started
 * intent, which is null when the screen stayed.
 */
package com.lge.b2b.businesscard.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.launcher.LauncherActivity;
import com.lge.b2b.businesscard.main.MainActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CardServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private CardServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is replaced before the activity is built. Each test therefore starts from the
        // seeded accounts and may change them before calling login.
        server = TestServer.fresh();
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    /**
     * Returns null when no activity was started, which the wrong-password test relies on.
     */
    private Intent login(String id, String password) {
        ((EditText) activity.findViewById(R.id.txt_id)).setText(id);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        Await.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void successLoadsTheProfileAndListsThenOpensMain() {
        Intent next = login("tester1", "Passw0rd!");

        assertEquals(MainActivity.class.getName(), name(next));
        UserProfile profile = UserProfile.getInstance();
        // A successful login fills the shared profile from the server's answer: user code, product
        // and a four-entry country list.
        assertEquals("LGEUS", profile.userCodeData.value);
        assertEquals("all", profile.productData.value);
        assertEquals(4, profile.countryList.length());
        // The id is remembered for auto-login. The user's OCR data, 13 rows from the seeded
        // server, is stored in the local database.
        assertEquals("tester1", AppSharedPreferences.getAutoLoginUserId(RuntimeEnvironment.getApplication()));
        DBmanager db = new DBmanager(RuntimeEnvironment.getApplication());
        assertEquals(13, db.getOcrData(RuntimeEnvironment.getApplication(), "tester1").size());
        db.close();
    }

    @Test
    public void firstKoreanMarketLoginRestartsInKorean() {
        Intent next = login("krtester", "Passw0rd!");

        assertEquals(LauncherActivity.class.getName(), name(next));
        // The restart goes through the launcher with the extra set to y, after the stored language
        // becomes ko and the product becomes TV.
        assertEquals("y", next.getStringExtra("KR_MKT_LOGIN_PASS"));
        assertEquals("ko", AppSharedPreferences.getLanguage(RuntimeEnvironment.getApplication(), null));
        assertEquals("TV", UserProfile.getInstance().productData.value);
    }

    @Test
    public void wrongPasswordShowsTheError() {
        assertEquals(null, login("tester1", "wrong-pass"));
        assertEquals(activity.getString(R.string.str_api_error_e_003), Await.dialogMessage());
    }

    @Test
    public void unknownUserIsInvitedToRegister() {
        login("nobody", "Passw0rd!");
        assertTrue(Await.dialogText().contains("bizcard-admin@example.com"));
        Await.clickDialog(android.R.id.button1);
        assertEquals(RegisterActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void outdatedAppGoesToTheDownload() throws Exception {
        // Raising the server's minimum version makes login end in the E-009 message. Confirming
        // that message opens the download screen.
        server.setSeed("minAppVersion", "9.0");
        login("tester1", "Passw0rd!");
        assertEquals(activity.getString(R.string.str_api_error_e_009), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);
        assertEquals(ApkDownloadActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void resetPasswordLoginMustSetANewPassword() throws Exception {
        // With the reset flag set, confirming the login dialog leads to the reset screen instead
        // of main.
        server.user("tester1").put("resetFlag", "Y");
        login("tester1", "Passw0rd!");
        Await.clickDialog(android.R.id.button1);
        assertEquals(ResetPasswordActivity.class.getName(), name(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void passwordOlderThan180DaysOffersTheChange() {
        // The seeded olduser account triggers the aged-password message, and confirming it opens
        // the change screen.
        login("olduser", "Passw0rd!");
        assertEquals(activity.getString(R.string.str_password_reset_2_message), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), name(next));
        // The default passed here is true, so the check fails both when the extra is missing and
        // when it is true.
        assertFalse(next.getBooleanExtra("save_password", true));
    }
}
