/*
 * Covers the OCR language list screen, the main screen's switch for a second OCR language, and the
 * app language screen. Each test runs after TestUser.signIn against a reset server. selected()
 * reads the choices straight from the database, so each check sees what was stored, not only what
 * the views show.
 */
package com.lge.b2b.businesscard.language;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.launcher.LauncherActivity;
import com.lge.b2b.businesscard.main.MainActivity;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.mitavik.mobile.rtr.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The OCR languages (their screen and the main screen's switch) and the UI language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestUser.signIn(TestServer.fresh());
    }

    /**
     * Opens its own DBmanager for each read, fetches tester1's selected OCR languages and closes
     * it again.
     */
    private Language[] selected() {
        DBmanager db = new DBmanager(app);
        Language[] languages = db.getOcrSelectLanguageData(app, "tester1");
        db.close();
        return languages;
    }

    /**
     * getChildAt counts only the rows that are laid out, so the indexes used below assume the list
     * shows at least five rows.
     */
    private static CheckBox box(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.checkbox);
    }

    @Test
    public void ocrLanguagesKeepEnglishAndAllowTwoAtMost() {
        OCRLanguageActivity activity = Robolectric.setupActivity(OCRLanguageActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // English in row 0 cannot be unchecked: its box is disabled, and clicking the row leaves
        // English as the only selection.
        assertFalse(box(list, 0).isEnabled());
        list.getChildAt(0).performClick();
        Await.idle();
        assertArrayEquals(new Language[]{Language.English}, selected());

        // Adding one language gives two. A third click, on row 4, must show the limit error, keep
        // the count at two and leave row 3 checked.
        list.getChildAt(3).performClick();
        Await.idle();
        assertEquals(2, selected().length);
        list.getChildAt(4).performClick();
        Await.idle();
        assertEquals(activity.getString(R.string.str_config_lan_ocr_error_msg), Await.dialogMessage());
        assertEquals(2, selected().length);
        assertTrue(box(list, 3).isChecked());
    }

    @Test
    public void switchWithOneLanguageTurnsThePreviousOneOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With English alone selected, the switch starts off and shows the str_ocr_language_ko
        // label.
        Switch shortcut = activity.findViewById(R.id.ocr_prev_select_language);
        assertFalse(shortcut.isChecked());
        assertEquals(activity.getString(R.string.str_ocr_language_ko), shortcut.getText().toString());

        // Turning the switch on stores Korean as well, which gives two languages in the database.
        shortcut.setChecked(true);
        assertEquals(2, selected().length);
        assertTrue(java.util.Arrays.asList(selected()).contains(Language.Korean));
    }

    @Test
    public void switchWithTwoLanguagesTurnsTheOtherOneOff() {
        DBmanager db = new DBmanager(app);
        // French is stored as a second selection before the screen opens, so the switch must start
        // on and show the French label.
        db.updateOcr(app, "tester1", app.getString(R.string.str_ocr_language_code_fr), true);
        db.close();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Switch shortcut = activity.findViewById(R.id.ocr_prev_select_language);
        assertTrue(shortcut.isChecked());
        assertEquals(activity.getString(R.string.str_ocr_language_fr), shortcut.getText().toString());

        // Turning the switch off drops French and leaves English alone.
        shortcut.setChecked(false);
        assertArrayEquals(new Language[]{Language.English}, selected());
    }

    @Test
    public void choosingKoreanSavesItAndRestartsTheApp() {
        LanguageActivity activity = Robolectric.setupActivity(LanguageActivity.class);
        // The language is found by its visible text. The app must then store "ko", start
        // LauncherActivity with FLAG_ACTIVITY_CLEAR_TASK and finish this screen.
        Await.tapText(activity, "한국어");
        assertEquals("ko", AppSharedPreferences.getLanguage(app, null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
