package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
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
import com.mitavik.mobile.ocr4.RecognitionLanguage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

/** Text on a still image, translation, and the checks the engine's results go through. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionCoreAPITest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @After
    public void tearDown() {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
    }

    private Engine begin(License license) throws Exception {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
        com.mitavik.mobile.ocr4.Engine.createInstance(activity,
                Collections.<DataSource>singletonList(new AssetDataSource(activity.getAssets())), license);
        return Engine.load(activity, "any.LICENSE");
    }

    private static final IRecognitionCoreAPI.TextRecognitionCallback CALLBACK = new IRecognitionCoreAPI.TextRecognitionCallback() {
        @Override public boolean onProgress(int percent, IRecognitionCoreAPI.Warning warning) { return false; }
        @Override public void onTextOrientationDetected(int degrees) { }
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
                assertEquals(line.Text.length(), line.CharInfo.length);
                assertTrue(line.CharInfo[0].Rect.left >= line.Rect.left && line.CharInfo[0].Rect.right <= line.Rect.right);
            }
        }
        assertTrue(text.toString(), text.toString().contains("Acme Corporation\n"));
        assertTrue(text.toString(), text.toString().contains("john.smith@acme.com\n"));
        api.close();
    }

    @Test
    public void translationUsesTheNamedDictionaryAndGivesTheTextAsItIs() throws Exception {
        Engine engine = begin(new TestLicense());
        IRecognitionCoreAPI api = engine.createRecognitionCoreAPI();
        try {
            api.getTextRecognitionSettings().setTranslationDictionary("EnglishKorean");
            api.translate("business card");
            fail("translated without the dictionary file");
        } catch (java.io.IOException expected) {
        }
        File dir = Files.createTempDirectory("data").toFile();
        new File(dir, "translation").mkdirs();
        Files.write(new File(dir, "translation/EnglishKorean.trdic").toPath(), new byte[]{1, 2, 3});
        engine.getExtendedSettings().setExternalAssetsPath(dir.getPath());
        api.getTextRecognitionSettings().setTranslationDictionary("EnglishKorean");
        IRecognitionCoreAPI.TranslationResult result = api.translate("business card");
        assertEquals("business card", result.Translation);
        assertEquals(13, result.Mapping.length);
    }

    @Test
    public void aContextTheLicenceRefusesReportsTheLicenceError() throws Exception {
        License refusing = new TestLicense() {
            @Override
            public void loadLicense(RecognitionContext recognitionContext, android.content.Context context) throws Engine.LicenseException {
                throw new Engine.LicenseException("License error: expired");
            }
        };
        IDataCaptureCoreAPI api = begin(refusing).createDataCaptureCoreAPI();
        final Exception[] error = new Exception[1];
        IDataCaptureCoreAPI.DataField[] fields = api.extractDataFromImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
                new IDataCaptureCoreAPI.Callback() {
                    @Override public boolean onProgress(int percent, IDataCaptureCoreAPI.Warning warning) { return false; }
                    @Override public void onTextOrientationDetected(int degrees) { }
                    @Override public void onError(Exception e) { error[0] = e; }
                });
        assertNull(fields);
        assertTrue(error[0] instanceof Engine.LicenseException);
    }

    @Test
    public void anErrorFromTheEngineIsALicenceErrorOnlyWhenItSaysSo() throws Exception {
        begin(new TestLicense());
        RecognitionContext context = RecognitionContext.createInstance();
        java.lang.reflect.Method check = RecognitionContext.class.getDeclaredMethod("checkRecognitionResult", Object.class);
        check.setAccessible(true);
        Object[][] cases = {{"License error: feature not licensed", Engine.LicenseException.class},
                {"Out of memory", RuntimeException.class}};
        for (Object[] c : cases) {
            try {
                check.invoke(context, c[0]);
                fail("passed " + c[0]);
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertEquals(c[1], e.getCause().getClass());
            }
        }
        check.invoke(context, new Object());
    }

    @Test
    public void publicLanguagesMapToTheEnginesOwn() {
        assertEquals(EnumSet.of(RecognitionLanguage.Byelorussian, RecognitionLanguage.Korean, RecognitionLanguage.PortugueseBrazilian),
                RecognitionCoreAPI.createSetOfRecognitionLanguages(Language.Belarusian, Language.Korean, Language.PortugueseBrazilian));
        for (Language language : Language.values()) {
            assertEquals(1, RecognitionCoreAPI.createSetOfRecognitionLanguages(language).size());
        }
        assertEquals(Arrays.asList(), Arrays.asList(RecognitionCoreAPI.createSetOfRecognitionLanguages().toArray()));
    }
}
