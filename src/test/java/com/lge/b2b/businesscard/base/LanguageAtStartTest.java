/*
 * Tests that the permission screen uses English strings and stores "en" when no language was
 * saved. It also tests that the screen uses Korean strings when "ko" was saved before launch.
 */
package com.lge.b2b.businesscard.base;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.launcher.PermissionActivity;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageAtStartTest {
    @Test
    public void englishByDefaultAndSaved() {
        PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
        assertEquals("OK", ((Button) activity.findViewById(R.id.btn_ok)).getText().toString());
        // Null is the default here, so the test passes only if startup wrote a language value.
        assertEquals("en", AppSharedPreferences.getLanguage(RuntimeEnvironment.getApplication(), null));
    }

    @Test
    public void savedKoreanGivesKoreanStrings() {
        // The value is set before setupActivity, so it is already stored when the activity starts.
        AppSharedPreferences.setLanguage(RuntimeEnvironment.getApplication(), "ko");
        PermissionActivity activity = Robolectric.setupActivity(PermissionActivity.class);
        assertEquals("확인", ((Button) activity.findViewById(R.id.btn_ok)).getText().toString());
    }
}
