/*
 * Taps each settings row by its visible text and checks which activity that row starts.
 */
package com.lge.b2b.businesscard.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.language.LanguageActivity;
import com.lge.b2b.businesscard.language.OCRLanguageActivity;
import com.lge.b2b.businesscard.login.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    @Test
    public void rowsOpenTheirScreens() {
        ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
        // Lets work queued during setup finish and gives a frame, so the rows are laid out and
        // visible before findText looks for them.
        Await.idle();
        // Each row pairs a string resource id, read back through an Integer cast, with the
        // activity that row should start.
        Object[][] rows = {{R.string.str_config_lan, LanguageActivity.class},
                {R.string.str_config_lan_ocr, OCRLanguageActivity.class},
                {R.string.str_config_change_password, ChangePasswordActivity.class}};
        for (Object[] row : rows) {
            Await.tapText(activity, activity.getString((Integer) row[0]));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own tap.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            // Only the change-password row is expected to pass save_password as true.
            if (row[1] == ChangePasswordActivity.class) assertTrue(next.getBooleanExtra("save_password", false));
        }
    }
}
