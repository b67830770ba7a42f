/*
 * Lets the signed-in user set a new password: two length-limited fields are checked in order, the
 * new value is compared against a stored hash of the previous one, and a change request is posted
 * with the user id. Each failed check shows an alert and stops before any request is sent; a
 * SUCCESS reply shows a confirmation whose button returns RESULT_OK to the caller and closes the
 * screen.
 */
package com.lge.b2b.businesscard.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.http.LGHttpRequester;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.SHA256Util;
import com.lge.b2b.businesscard.utils.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {
    Button btn_ok;
    TextInputEditText txt_password;
    TextInputEditText txt_password_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        setButtonLeft();
        setTitle(getString(R.string.str_title_reset_password));

        txt_password = findViewById(R.id.txt_password);
        txt_password_confirm = findViewById(R.id.txt_password_confirm);

        // Both fields are capped at 30 characters as the user types, before ValidateUtil ever sees
        // them.
        setMaxLength(txt_password, 30);
        setMaxLength(txt_password_confirm, 30);

        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request();
            }
        });
    }


    /** 입력된 텍스트의 길이를 제한한다
     * @param editText the edit text
     * @param maxLength the max length
     */
    public void setMaxLength(EditText editText, int maxLength) {
        // Replaces any filters already on the field with this single length filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty password, password rule, empty
     * confirmation, rule on confirmation, mismatch, then reuse of the old password. Both fields
     * are trimmed first, so a password of only spaces counts as empty.
     */
    private void request() {
        String id = UserProfile.getInstance().userId;

        String pass = txt_password.getText().toString().trim();
        if (pass == null || pass.length() == 0) {
            showErrorAlert(getString(R.string.str_input_password));
            return;
        }

        // The rule check receives the user id along with the password; whatever it rejects is
        // reported with the max-length message.
        if (!ValidateUtil.validatePassword(id, pass)) {
            showErrorAlert(getString(R.string.str_input_password_max_length));
            return;
        }

        String passconfirm = txt_password_confirm.getText().toString().trim();
        if (passconfirm == null || passconfirm.length() == 0) {
            showErrorAlert(getString(R.string.str_input_password_comfirm));
            return;
        }

        if (!ValidateUtil.validatePassword(id, passconfirm)) {
            showErrorAlert(getString(R.string.str_input_password_max_length));
            return;
        }

        if (!pass.contentEquals(passconfirm)) {
            showErrorAlert(getString(R.string.str_input_password_comfirm_2));
            return;
        }

        //이전 비밀번호와 같은 비밀번호는 쓸 수 없게 한다
        String oldpassword = AppSharedPreferences.getResetPasswordOld(getApplicationContext(), id);

        // A null stored value skips the reuse check, so a user with nothing saved can pick any
        // password that passes the earlier checks.
        if (oldpassword != null) {
            // The new password is hashed with SHA-256 and compared as a string to the value stored
            // for this id; equality means the same password as before, and the request is not
            // sent.
            String old_sha256 = SHA256Util.sha256(pass);

            if (old_sha256.equals(oldpassword)) {
                showErrorAlert(getString(R.string.str_input_old_pw_different_password));
                return;
            }
        }

        JSONObject body = new JSONObject();
        try {
            body.put("userId", id);
            // passconfirm is sent, which at this point equals pass.
            body.put("userPw", passconfirm);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgress();
        LGHttpRequester mLgHttpRequester = new LGHttpRequester(getApplicationContext());
        mLgHttpRequester.RequestPostChangePw(new LGRequestResultListener() {
            @Override
            public void onResult(Object resultObj) {
                dismissProgress();

                JSONObject result = (JSONObject) resultObj;
                if (result != null && result.has("RESULT")) {
                    try {
                        String resultStr = result.getString("RESULT");
                        // On SUCCESS the activity stays open until the done button is pressed,
                        // which sets RESULT_OK and then finishes.
                        if (resultStr.contentEquals("SUCCESS")) {

                            String message = getString(R.string.str_password_change_completed);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                            builder.setMessage(message);
                            builder.setPositiveButton(getString(R.string.str_done),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });

                            AlertDialog alert = builder.show();
                            setAlertTypeface(alert);

                        } else if (resultStr.contentEquals("FAILED") && result.has("DESC")) {
                            String desc = result.getString("DESC");
                            showApiErrorAlert(desc);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject error) {
                // Transport errors only clear the progress indicator, leaving the entered
                // passwords in place for another try.
                dismissProgress();
            }
        }, body);
    }
}
