/*
 * Base screen that the app's activities extend. It applies a stored language choice (English with
 * the US locale, anything else with the Korean locale) when the context is attached, on resume and
 * on configuration changes. setContentView(int) inflates the layout, applies a language-specific
 * font and installs a custom action bar whose title and buttons the other helpers later drive. The
 * rest is shared UI plumbing: non-cancelable alert dialogs that map server error codes to
 * messages, a runtime-permission check, a settings prompt, logout and a device-registration
 * request. The permission request and the settings launch share request code 22.
 */
package com.lge.b2b.businesscard.base;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.http.LGHttpRequester;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.language.LocaleHelper;
import com.lge.b2b.businesscard.login.LoginActivity;
import com.lge.b2b.businesscard.login.RegisterActivity;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.PermissionUtil;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every helper here builds dialogs or intents on this activity, so subclasses get them without
 * extra wiring.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * These three action-bar views are assigned only in setContentView(int), so they stay null
     * until then. Subclasses must call that overload before setTitle, setButtonLeft or
     * setButtonRight.
     */
    TextView txt_title;
    ImageButton btn_left;
    ImageButton btn_right;
    /**
     * Request code 22 is used both by checkAllPermission's permission request and by
     * showPermission's settings launch, so both results arrive tagged 22.
     */
    public final int nReqCodeState_permission = 22;

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application singleton as soon as it is created.
        BaseApplication.getInstance().setMainActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on resume so the application holds whichever activity came to the front
        // last. It then re-applies the stored language to this activity's resources.
        BaseApplication.getInstance().setMainActivity(this);
        languageInit(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change carries the system locale, so the stored language is applied
        // again on top of it.
        languageInit(this);
    }

    /**
     * Reads the stored language, sets the JVM default locale, updates the given context's
     * resources in place, and returns a new context built from the same configuration.
     */
    public Context languageInit(Context context) {
        // A null default means "never chosen". In that case English is stored, so later reads find
        // "en".
        String language = LocaleHelper.getPersistedData(context, null);
        if(language == null) {
            AppSharedPreferences.setLanguage(context, "en");
            language = "en";
        }

        Configuration configuration = new Configuration();
        // Only the exact string "en" selects Locale.US. Any other stored value, such as "ko" or
        // "fr", selects Locale.KOREA.
        if(language.contentEquals("en")) {
            Locale locale = Locale.US;
            Locale.setDefault(locale);
            configuration.locale = locale;
        }else {
            Locale locale = Locale.KOREA;
            Locale.setDefault(locale);
            configuration.locale = locale;
        }
        // The in-place update affects resources already held by this context. The returned context
        // is used by attachBaseContext.
        context.getResources().updateConfiguration(configuration,
                context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context before super.attachBaseContext means resources resolve in the
        // stored language from the start.
        Context context = languageInit(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routes the system configuration through onConfigurationChanged, whose override re-runs
        // languageInit before the layout is inflated, so the layout's strings resolve in the
        // stored language.
        Configuration configuration = Resources.getSystem().getConfiguration();
        onConfigurationChanged(configuration);

        super.setContentView(layoutResID);

        ViewGroup contentView = findViewById(android.R.id.content);
        // The typeface reaches only views present in the inflated layout at this moment. Views
        // added later keep their own font.
        setGlobalFont(contentView);

        // The theme must supply a support action bar: the result is used without a null check.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayHomeAsUpEnabled(false);
        //Disable a titles actionBar
        bar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so the MATCH_PARENT params passed to
        // setCustomView decide its size.
        View v = inflater.inflate(R.layout.layout_base_actionbar, null);
        bar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        txt_title = v.findViewById(R.id.txt_title);
        TypefaceUtil.setFont(getApplicationContext(), txt_title, false);
        btn_left = v.findViewById(R.id.btn_left);
        // INVISIBLE keeps the left button's space in the bar, while GONE on the right button
        // removes its space entirely.
        btn_left.setVisibility(View.INVISIBLE);
        btn_right = v.findViewById(R.id.btn_right);
        btn_right.setVisibility(View.GONE);
    }

    //  글로벌 폰트 설정
    private void setGlobalFont(ViewGroup root) {
        Typeface f_typeFace;
        // Falls back to the device language when nothing is stored. Only "ko" selects the Korean
        // face; every other value gets the English one.
        String language = LocaleHelper.getPersistedData(getApplicationContext(), Locale.getDefault().getLanguage());

        if (language.contentEquals("ko")) {
            f_typeFace = ((BaseApplication) getApplication()).mMedTypeFace_ko;
        } else {
            f_typeFace = ((BaseApplication) getApplication()).mMedTypeFace_en;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Button and EditText extend TextView, so they take the typeface here too. Only
            // non-TextView groups are recursed into.
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(f_typeFace);
            } else if (child instanceof ViewGroup) {
                setGlobalFont((ViewGroup) child);
            }
        }
    }

    /**
     * Hides the whole support action bar, including the custom title view.
     */
    protected void setActionBarHide() {
        ActionBar bar = getSupportActionBar();
        bar.hide();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Calls super so the activity's own title stays in sync, then mirrors the text into the
        // custom title view.
        super.setTitle(title);
        txt_title.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        txt_title.setText(titleId);
    }

    public void setButtonLeft() {
        // Makes the left button visible and binds it to finish(), so it behaves as a back button.
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows the right button with the caller's icon and click handler. A later call replaces both.
     */
    public void setButtonRight(Drawable drawable, View.OnClickListener onClickListener) {
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(onClickListener);
        btn_right.setImageDrawable(drawable);
    }

    /**
     * Progress display is delegated to the application object rather than held by this activity.
     */
    public void showProgress() {
        BaseApplication.getInstance().showProgress();
    }
    protected void showProgress(boolean isLogin) {
        BaseApplication.getInstance().showProgress(isLogin);
    }

    public void dismissProgress() {
        BaseApplication.getInstance().dismissProgress();
    }

    /**
     * Builds a dialog listing three contact emails taken from the server's array of {code, email}
     * entries.
     */
    public void showContactInformationAlert(JSONArray contactInfo) {
        // Each email starts empty, so a code absent from the array leaves its line blank.
        String SYS_ADMIN_email = "", IT_ADMIN_email = "", USER_email = "";
        try {
            // Entries with the same code overwrite earlier ones. Every code other than IT_ADMIN
            // and SYS_ADMIN fills the third slot, so the last such entry wins. A JSONException
            // stops the loop but keeps the values already read.
            for (int i = 0; i < contactInfo.length(); i++) {
                JSONObject object = contactInfo.getJSONObject(i);
                String code = object.getString("code");
                String email = object.getString("email");
                if (code.equals("IT_ADMIN")) {
                    IT_ADMIN_email = email;
                } else if (code.equals("SYS_ADMIN")) {
                    SYS_ADMIN_email = email;
                } else {
                    USER_email = email;
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        String str_contact_information_for_it,str_contact_information_for_user,str_contact_information_for_kr;
        str_contact_information_for_it = getString(R.string.str_contact_information_for_it);
        str_contact_information_for_user = getString(R.string.str_contact_information_for_user);
        str_contact_information_for_kr = getString(R.string.str_contact_information_for_kr);

        final LinearLayout rootLayout = new LinearLayout(BaseActivity.this);
        LinearLayout contentLayout = new LinearLayout(BaseActivity.this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Converts dp to pixels by density. At density 2.0, the 20 dp margin becomes 40 px and the
        // 15 dp indent becomes 30 px; the cast truncates fractions.
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (20 * scale);
        int dpAsPixels1 = (int) (15 * scale);
        params.bottomMargin = dpAsPixels;
        params.topMargin = dpAsPixels;
        params.leftMargin = dpAsPixels;
        params.rightMargin = dpAsPixels;
        contentLayout.setLayoutParams(params);
        rootLayout.addView(contentLayout);

        TextView itTv = new TextView(BaseActivity.this);
        itTv.setTextColor(getResources().getColor(R.color.cc_000000));
        TextView itLinkEmailTv = new TextView(BaseActivity.this);
        itLinkEmailTv.setTextColor(getResources().getColor(R.color.cc_lg_red));
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The email lines are indented 15 dp and followed by a 15 dp gap. The last email line has
        // no bottom gap, because the content layout's own 20 dp bottom margin closes the dialog.
        linearParam.setMargins(dpAsPixels1, 0, 0, dpAsPixels1);
        itLinkEmailTv.setLayoutParams(linearParam);

        TextView userTv = new TextView(BaseActivity.this);
        userTv.setTextColor(getResources().getColor(R.color.cc_000000));
        TextView userLinkEmailTv = new TextView(BaseActivity.this);
        userLinkEmailTv.setTextColor(getResources().getColor(R.color.cc_lg_red));
        LinearLayout.LayoutParams linearParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam1.setMargins(dpAsPixels1, 0, 0, dpAsPixels1);
        userLinkEmailTv.setLayoutParams(linearParam1);

        TextView koreaTv = new TextView(BaseActivity.this);
        koreaTv.setTextColor(getResources().getColor(R.color.cc_000000));
        TextView koreaLinkEmailTv = new TextView(BaseActivity.this);
        koreaLinkEmailTv.setTextColor(getResources().getColor(R.color.cc_lg_red));
        LinearLayout.LayoutParams linearParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParam2.setMargins(dpAsPixels1, 0, 0, 0);
        koreaLinkEmailTv.setLayoutParams(linearParam2);

        itTv.setText(str_contact_information_for_it);
        // The auto-link mask is set before setText because auto-linking is applied when text is
        // assigned. The text view under the first heading shows the SYS_ADMIN email.
        itLinkEmailTv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        itLinkEmailTv.setText(SYS_ADMIN_email);
        userTv.setText(str_contact_information_for_user);
        userLinkEmailTv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        // The second heading's line shows the IT_ADMIN email, and the third shows the email of any
        // other code.
        userLinkEmailTv.setText(IT_ADMIN_email);
        koreaTv.setText(str_contact_information_for_kr);
        koreaLinkEmailTv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        koreaLinkEmailTv.setText(USER_email);
        TypefaceUtil.setFont(getApplicationContext(), itTv, false);
        TypefaceUtil.setFont(getApplicationContext(), itLinkEmailTv, false);
        TypefaceUtil.setFont(getApplicationContext(), userTv, false);
        TypefaceUtil.setFont(getApplicationContext(), userLinkEmailTv, false);
        TypefaceUtil.setFont(getApplicationContext(), koreaTv, false);
        TypefaceUtil.setFont(getApplicationContext(), koreaLinkEmailTv, false);

        itTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        itLinkEmailTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        userTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        userLinkEmailTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        koreaTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        koreaLinkEmailTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        contentLayout.addView(itTv);
        contentLayout.addView(itLinkEmailTv);
        contentLayout.addView(userTv);
        contentLayout.addView(userLinkEmailTv);
        contentLayout.addView(koreaTv);
        contentLayout.addView(koreaLinkEmailTv);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this);
        alertDialog.setView(rootLayout);
        // The dialog cannot be cancelled by back or an outside tap. The empty Done listener still
        // closes it, because AlertDialog dismisses itself after a button click.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog v = alertDialog.show();
        // The typeface is applied after show(), since the dialog's window views exist only once it
        // is shown.
        setAlertTypeface(v);
    }

    /**
     * Shows the E002 message with its email addresses made tappable. Done opens the registration
     * screen.
     */
    public void showError02Alert(String invite_email) {
        final LinearLayout rootLayout = new LinearLayout(this);
        LinearLayout contentLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (20 * scale);
        // The top, left and right margins are 20 dp, but the bottom margin is 0, so the message
        // sits directly above the button bar.
        params.bottomMargin = 0;
        params.topMargin = dpAsPixels;
        params.leftMargin = dpAsPixels;
        params.rightMargin = dpAsPixels;
        contentLayout.setLayoutParams(params);
        rootLayout.addView(contentLayout);

        TextView messageTv = new TextView(this);
        messageTv.setGravity(Gravity.CENTER);
        String m = getString(R.string.str_api_error_e_002);
        // A null or empty invite email selects the generic message. Otherwise the email is
        // formatted into the alternative string.
        if(invite_email != null && !invite_email.isEmpty()) {
            m = getString(R.string.str_api_error_e_002_email, invite_email);
        }
        SpannableString styledText = new SpannableString(m);
        // Linkify marks email addresses as URL spans, and the LinkMovementMethod set below is what
        // makes those spans respond to taps.
        Linkify.addLinks(styledText, Linkify.EMAIL_ADDRESSES);
        messageTv.setText(styledText);
        messageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageTv.setTextColor(getResources().getColor(R.color.cc_000000));
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        TypefaceUtil.setFont(getApplicationContext(), messageTv, false);
        contentLayout.addView(messageTv);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showRegisterActivity();
            }
        });
        alertDialog.setView(rootLayout);
        AlertDialog v = alertDialog.show();
        setAlertTypeface(v);
    }

    /**
     * The showErrorAlert overloads share one pattern: a non-cancelable message dialog, shown first
     * and then given the app font. They differ only in title, button labels and listeners.
     */
    public void showErrorAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog v = builder.show();
        setAlertTypeface(v);

    }

    public void showErrorAlert(String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_done), onClickListener);

        AlertDialog v = builder.show();
        setAlertTypeface(v);
    }

    /**
     * Same as above, but the positive button label is supplied by the caller instead of the Done
     * string.
     */
    public void showErrorAlert(String message, DialogInterface.OnClickListener onClickListener, String p_bt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(p_bt, onClickListener);

        AlertDialog v = builder.show();
        setAlertTypeface(v);
    }

    /**
     * Adds a Cancel button. Either listener may be null, in which case the button simply closes
     * the dialog.
     */
    public void showErrorAlert(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_done), onClickListener);
        builder.setNegativeButton(getString(R.string.str_cancel), onClickListener2);

        AlertDialog v = builder.show();
        setAlertTypeface(v);
    }

    public void showErrorAlert(String message, String p_bt, String n_bt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(p_bt, onClickListener);
        builder.setNegativeButton(n_bt, onClickListener2);

        AlertDialog v = builder.show();
        setAlertTypeface(v);
    }
    public void showErrorAlert(String title, String message, String p_bt, String n_bt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(p_bt, onClickListener);
        builder.setNegativeButton(n_bt, onClickListener2);

        AlertDialog v = builder.show();
        setAlertTypeface(v);
    }

    /**
     * Looks up the message, title and both button views in a shown dialog and sets the app font on
     * each. button1 is the positive button and button2 the negative one.
     */
    public void setAlertTypeface(AlertDialog alertDialog) {
        TextView messageText = alertDialog.getWindow().findViewById(android.R.id.message);
        TextView messageTitle = alertDialog.getWindow().findViewById(R.id.alertTitle);
        Button messagep = alertDialog.getWindow().findViewById(android.R.id.button1);
        Button messagen = alertDialog.getWindow().findViewById(android.R.id.button2);
        TypefaceUtil.setFont(getApplicationContext(), messageText, false);
        TypefaceUtil.setFont(getApplicationContext(), messageTitle, false);
        TypefaceUtil.setFont(getApplicationContext(), messagep, false);
        TypefaceUtil.setFont(getApplicationContext(), messagen, false);
    }
    /**
     * E002 gets the variant that can include the invite email. Every other code goes through the
     * general mapping. errorCode must be non-null here, because it is dereferenced before any
     * check.
     */
    public void showLoginApiErrorAlert(String errorCode, String invite_email) {
        if(errorCode.contentEquals("E002")) {
            showError02Alert(invite_email);
        }else {
            showApiErrorAlert(errorCode);
        }
    }
    public void showApiErrorAlert(String errorCode) {

        // A null code is treated as a network failure and gets the network message.
        if (errorCode == null) {
            showErrorAlert(getString(R.string.str_api_error_e_network));
            return;
        }
        // Each known code maps to its own string resource. Codes not listed, such as E008 or any
        // unexpected string, reach the final else and also get the network message.
        if (errorCode.contentEquals("E001")) {
            showErrorAlert(getString(R.string.str_api_error_e_001));
        } else if (errorCode.contentEquals("E002")) {
            // Through this path E002 has no invite email, so the generic E002 text is shown.
            showError02Alert(null);
        } else if (errorCode.contentEquals("E003")) {
            showErrorAlert(getString(R.string.str_api_error_e_003));
        } else if (errorCode.contentEquals("E004")) {
            showErrorAlert(getString(R.string.str_api_error_e_004));
        } else if (errorCode.contentEquals("E005")) {
            showErrorAlert(getString(R.string.str_api_error_e_005));
        } else if (errorCode.contentEquals("E006")) {
            showErrorAlert(getString(R.string.str_api_error_e_006));
        } else if (errorCode.contentEquals("E007")) {
            showErrorAlert(getString(R.string.str_api_error_e_007));
        } else if (errorCode.contentEquals("E009")) {
            showErrorAlert(getString(R.string.str_api_error_e_009));
        } else if (errorCode.contentEquals("E010")) {
            showErrorAlert(getString(R.string.str_api_error_e_010));
        } else if (errorCode.contentEquals("E011")) {
            showErrorAlert(getString(R.string.str_api_error_e_011));
        } else if (errorCode.contentEquals("E012")) {
            showErrorAlert(getString(R.string.str_api_error_e_012));
        } else if (errorCode.contentEquals("E013")) {
            // Only E013 attaches an action: confirming the dialog logs the user out.
            showErrorAlert(getString(R.string.str_api_error_e_013), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });
        } else if (errorCode.contentEquals("E014")) {
            showErrorAlert(getString(R.string.str_api_error_e_014));
        } else if (errorCode.contentEquals("E015")) {
            showErrorAlert(getString(R.string.str_api_error_e_015));
        } else if (errorCode.contentEquals("E016")) {
            showErrorAlert(getString(R.string.str_api_error_e_016));
        } else {
            showErrorAlert(getString(R.string.str_api_error_e_network));
        }

    }

    /**
     * Same shape as the Done/Cancel error alert but with a title. Callers decide what each button
     * does.
     */
    public void showPermissionAlert(String title, String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.str_done), onClickListener);
        builder.setNegativeButton(getString(R.string.str_cancel), onClickListener2);

        AlertDialog v = builder.show();
        setAlertTypeface(v);
    }

    /**
     * Returns true when there is nothing to ask for, including on releases before Marshmallow.
     * Returns false after issuing a request for the missing permissions, whose outcome arrives
     * later in onRequestPermissionsResult with code 22.
     */
    public boolean checkAllPermission() {
        // Marshmallow+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 최초 권한 체크
            ArrayList<String> check_permission = new ArrayList<String>();

            // A permission is added when it is not granted, or when the system says a rationale
            // should be shown for it. Each of the six permissions below uses the same test.
            if (!PermissionUtil.isPermission(getApplicationContext(), "android.permission.CAMERA") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                check_permission.add("android.permission.CAMERA");
            }

            if (!PermissionUtil.isPermission(getApplicationContext(), "android.permission.WRITE_CONTACTS") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_CONTACTS")) {
                check_permission.add("android.permission.WRITE_CONTACTS");
            }

            if (!PermissionUtil.isPermission(getApplicationContext(), "android.permission.READ_PHONE_STATE") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                check_permission.add("android.permission.READ_PHONE_STATE");
            }
            if (!PermissionUtil.isPermission(getApplicationContext(), "android.permission.READ_CONTACTS") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_CONTACTS")) {
                check_permission.add("android.permission.READ_CONTACTS");
            }

            if (!PermissionUtil.isPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                check_permission.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if (!PermissionUtil.isPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                check_permission.add("android.permission.READ_EXTERNAL_STORAGE");
            }

            if (check_permission.size() > 0) {
                // Copies the list into an array in check order. For example, if only CAMERA and
                // READ_CONTACTS are missing, the array is [CAMERA, READ_CONTACTS].
                String[] arrayString = new String[check_permission.size()];
                for (int i = 0; i < check_permission.size(); i++) {
                    arrayString[i] = check_permission.get(i);
                }

                ActivityCompat.requestPermissions(this, arrayString, nReqCodeState_permission);
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Asks the user to open the app's settings page to grant permissions. Cancel does nothing.
     */
    public void showPermission() {
        showPermissionSet(new OnDialogEvent() {
            @Override
            public void OnClick(boolean bOK) {
                if (!bOK) {
                    return;
                }
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName()));
                    // Opens this package's details page, reporting back with request code 22.
                    startActivityForResult(intent, nReqCodeState_permission);
                } catch (ActivityNotFoundException noSuchActivity) {
                    // If no activity handles the details page, falls back to the general
                    // application-management screen.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivityForResult(intent, nReqCodeState_permission);
                }
            }
        }, getString(R.string.permission_all_message));
    }

    /**
     * Builds a Done/Cancel dialog with no title and reports the choice as true for Done and false
     * for Cancel.
     */
    public void showPermissionSet(final OnDialogEvent onDialogEvent, String strMsg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
        dlg.setCancelable(false);
        dlg.setTitle(null);
        dlg.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        onDialogEvent.OnClick(true);
                    }
                })
                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        onDialogEvent.OnClick(false);
                    }
                });
        // The dialog is created and shown before the font is applied, because setAlertTypeface
        // needs the dialog's views to exist.
        AlertDialog alert = dlg.create();
        alert.show();
        setAlertTypeface(alert);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only delegates to super. Subclasses that need to react to code 22 must override this.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only delegates to super, so the settings launch from showPermission has no handling
        // here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void logout() {
        // Clears the stored auto-login credentials first, so the login screen has nothing to sign
        // in with automatically.
        AppSharedPreferences.setAutoLoginUserId(getApplicationContext(), null);
        AppSharedPreferences.setAutoLoginUserPassword(getApplicationContext(), null);

        Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // CLEAR_TASK removes every activity in the current task and needs NEW_TASK to take effect,
        // so the login screen starts as the only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // 현재 디바이스가 등록된 디바이스인지 아닌지 체크한다.
    protected void requestDevice(DeviceCheckCallBack callBack) {
        // Progress is shown before the request, and both callbacks dismiss it.
        showProgress();
        LGHttpRequester api = new LGHttpRequester(getApplicationContext());
        api.RequestGetDevice(new LGRequestResultListener() {
            @Override
            public void onResult(Object resultData) {
                dismissProgress();
                JSONObject result = (JSONObject) resultData;
                // A null result or one without RESULT dismisses the progress and shows nothing
                // further.
                if(result != null && result.has("RESULT")) {
                    try {
                        String error = result.getString("RESULT");
                        // Only the exact string SUCCESS triggers the callback. Any other RESULT
                        // shows the DESC code through the error-code mapping, and shows nothing if
                        // DESC is absent.
                        if(error.contentEquals("SUCCESS")) {
                            callBack.OnSuccess();
                        } else if(result.has("DESC")) {
                            String errorCode = result.getString("DESC");
                            showApiErrorAlert(errorCode);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject result) {
                // The error path only hides the progress. No alert is shown and the callback is
                // not invoked.
                dismissProgress();

            }
        });
    }

    /**
     * Called only when the device check reports SUCCESS.
     */
    public interface DeviceCheckCallBack {
        void OnSuccess();
    }

    /**
     * Starts the registration screen on top of the current one. This activity is not finished.
     */
    protected void showRegisterActivity() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Receives the result of showPermissionSet's dialog: true for Done, false for Cancel.
     */
    interface OnDialogEvent {
        void OnClick(boolean bOK);
    }
}
