/*
 * Exercises recognition and data capture through the rtr Engine, using a business-card image that
 * CardImages writes into the cache directory. begin destroys any ocr4 engine, recreates it with an
 * asset data source and the given licence, then loads the rtr Engine on top; tearDown destroys it
 * again. CALLBACK turns any reported error into a test failure. The tests cover line and character
 * boxes, a refused translation that leaves the area of interest in force, and a licence refusal
 * reported through onError.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lge.b2b.businesscard.CardImages;
import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.RecognitionContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/** Text on a still image, translation, and a licence refusal on the way. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionCoreAPITest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @After
    public void tearDown() {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
    }

    /**
     * Unlike TestLicense.begin, this takes any License, so a test can pass one that refuses
     * recognition contexts.
     */
    private Engine begin(License license) throws Exception {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
        com.mitavik.mobile.ocr4.Engine.createInstance(activity,
                Collections.<DataSource>singletonList(new AssetDataSource(activity.getAssets())), license);
        return Engine.load(activity, "any.LICENSE");
    }

    private static final IRecognitionCoreAPI.TextRecognitionCallback CALLBACK = new IRecognitionCoreAPI.TextRecognitionCallback() {
        @Override public boolean onProgress(int percent, IRecognitionCoreAPI.Warning warning) { return false; }
        @Override public void onTextOrientationDetected(int degrees) { }
        // Rethrown as AssertionError, so a recognition error fails the test instead of passing
        // silently.
        @Override public void onError(Exception e) { throw new AssertionError(e); }
    };

    @Test
    public void textComesInLinesWithTheirCharacters() throws Exception {
        IRecognitionCoreAPI api = begin(new TestLicense()).createRecognitionCoreAPI();
        File file = CardImages.card(new File(activity.getCacheDir(), "card.png"));
        Bitmap image = BitmapFactory.decodeFile(file.getPath());

        StringBuilder text = new StringBuilder();
        for (IRecognitionCoreAPI.TextBlock block : api.recognizeText(image, CALLBACK)) {
            for (IRecognitionCoreAPI.TextLine line : block.TextLines) {
                text.append(line.Text).append('\n');
                // There is one CharInfo per character of the line's text, and the first
                // character's box lies within the line's box from left to right.
                assertEquals(line.Text.length(), line.CharInfo.length);
                assertTrue(line.CharInfo[0].Rect.left >= line.Rect.left && line.CharInfo[0].Rect.right <= line.Rect.right);
            }
        }
        // Each line is followed by a newline, so these contains checks match whole lines.
        assertTrue(text.toString(), text.toString().contains("Acme Corporation\n"));
        assertTrue(text.toString(), text.toString().contains("john.smith@acme.com\n"));
        api.close();
    }

    @Test
    public void translationWithoutTheNamedDictionaryIsRefusedAndLeavesRecognitionAsSet() throws Exception {
        IRecognitionCoreAPI api = begin(new TestLicense()).createRecognitionCoreAPI();
        // Only the top 250 pixels, 1000 wide, are read; this area is set before the translation
        // that fails.
        api.getTextRecognitionSettings().setAreaOfInterest(new android.graphics.Rect(0, 0, 1000, 250));
        try {
            api.getTextRecognitionSettings().setTranslationDictionary("EnglishKorean");
            // Without the named dictionary file, translate throws IOException.
            api.translate("business card");
            fail("translated without the dictionary file");
        } catch (java.io.IOException expected) {
        }
        // recognition keeps its own settings: only the area of interest is read
        Bitmap image = BitmapFactory.decodeFile(CardImages.card(new File(activity.getCacheDir(), "card.png")).getPath());
        StringBuilder text = new StringBuilder();
        for (IRecognitionCoreAPI.TextBlock block : api.recognizeText(image, CALLBACK)) {
            for (IRecognitionCoreAPI.TextLine line : block.TextLines) text.append(line.Text).append('\n');
        }
        assertTrue(text.toString(), text.toString().contains("Acme Corporation\n"));
        // The company line lies inside the area and the e-mail line does not, so the area set
        // earlier still holds.
        assertFalse(text.toString(), text.toString().contains("acme.com"));
    }

    @Test
    public void aContextTheLicenceRefusesReportsTheLicenceError() throws Exception {
        // Engine loading keeps TestLicense's empty override; only each recognition context is
        // refused.
        License refusing = new TestLicense() {
            @Override
            public void loadLicense(RecognitionContext recognitionContext, android.content.Context context) throws Engine.LicenseException {
                throw new Engine.LicenseException("License error: expired");
            }
        };
        IDataCaptureCoreAPI api = begin(refusing).createDataCaptureCoreAPI();
        // A one-element array lets the anonymous callback store the error it is given.
        final Exception[] error = new Exception[1];
        IDataCaptureCoreAPI.DataField[] fields = api.extractDataFromImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                new IDataCaptureCoreAPI.Callback() {
                    @Override public boolean onProgress(int percent, IDataCaptureCoreAPI.Warning warning) { return false; }
                    @Override public void onTextOrientationDetected(int degrees) { }
                    @Override public void onError(Exception e) { error[0] = e; }
                });
        // The refusal comes back as a null result plus a LicenseException passed to onError, not
        // as a thrown exception.
        assertNull(fields);
        assertTrue(error[0] instanceof Engine.LicenseException);
    }
}
