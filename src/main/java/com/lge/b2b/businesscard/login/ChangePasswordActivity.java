/*
 * Changes the signed-in user's password. request checks the three fields in a fixed order against
 * the in-memory UserProfile and ValidateUtil, then builds a JSON body with userId and the new
 * password for LGHttpRequester. When the launching intent sets save_password, requestDevice from
 * the base class must call OnSuccess before anything is sent. In that case the new password also
 * replaces the copy in UserProfile and AppSharedPreferences. The activity finishes with RESULT_OK
 * only after the user confirms the success dialog.
 */
package com.lge.b2b.businesscard.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lge.b2b.businesscard.utils.ValidateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
    TextInputEditText txt_current_password;
    TextInputEditText txt_password;
    TextInputEditText txt_password_confirm;
    Button btn_ok;
    /**
     * Read from the intent extra "save_password". True adds the device check before sending and
     * updates the saved password after success.
     */
    boolean save_password = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Intent intent = getIntent();
        save_password = intent.getBooleanExtra("save_password", false);
        setButtonLeft();
        setTitle(getString(R.string.str_config_change_password));
        txt_current_password = findViewById(R.id.txt_current_password);
        txt_password = findViewById(R.id.txt_password);
        txt_password_confirm = findViewById(R.id.txt_password_confirm);
        // Each of the three fields is capped at 30 typed characters.
        setMaxLength(txt_current_password, 30);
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

    /**
     * setFilters replaces whatever filters the field already had with this single LengthFilter.
     */
    public void setMaxLength(EditText editText, int maxLength){
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);
    }

    private void request(){
        String userId = UserProfile.getInstance().userId;
        // The current password is checked only against this in-memory UserProfile value, not with
        // the server.
        String curPw = UserProfile.getInstance().userInputPw;
        // Input is trimmed, so spaces at either end of any field are never part of the compared or
        // sent password.
        String txtCurPw = txt_current_password.getText().toString().trim();
        if(txtCurPw == null || txtCurPw.length() == 0){
            String desc = getString(R.string.str_input_current_password);
            showErrorAlert(desc);
            return;
        }
        // A wrong current password gets the same message as an empty one.
        if(txtCurPw.contentEquals(curPw) == false){
            String desc = getString(R.string.str_input_current_password);
            showErrorAlert(desc);
            return;
        }
        String txtPw = txt_password.getText().toString().trim();
        if(txtPw == null || txtPw.length() == 0){
            String desc = getString(R.string.str_input_password);
            showErrorAlert(desc);
            return;
        }
        // The new password is checked by ValidateUtil together with userId. A failure shows the
        // max-length message.
        if(ValidateUtil.validatePassword(userId, txtPw) == false){
            String desc = getString(R.string.str_input_password_max_length);
            showErrorAlert(desc);
            return;
        }
        String txtPwConfirm = txt_password_confirm.getText().toString().trim();
        if(txtPwConfirm == null || txtPwConfirm.length() == 0){
            String desc = getString(R.string.str_input_password_comfirm);
            showErrorAlert(desc);
            return;
        }
        // The confirmation goes through the same validation as the new password before the two are
        // compared.
        if(ValidateUtil.validatePassword(userId, txtPwConfirm) == false){
            String desc = getString(R.string.str_input_password_max_length);
            showErrorAlert(desc);
            return;
        }
        // The order of checks decides the message. With current "abc1", new "abc1" and confirm
        // "xyz9", the different-password message appears, not the mismatch message.
        if(txtPw.contentEquals(curPw) == true){
            String desc = getString(R.string.str_input_different_password);
            showErrorAlert(desc);
            return;
        }
        if(txtPw.contentEquals(txtPwConfirm) == false){
            String desc = getString(R.string.str_input_password_comfirm_2);
            showErrorAlert(desc);
            return;
        }

        // The body carries txtPwConfirm, which equals txtPw at this point because of the check
        // above.
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("userPw", txtPwConfirm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With save_password set, the change is sent only from requestDevice's OnSuccess callback.
        // If that callback is not called, no request is made.
        if(save_password == true) {
            requestDevice(new DeviceCheckCallBack() {
                @Override
                public void OnSuccess() {
                    requestChangePassword(body, txtPw);
                }
            });
        }else{
            requestChangePassword(body, txtPw);
        }
    }

    private void requestChangePassword(JSONObject body, String newPassword){
        // The progress indicator is dismissed in both onResult and onError.
        showProgress();
        LGHttpRequester httpRequester = new LGHttpRequester(getApplicationContext());
        httpRequester.RequestPostChangePw(new LGRequestResultListener() {
            @Override
            public void onResult(Object object) {
                dismissProgress();
                JSONObject resultJsonObject = (JSONObject) object;
                // A null result or one without RESULT only dismisses the progress, and no message
                // is shown.
                if (resultJsonObject != null) {
                    if (resultJsonObject.has("RESULT")) {
                        try {
                            String result = resultJsonObject.getString("RESULT");
                            // Only SUCCESS and FAILED are acted on. Any other RESULT, or FAILED
                            // without DESC, leaves the screen with no message.
                            if (result.contentEquals("SUCCESS")){
                                String desc = getString(R.string.str_password_change_completed);
                                AlertDialog.Builder alert = new AlertDialog.Builder(ChangePasswordActivity.this);
                                alert.setMessage(desc);
                                alert.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Updating the in-memory and stored password, setting
                                        // RESULT_OK and finishing all happen only in this Done
                                        // button handler.
                                        if(save_password == true) {
                                            UserProfile.getInstance().userInputPw = newPassword;
                                            AppSharedPreferences.setAutoLoginUserPassword(getApplicationContext(), newPassword);
                                        }
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                                AlertDialog alertDialog = alert.show();
                                setAlertTypeface(alertDialog);
                            }else if (result.contentEquals("FAILED")){
                                if (resultJsonObject.has("DESC")) {
                                    String desc = resultJsonObject.getString("DESC");
                                    showApiErrorAlert(desc);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(JSONObject object) {
                // No message is shown on error. The screen stays open and the user can tap OK to
                // try again.
                dismissProgress();
            }
        }, body);
    }


}
