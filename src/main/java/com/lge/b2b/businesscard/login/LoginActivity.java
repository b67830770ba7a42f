/*
 * Runs the sign-in screen: it checks the typed ID and password, sends a login request, and on
 * success walks a fixed chain of requests before opening the main screen. Control goes from
 * requestLogin to checkLoginResult, then requestSubsidiaryList, then requestProductList. Each step
 * starts the next one only from its own success branch, so a failure or JSON error at any step
 * ends the chain. All steps share the UserProfile singleton: credentials are written before the
 * login request, and later steps read the user code, the bu value and KR_MKT that earlier steps
 * stored. The same screen also sends password-reset requests with a waiting period, fetches a
 * contact list, and shows build details after repeated taps on the version label.
 */
package com.lge.b2b.businesscard.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.http.LGHttpRequester;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.language.OCRLanguageData;
import com.lge.b2b.businesscard.launcher.LauncherActivity;
import com.lge.b2b.businesscard.main.MainActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.result.product.ProductData;
import com.lge.b2b.businesscard.result.usercode.UserCodeData;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that collects login input and drives the login, password-reset and contact requests,
 * relying on BaseActivity for the progress indicator and the alert helpers.
 */
public class LoginActivity extends BaseActivity {

    EditText txt_id;
    TextInputEditText txt_password;
    Button btn_login;
    Button btn_register;
    Button btn_reset_password;

    Button btn_user_register;
    Button btn_contact_info;

    TextView txt_dev;
    TextView txt_version;
    CheckBox checkbox;

    /**
     * Counts taps on the version label; it goes back to zero each time it reaches five, so the
     * build details appear on every fifth tap.
     */
    int nShowHideVersionTextView = 0;

    /**
     * One request code is shared by ResetPasswordActivity and ChangePasswordActivity, so
     * onActivityResult treats both the same way.
     */
    static final int ACTIVITY_REQ_CODE_RESET_PASSWORD = 2010;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setActionBarHide();

        // Mode 0 is the private mode; if the "is_crop" flag has never been written, it reads as
        // false.
        SharedPreferences sharedPref = getSharedPreferences("pref", 0);
        boolean isCheckedCrop = sharedPref.getBoolean("is_crop",false);

        // The checkbox is hidden, but it still restores and persists the "is_crop" flag, so the
        // stored value stays in step with its checked state.
        checkbox = findViewById(R.id.checkbox);
        checkbox.setVisibility(View.GONE);
        checkbox.setChecked(isCheckedCrop);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    // Both branches write the checkbox's new checked state; commit writes
                    // synchronously before the click handler returns.
                    SharedPreferences.Editor shardPrefEditor = getSharedPreferences("pref", 0).edit();
                    shardPrefEditor.putBoolean("is_crop", true);
                    shardPrefEditor.commit();
                } else {
                    SharedPreferences.Editor shardPrefEditor = getSharedPreferences("pref", 0).edit();
                    shardPrefEditor.putBoolean("is_crop", false);
                    shardPrefEditor.commit();
                }
            }
        });

        btn_contact_info = findViewById(R.id.btn_contact_info);
        btn_contact_info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestGuideUserList();
            }
        });

        txt_id = findViewById(R.id.txt_id);
        txt_password = findViewById(R.id.txt_password);

        // Installing the length filter replaces any filters set in the layout, so each field keeps
        // only a 30-character limit.
        setMaxLength(txt_id, 30);
        setMaxLength(txt_password, 30);

        // These are the values checkLoginResult saves after a successful login, so a returning
        // user sees both fields filled in.
        String savedLoginUserId = AppSharedPreferences.getAutoLoginUserId(getApplicationContext());
        String savedLoginPassword = AppSharedPreferences.getAutoLoginUserPassword(getApplicationContext());

        txt_id.setText(savedLoginUserId);
        txt_password.setText(savedLoginPassword);

        btn_reset_password = findViewById(R.id.btn_reset_password);
        btn_reset_password.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimming makes an ID of only spaces count as empty, so the user is asked to
                // enter an ID instead of being offered a reset.
                final String userId = txt_id.getText().toString().trim();
                if (userId == null || userId.length() == 0) {
                    showErrorAlert(getString(R.string.str_input_id));
                } else {
                    showErrorAlert(getString(R.string.str_reset_password_message), getString(R.string.str_dailog_button_yes), getString(R.string.str_dailog_button_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the time of this user's last reset request. When
                                    // DateUtil returns text, the user is still inside the waiting
                                    // period: that text is shown and no request is sent. When it
                                    // returns null, or when no time is stored, the reset goes
                                    // ahead.
                                    String prevResetPasswordDate = AppSharedPreferences.getResetPasswordDate(getApplicationContext(), null, userId);
                                    if (prevResetPasswordDate != null) {
                                        String unableTimeText = DateUtil.getResetPasswordCompareMin(prevResetPasswordDate);
                                        if (unableTimeText != null) {
                                            showErrorAlert(unableTimeText);
                                            return;
                                        }
                                    }
                                    // requestResetpw reads the ID field again rather than reusing
                                    // the userId captured here.
                                    requestResetpw();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            }
        });

        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestLogin();
            }
        });

        btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRegisterActivity();
            }
        });

        btn_user_register = findViewById(R.id.btn_user_register);
        // This button is hidden and its click handler does nothing.
        btn_user_register.setVisibility(View.GONE);
        btn_user_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        txt_version = findViewById(R.id.txt_version);
        // The label shows no text but still takes clicks, which is what the tap counter below
        // depends on.
        txt_version.setText(null);
        txt_version.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nShowHideVersionTextView++;
                // Taps one to four do nothing. The fifth tap resets the counter and shows the
                // dialog, so the tenth tap shows it again.
                if (nShowHideVersionTextView >= 5) {
                    nShowHideVersionTextView = 0;
                    // A fixed millisecond timestamp, formatted in the device's default time zone
                    // as yyyy-MM-dd HH:mm:ss and shown after the app's version name, as in
                    // "v.<version> (<date>)".
                    long buildTimeMilliSeconds = 1663475541746L;
                    Date curDate = new Date(buildTimeMilliSeconds);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String DateToStr = format.format(curDate);
                    String msg = "v." + appVersion(getApplicationContext()) + " (" + DateToStr + ")";
                    showErrorAlert(msg);
                }
            }
        });

        txt_dev = findViewById(R.id.txt_dev);
        txt_dev.setVisibility(View.GONE);

    }

    /**
     * Looks up this app's own package with no extra flags and returns the versionName from its
     * PackageInfo.
     */
    private String appVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName;
    }

    /**
     * Installs a single LengthFilter so that typed or pasted text is cut off at the given length.
     */
    public void setMaxLength(EditText editText, int length)
    {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(filterArray);
    }

    /**
     * Checks that both fields are non-empty, showing an alert for the first empty one. It then
     * stores the credentials, shows progress and sends the login request; the listener decides
     * between a forced reset, an optional password change, or checkLoginResult.
     */
    private void requestLogin() {

        final String userId = txt_id.getText().toString().trim();
        if (userId == null || userId.length() == 0) {
            showErrorAlert(getString(R.string.str_input_id));

        } else {

            final String userPw = txt_password.getText().toString().trim();
            if (userPw == null || userPw.length() == 0) {
                showErrorAlert(getString(R.string.str_input_password));
            } else {

                // The singleton holds the credentials while the request runs; onError clears them
                // again. countryList is reset to an empty array so that no earlier list is left
                // behind until requestSubsidiaryList replaces it.
                UserProfile.getInstance().userId = userId;
                UserProfile.getInstance().userPw = userPw;
                UserProfile.getInstance().userInputPw = userPw;
                UserProfile.getInstance().countryList = new JSONArray();

                showProgress();
                LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
                requester.RequestGetLogin(new LGRequestResultListener() {
                    @Override
                    public void onResult(Object result) {
                        // When the result is null, the listener does nothing further.
                        JSONObject jObj = (JSONObject) result;
                        if (jObj != null) {

                            // A "Y" in RESET_PW forces a reset. Progress is dismissed and a dialog
                            // offers ResetPasswordActivity. The return skips checkLoginResult, so
                            // the login is not completed on either button. Any other value, or a
                            // parse error, falls through to the RESET_PW2 check.
                            if (jObj.has("RESET_PW")) {
                                try {
                                    String resetPassword = jObj.getString("RESET_PW");
                                    if (resetPassword.contentEquals("Y")) {
                                        dismissProgress();
                                        showErrorAlert(getString(R.string.str_reset_password_change), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Stores the typed password again just before
                                                // opening the reset screen.
                                                UserProfile.getInstance().userInputPw = userPw;
                                                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                                                startActivityForResult(intent, ACTIVITY_REQ_CODE_RESET_PASSWORD);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // RESET_PW2 is read as a number of days. A value of 181 brings up the
                            // change-password prompt, while 180 goes straight on to
                            // checkLoginResult. If the user chooses to change,
                            // ChangePasswordActivity opens with save_password set to false; if the
                            // user cancels, the login finishes normally with the same response.
                            if (jObj.has("RESET_PW2")) {
                                try {
                                    int resetDays = jObj.getInt("RESET_PW2");

                                    if (resetDays > 180) {
                                        dismissProgress();
                                        showErrorAlert(getString(R.string.str_password_reset_2_message), getString(R.string.str_password_reset_2_message_ok), getString(R.string.str_password_reset_2_message_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        UserProfile.getInstance().userInputPw = userPw;
                                                        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                                                        intent.putExtra("save_password", false);
                                                        startActivityForResult(intent, ACTIVITY_REQ_CODE_RESET_PASSWORD);
                                                    }
                                                },
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        checkLoginResult(jObj, userId, userPw);
                                                    }
                                                });
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached when neither reset condition applies, for example when
                            // RESET_PW is "N" and RESET_PW2 is 30.
                            checkLoginResult(jObj, userId, userPw);
                        }
                    }

                    @Override
                    public void onError(JSONObject jObjError) {
                        // A failed request clears all three credential fields, so the profile does
                        // not keep an identity that was never confirmed.
                        dismissProgress();
                        UserProfile.getInstance().userId = null;
                        UserProfile.getInstance().userPw = null;
                        UserProfile.getInstance().userInputPw = null;
                    }
                });
            }
        }
    }

    /**
     * Acts only when the response has a RESULT field. SUCCESS fills the profile, saves the
     * credentials for the next launch and starts requestSubsidiaryList with progress still
     * showing. FAILED dismisses progress and chooses an alert based on DESC and CONTACT.
     */
    private void checkLoginResult(JSONObject jsonObj, String userId, String userPw) {
        if (jsonObj.has("RESULT")) {
            try {
                String jsonResult = jsonObj.getString("RESULT");
                if (jsonResult.contentEquals("SUCCESS")) {
                    // USERCODE, BU, KR_MKT and KR_PRODUCT must all be present; if one is missing,
                    // getString throws, the exception is caught below, and the chain stops.
                    // USEREMAIL and COUNTRY_DEFAULT are optional.
                    String userCode = jsonObj.getString("USERCODE");
                    UserProfile.getInstance().userCode = userCode;

                    if (jsonObj.has("USEREMAIL")) {
                        String userEmail = jsonObj.getString("USEREMAIL");
                        UserProfile.getInstance().userEmail = userEmail;
                    }

                    String bu = jsonObj.getString("BU");
                    UserProfile.getInstance().bu = bu;

                    String KR_MKT = jsonObj.getString("KR_MKT");
                    UserProfile.getInstance().KR_MKT = KR_MKT;

                    String KR_PRODUCT = jsonObj.getString("KR_PRODUCT");
                    // When isKR_MKT() is true, bu is replaced by KR_PRODUCT, and
                    // requestProductList then matches products against that value.
                    if(UserProfile.getInstance().isKR_MKT()) {
                        UserProfile.getInstance().bu = KR_PRODUCT;
                    }

                    if (jsonObj.has("COUNTRY_DEFAULT")) {
                        String COUNTRY_DEFAULT = jsonObj.getString("COUNTRY_DEFAULT");
                        UserProfile.getInstance().COUNTRY_DEFAULT = COUNTRY_DEFAULT;
                    }

                    // Saved only after a SUCCESS result; onCreate uses these values to fill in the
                    // fields on the next launch.
                    AppSharedPreferences.setAutoLoginUserId(getApplicationContext(), userId);
                    AppSharedPreferences.setAutoLoginUserPassword(getApplicationContext(), userPw);

                    // Both are set to fresh empty objects, so if the later lists have no matching
                    // entry, the profile holds empty data rather than a previous user's.
                    UserProfile.getInstance().userCodeData = new UserCodeData();
                    UserProfile.getInstance().productData = new ProductData();

                    requestSubsidiaryList();

                } else if (jsonResult.contentEquals("FAILED")) {
                    dismissProgress();
                    if (jsonObj.has("DESC")) {
                        String jsonDesc = jsonObj.getString("DESC");
                        // A CONTACT object sends its email, together with DESC, to the
                        // login-specific alert. Without CONTACT, the code "E009" gets its own
                        // dialog and every other code gets the generic API error alert.
                        if (jsonObj.has("CONTACT")) {
                            JSONObject jsonContactInfo = jsonObj.getJSONObject("CONTACT");
                            String guideEmail = jsonContactInfo.getString("email");
                            showLoginApiErrorAlert(jsonDesc, guideEmail);
                        } else {
                            if (jsonDesc.contentEquals("E009")) {
                                // The dialog's button opens ApkDownloadActivity. The same E009
                                // handling is repeated in the reset and contact requests.
                                showErrorAlert(getString(R.string.str_api_error_e_009), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(LoginActivity.this, ApkDownloadActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                showApiErrorAlert(jsonDesc);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Second step of the login chain. It runs while progress is still showing and hands over to
     * requestProductList only when the result is SUCCESS.
     */
    private void requestSubsidiaryList() {
        LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
        requester.RequestGetSubsidiaryList(new LGRequestResultListener() {
            @Override
            public void onResult(Object result) {
                JSONObject jObj = (JSONObject) result;
                if (jObj != null) {
                    if (jObj.has("RESULT")) {
                        try {
                            String jsonResult = jObj.getString("RESULT");
                            if (jsonResult.contentEquals("SUCCESS")) {
                                JSONArray list = jObj.getJSONArray("SUBSIDIARY_LIST");
                                // Searches for the entry whose code equals the user code, ignoring
                                // case (for example "abc" matches "ABC"), and stops at the first
                                // match. If nothing matches, the empty UserCodeData set in
                                // checkLoginResult stays. An entry without a code or title throws
                                // and ends the chain.
                                for(int i = 0; i < list.length(); i++) {

                                    JSONObject jsonObject = list.getJSONObject(i);
                                    UserCodeData userCodeData = new UserCodeData();
                                    String code = jsonObject.getString("code");
                                    String title = jsonObject.getString("title");
                                    userCodeData.value = code;
                                    userCodeData.title = title;

                                    if(UserProfile.getInstance().userCode.equalsIgnoreCase(code)) {
                                        UserProfile.getInstance().userCodeData = (UserCodeData) userCodeData;
                                        break;
                                    }
                                }

                                // COUNTRY_LIST must be present, because getJSONArray throws when
                                // it is missing. It replaces the empty array set in requestLogin.
                                JSONArray COUNTRY_LIST = jObj.getJSONArray("COUNTRY_LIST");
                                if(COUNTRY_LIST != null) {
                                    UserProfile.getInstance().countryList = COUNTRY_LIST;
                                }

                                requestProductList();
                            } else if (jsonResult.contentEquals("FAILED")) {
                                dismissProgress();
                                if (jObj.has("DESC")) {
                                    String jsonDesc = jObj.getString("DESC");
                                    showApiErrorAlert(jsonDesc);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(JSONObject jObjError) {
                dismissProgress();
            }
        });
    }

    /**
     * Last step of the chain. KR_MKT is passed along with the request, and progress is dismissed
     * as soon as any result arrives, because every branch below ends here.
     */
    private void requestProductList() {
        LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
        requester.RequestGetProductList(new LGRequestResultListener() {
                                            @Override
                                            public void onResult(Object result) {
                                                dismissProgress();

                                                JSONObject jObj = (JSONObject) result;
                                                if (jObj != null) {
                                                    if (jObj.has("RESULT")) {
                                                        try {
                                                            String jsonResult = jObj.getString("RESULT");
                                                            if (jsonResult.contentEquals("SUCCESS")) {
                                                                JSONArray list = jObj.getJSONArray("PRODUCT_LIST");
                                                                for (int i = 0; i < list.length(); i++) {

                                                                    JSONObject jsonObject = list.getJSONObject(i);
                                                                    ProductData productData = new ProductData();
                                                                    String value = jsonObject.getString("value");
                                                                    String title = jsonObject.getString("title");
                                                                    productData.value = value;
                                                                    productData.title = title;

                                                                    // An entry matches when its value equals bu,
                                                                    // ignoring case, or when bu is "b2b all" and the
                                                                    // value is "all". For example, bu "B2B ALL" matches
                                                                    // a product whose value is "All" through the second
                                                                    // test. The first match wins.
                                                                    if (UserProfile.getInstance().bu.equalsIgnoreCase(value) ||
                                                                           (UserProfile.getInstance().bu.equalsIgnoreCase("b2b all") && productData.value.equalsIgnoreCase("all"))) {
                                                                        UserProfile.getInstance().productData = (ProductData) productData;
                                                                        break;
                                                                    }
                                                                }

                                                                // Read from the singleton, which requestLogin filled
                                                                // in before the chain started.
                                                                final String userId = UserProfile.getInstance().userId;
                                                                final String krMkt = UserProfile.getInstance().KR_MKT;

                                                                DBmanager mDBmanager = new DBmanager(getApplicationContext());
                                                                // When the database has no OCR language rows for
                                                                // this user, default rows are created and both sort
                                                                // settings are reset to 0. A user who already has
                                                                // rows keeps their settings.
                                                                List<OCRLanguageData> list2 = mDBmanager.getOcrData(getApplicationContext(), userId);
                                                                if(list2 != null && list2.size() > 0) {

                                                                } else {
                                                                    mDBmanager.makeUserOcrLanguage(userId);

                                                                    AppSharedPreferences.setSortName(getApplicationContext(), 0);
                                                                    AppSharedPreferences.setSortOrder(getApplicationContext(), 0);
                                                                }

                                                                // Runs on every successful login, whether or not
                                                                // rows were just created; the manager is closed
                                                                // before any activity switch.
                                                                mDBmanager.checkGreekLanguage();
                                                                mDBmanager.close();

                                                                // A one-time, per-user switch for users whose KR_MKT
                                                                // is "y". The flag is cleared first, so it takes
                                                                // effect only once. If the app language (default
                                                                // "en") is not already "ko", Korean OCR is enabled,
                                                                // the language is set to "ko" and the app restarts
                                                                // through LauncherActivity. If it is already "ko",
                                                                // the flow goes on to MainActivity.
                                                                if (AppSharedPreferences.getLoginFirstKR_MKTLanguage(getApplicationContext(), userId) && krMkt.equalsIgnoreCase("y")) {
                                                                    AppSharedPreferences.setLoginFirstKR_MKTLanguage(getApplicationContext(), userId, false);

                                                                    String curLanguage = AppSharedPreferences.getLanguage(getApplicationContext(), "en");
                                                                    if (!curLanguage.equalsIgnoreCase("ko")) {
                                                                        DBmanager koDB = new DBmanager(getApplicationContext());
                                                                        koDB.updateOcr(getApplicationContext(), UserProfile.getInstance().userId, getString(R.string.str_ocr_language_code_ko), true);
                                                                        koDB.close();
                                                                        AppSharedPreferences.setLanguage(getApplicationContext(), "ko");

                                                                        Intent mainIntent = new Intent(LoginActivity.this, LauncherActivity.class);
                                                                        mainIntent.putExtra("KR_MKT_LOGIN_PASS", "y");
                                                                        // FLAG_ACTIVITY_CLEAR_TASK works only together with
                                                                        // FLAG_ACTIVITY_NEW_TASK. Together they remove the
                                                                        // existing task, so the relaunch starts with the new
                                                                        // language and the login screen is not left on the
                                                                        // back stack.
                                                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        startActivity(mainIntent);
                                                                        finish();
                                                                        return;
                                                                    }
                                                                }

                                                                // Normal end of the login chain; finish() removes
                                                                // the login screen, so pressing back does not return
                                                                // to it.
                                                                Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                                startActivity(mainIntent);
                                                                finish();

                                                            } else if (jsonResult.contentEquals("FAILED")) {
                                                                // Progress was already dismissed at the top of
                                                                // onResult, so only the error alert remains to show.
                                                                if (jObj.has("DESC")) {
                                                                    String jsonDesc = jObj.getString("DESC");
                                                                    showApiErrorAlert(jsonDesc);
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(JSONObject jObjError) {
                                                dismissProgress();
                                            }
                                        },
                UserProfile.getInstance().KR_MKT);
    }

    /**
     * Sends a reset request for the ID currently in the field, with a body of the form {"userId":
     * id}. The ID is also stored in the profile, and onError clears it again.
     */
    private void requestResetpw() {

        String userId = txt_id.getText().toString().trim();
        UserProfile.getInstance().userId = userId;

        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgress();
        LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
        requester.RequestPostResetPw(new LGRequestResultListener() {
            public void onResult(Object result) {
                dismissProgress();
                JSONObject jObj = (JSONObject) result;
                if (jObj != null) {
                    if (jObj.has("RESULT")) {
                        try {
                            String jsonResult = jObj.getString("RESULT");
                            // On success, OLD_PW is stored when present, and the current reset
                            // time is saved under this user. The button handler in onCreate reads
                            // that time to enforce the waiting period.
                            if (jsonResult.contentEquals("SUCCESS")) {
                                // Save Reset Password Data

                                if (jObj.has("OLD_PW")) {
                                    String oldPW = jObj.getString("OLD_PW");
                                    AppSharedPreferences.setResetPasswordOld(getApplicationContext(), userId, oldPW);
                                }

                                String resetTime = DateUtil.getResetPasswordDate();
                                AppSharedPreferences.setResetPasswordDate(getApplicationContext(), resetTime, userId);

                                // Built directly rather than through showErrorAlert, so
                                // setAlertTypeface is applied after show() to give it the same
                                // font.
                                AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                                alert.setMessage(getString(R.string.str_reset_password_send_email));

                                alert.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog alertDialog = alert.show();
                                setAlertTypeface(alertDialog);

                            } else if (jsonResult.contentEquals("FAILED")) {
                                if (jObj.has("DESC")) {
                                    String jsonDesc = jObj.getString("DESC");

                                    if (jsonDesc.contentEquals("E009")) {
                                        showErrorAlert(getString(R.string.str_api_error_e_009), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(LoginActivity.this, ApkDownloadActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        showApiErrorAlert(jsonDesc);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Clears userId and userPw but leaves userInputPw as it was.
            public void onError(JSONObject jObjError) {
                dismissProgress();
                UserProfile.getInstance().userId = null;
                UserProfile.getInstance().userPw = null;
            }
        }, body);
    }

    /**
     * Fetches the contact list and passes GUIDE_USER_LIST to showContactInformationAlert. A
     * SUCCESS result without that list shows the generic API error with no code, and FAILED uses
     * the same E009 handling as login.
     */
    private void requestGuideUserList() {

        showProgress();
        LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
        requester.RequestGetGuideuserList(new LGRequestResultListener() {
            public void onResult(Object result) {
                dismissProgress();
                JSONObject jObj = (JSONObject) result;
                if (jObj != null) {
                    if (jObj.has("RESULT")) {
                        try {
                            String jsonResult = jObj.getString("RESULT");
                            if (jsonResult.contentEquals("SUCCESS")) {

                                if(jObj.has("GUIDE_USER_LIST")) {
                                    JSONArray guideUserList = jObj.getJSONArray("GUIDE_USER_LIST");
                                    showContactInformationAlert(guideUserList);
                                } else {
                                    showApiErrorAlert(null);
                                }

                            } else if (jsonResult.contentEquals("FAILED")) {
                                if (jObj.has("DESC")) {
                                    String jsonDesc = jObj.getString("DESC");
                                    if (jsonDesc.contentEquals("E009")) {
                                        showErrorAlert(getString(R.string.str_api_error_e_009), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(LoginActivity.this, ApkDownloadActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    } else {
                                        showApiErrorAlert(jsonDesc);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            public void onError(JSONObject jObjError) {
                dismissProgress();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both reset activities report back with this code. RESULT_OK clears the password field so
        // the user has to type the new password, while any other result leaves the field as it
        // was.
        if(requestCode == ACTIVITY_REQ_CODE_RESET_PASSWORD) {
            if(resultCode == RESULT_OK) {
                txt_password.setText(null);
            }
            return;
        }
    }

}
