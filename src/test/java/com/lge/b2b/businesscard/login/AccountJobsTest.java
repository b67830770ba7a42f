/*
 * Drives the account screens against a fresh test card server: the sign-up web page, the
 * temporary-password mail, the forced reset, the change from settings and its local rule checks,
 * the contact list and the app download. Each test starts from a new server and from the shared
 * UserProfile singleton holding a user id and typed password, which the screens read. Outcomes are
 * checked on screen through dialog messages and on the server through the user's stored password
 * hash.
 */
package com.lge.b2b.businesscard.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.DeviceIdUtil;
import com.lge.b2b.businesscard.utils.SHA256Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CardServer;

/** Sign-up, password reset and change, contact information and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The mail-link and installer checks read their started intents from the application rather
     * than from an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CardServer server;

    @Before
    public void setUp() throws Exception {
        // The server is replaced for every test, so hashes changed by one test don't leak into the
        // next. The profile fields are set again because the singleton outlives a test.
        server = TestServer.fresh();
        UserProfile.getInstance().userId = "tester1";
        UserProfile.getInstance().userInputPw = "Passw0rd!";
    }

    /**
     * The screens read these fields when their button is clicked, so typing must come before
     * performClick.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerShowsTheServersSignUpPageWithItsDialogsAndMailLinks() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        Await.idle();
        WebView webview = activity.findViewById(R.id.webview);
        // The page is loaded as data with a base URL, so the sign-up endpoint is looked for inside
        // the HTML rather than in a loaded URL.
        assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("/API/reg\""));

        // A mailto link is expected to leave the page and become a SENDTO intent.
        shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "mailto:bizcard-admin@example.com");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // The JsResult listener does nothing, since only the native dialog and the finish are
        // checked.
        shadowOf(webview).getWebChromeClient().onJsConfirm(webview, null, "Registration complete.", new JsResult(result -> { }));
        assertEquals("Registration complete.", Await.dialogMessage());
        // button1 is the positive button, and confirming it must close the sign-up screen.
        Await.clickDialog(android.R.id.button1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetMailsATemporaryPasswordOnceWithinTheWait() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.txt_id, "tester1");
        activity.findViewById(R.id.btn_reset_password).performClick();
        // The first positive click confirms the reset question. The server call then runs, and the
        // mail-sent message appears.
        Await.clickDialog(android.R.id.button1);
        Await.idle();

        assertEquals(activity.getString(R.string.str_reset_password_send_email), Await.dialogMessage());
        // Before the server replaces the password, the old SHA-256 hash is kept per user in
        // preferences. The reset screen later compares against it.
        assertEquals(SHA256Util.sha256("Passw0rd!"), AppSharedPreferences.getResetPasswordOld(app, "tester1"));
        String temporaryHash = server.user("tester1").getString("pwHash");
        assertNotEquals(SHA256Util.sha256("Passw0rd!"), temporaryHash);

        // This is a second reset within the wait window. The message mentions minutes, and the
        // server still holds the first temporary hash, so no new password was issued.
        Await.clickDialog(android.R.id.button1);
        activity.findViewById(R.id.btn_reset_password).performClick();
        Await.clickDialog(android.R.id.button1);
        Await.idle();
        assertTrue(Await.dialogMessage().contains("minutes"));
        assertEquals(temporaryHash, server.user("tester1").getString("pwHash"));
    }

    @Test
    public void resetPasswordScreenRefusesThePreviousPasswordThenSetsTheNewOne() throws Exception {
        // Recreates the state after a reset. The server holds the temporary hash with the reset
        // flag, the profile holds the typed temporary password, and preferences hold the hash from
        // before the reset.
        server.user("tester1").put("pwHash", SHA256Util.sha256("Tmp123456!")).put("resetFlag", "Y");
        UserProfile.getInstance().userInputPw = "Tmp123456!";
        AppSharedPreferences.setResetPasswordOld(app, "tester1", SHA256Util.sha256("Passw0rd!"));
        ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);

        // Reusing the pre-reset password must be refused locally with the different-password
        // message.
        type(activity, R.id.txt_password, "Passw0rd!");
        type(activity, R.id.txt_password_confirm, "Passw0rd!");
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(activity.getString(R.string.str_input_old_pw_different_password), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);

        type(activity, R.id.txt_password, "NewPass12#");
        type(activity, R.id.txt_password_confirm, "NewPass12#");
        activity.findViewById(R.id.btn_ok).performClick();
        // A valid new password reaches the server. Its hash is stored, the flag goes back to N,
        // and the screen ends with RESULT_OK.
        Await.idle();
        Await.clickDialog(android.R.id.button1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(SHA256Util.sha256("NewPass12#"), server.user("tester1").getString("pwHash"));
        assertEquals("N", server.user("tester1").getString("resetFlag"));
    }

    @Test
    public void changeFromSettingsChecksTheDeviceAndSavesTheNewPassword() throws Exception {
        // The server record gets this device's id first, because the change checks the registered
        // device.
        server.user("tester1").put("deviceId", DeviceIdUtil.getDeviceId(app));
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("save_password", true)).setup().get();

        type(activity, R.id.txt_current_password, "Passw0rd!");
        type(activity, R.id.txt_password, "Better123$");
        type(activity, R.id.txt_password_confirm, "Better123$");
        activity.findViewById(R.id.btn_ok).performClick();
        Await.idle();
        Await.clickDialog(android.R.id.button1);

        assertEquals("Better123$", AppSharedPreferences.getAutoLoginUserPassword(app));
        assertEquals("Better123$", UserProfile.getInstance().userInputPw);
        assertEquals(SHA256Util.sha256("Better123$"), server.user("tester1").getString("pwHash"));
    }

    @Test
    public void changePasswordRulesStopBeforeTheServer() throws Exception {
        ChangePasswordActivity activity = Robolectric.setupActivity(ChangePasswordActivity.class);
        // Each row holds the current password, the new one, the confirmation and the expected
        // message. Both the seven-character password and the one that embeds the user id tester1
        // expect the max-length message. The fourth row repeats the current password, and the last
        // has a mismatched confirmation.
        String[][] cases = {
                {"wrong", "Better123$", "Better123$", activity.getString(R.string.str_input_current_password)},
                {"Passw0rd!", "short1!", "short1!", activity.getString(R.string.str_input_password_max_length)},
                {"Passw0rd!", "tester1xx!9", "tester1xx!9", activity.getString(R.string.str_input_password_max_length)},
                {"Passw0rd!", "Passw0rd!", "Passw0rd!", activity.getString(R.string.str_input_different_password)},
                {"Passw0rd!", "Better123$", "Better123%", activity.getString(R.string.str_input_password_comfirm_2)},
        };
        for (String[] c : cases) {
            type(activity, R.id.txt_current_password, c[0]);
            type(activity, R.id.txt_password, c[1]);
            type(activity, R.id.txt_password_confirm, c[2]);
            activity.findViewById(R.id.btn_ok).performClick();
            // The new password is used as the assertion message, so a failure names its case.
            assertEquals(c[1], c[3], Await.dialogMessage());
            Await.clickDialog(android.R.id.button1);
        }
        // No case may reach the server, so the original hash must be intact.
        assertEquals(SHA256Util.sha256("Passw0rd!"), server.user("tester1").getString("pwHash"));
    }

    @Test
    public void contactInformationListsTheGuideUsers() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // The guide users come from the server, so the dialog is read only after Await.idle.
        activity.findViewById(R.id.btn_contact_info).performClick();
        Await.idle();
        String text = Await.dialogText();
        assertTrue(text.contains("sys-admin@example.com"));
        assertTrue(text.contains("it-admin@example.com"));
        assertTrue(text.contains("kr-admin@example.com"));
    }

    @Test
    public void apkDownloadHandsTheFileToTheInstaller() throws Exception {
        com.lge.b2b.businesscard.TestUser.forgetFileProviderRoots();
        ApkDownloadActivity activity = Robolectric.setupActivity(ApkDownloadActivity.class);
        activity.findViewById(R.id.btn_download).performClick();
        Await.idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Besides the installer intent with the APK MIME type, the progress bar must show the full
        // 100.
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }
}
