/*
 * Tests the screen that runs OCR on a card photo and hands the recognised fields to the result
 * screen. Each test signs in against a fresh server and draws a card image into the cache. When
 * the test licence has been begun with the app's assets as data, the screen is expected to start
 * CardResultActivity with the photo path and a field map. Without the licence it should show a
 * licence error and close instead.
 */
package com.lge.b2b.businesscard.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.CardImages;
import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.http.TestServer;
import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.rtr.TestLicense;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

/** The app's OCR screen, begun behind the licence, reads the card's fields from its image. */
@RunWith(RobolectricTestRunner.class)
public class ImageOCRExtractionActivityTest {
    /**
     * Cache files and asset data both come from this Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The engine is a single shared instance; destroying it keeps one test's licence from
        // carrying into the next, which the no-licence test relies on.
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCardPhotoBecomesTheResultFields() throws Exception {
        TestUser.signIn(TestServer.fresh());
        // Begins the licence with the app's assets as the only data source for recognition files.
        TestLicense.begin(app, Collections.<DataSource>singletonList(new AssetDataSource(app.getAssets())));
        // Draws the standard card with its default lines into the given file and returns it.
        File photo = CardImages.card(new File(app.getCacheDir(), "card.png"));

        Intent intent = new Intent(app, ImageOCRExtractionActivity.class).putExtra("image_path", photo.getPath());
        ImageOCRExtractionActivity activity = Robolectric.buildActivity(ImageOCRExtractionActivity.class, intent).setup().get();
        // Recognition may finish on other threads; idling waits for the result activity to be
        // started.
        Await.idle();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(photo.getPath(), result.getStringExtra("image_path"));
        HashMap<String, String> fields = (HashMap<String, String>) result.getSerializableExtra("result");
        assertEquals("John Smith", fields.get("Full Name"));
        // Here the name is also expected split into "First Name" and "Last Name", and job with
        // department in one "Job" field.
        assertEquals("John", fields.get("First Name"));
        assertEquals("Smith", fields.get("Last Name"));
        assertEquals("Acme Corporation", fields.get("Company"));
        assertEquals("Sales Manager", fields.get("Job"));
        assertEquals("+1 555 123 4567", fields.get("Mobile"));
        assertEquals("+1 555 765 4321", fields.get("Phone"));
        assertEquals("john.smith@acme.com", fields.get("Email"));
        assertEquals("www.acme.com", fields.get("Web"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSecondFieldOfTheSameNameIsKeptBesideTheFirst() throws Exception {
        TestUser.signIn(TestServer.fresh());
        TestLicense.begin(app, Collections.<DataSource>singletonList(new AssetDataSource(app.getAssets())));
        // Two lines with the same label give two phone numbers on one card.
        File photo = CardImages.card(new File(app.getCacheDir(), "card.png"), "Acme Corporation", "Tel: +1 555 765 4321", "Tel: +1 555 765 4300");

        Intent intent = new Intent(app, ImageOCRExtractionActivity.class).putExtra("image_path", photo.getPath());
        ImageOCRExtractionActivity activity = Robolectric.buildActivity(ImageOCRExtractionActivity.class, intent).setup().get();
        Await.idle();

        HashMap<String, String> fields = (HashMap<String, String>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("result");
        assertEquals("+1 555 765 4321", fields.get("Phone"));
        // The second value of a field name is expected under that name with a 1 appended, not to
        // replace the first.
        assertEquals("+1 555 765 4300", fields.get("Phone1"));
    }

    @Test
    public void withoutTheLicenceTheScreenShowsTheErrorAndCloses() throws Exception {
        TestUser.signIn(TestServer.fresh());
        File photo = CardImages.card(new File(app.getCacheDir(), "card.png"));
        Intent intent = new Intent(app, ImageOCRExtractionActivity.class).putExtra("image_path", photo.getPath());
        ImageOCRExtractionActivity activity = Robolectric.buildActivity(ImageOCRExtractionActivity.class, intent).setup().get();
        Await.idle();

        // No licence was begun, so no result screen may be started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Await.dialogMessage(), Await.dialogMessage().contains("License error"));
        Await.clickDialog(android.R.id.button1);
        assertTrue(activity.isFinishing());
    }
}
