/*
 * Tests how the OCR engine looks up its data files across an ordered list of sources and which
 * languages those files enable. Each test begins the licence with two empty temporary directories
 * as sources, writes files into them, and asks the engine again. Lookups go through openDataFile,
 * and language checks through the OCR and BCR availability methods. tearDown destroys the engine
 * so each test begins a new one.
 */
package com.mitavik.mobile.ocr4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitavik.mobile.rtr.TestLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Where the engine finds its data files, and which languages they make available. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
    private File first;
    private File second;
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        first = Files.createTempDirectory("first").toFile();
        second = Files.createTempDirectory("second").toFile();
        // Both directories start empty, so every language starts unavailable until files are
        // written.
        engine = TestLicense.begin(RuntimeEnvironment.getApplication(),
                Arrays.<DataSource>asList(new DirectoryDataSource(first.getPath()), new DirectoryDataSource(second.getPath())));
    }

    @After
    public void tearDown() {
        Engine.destroyInstance();
    }

    private static void put(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        // Names carry a subdirectory such as patterns/, which must exist before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        // The stream is closed after the read so no file stays open between steps.
        try (SizedInputStream in = engine.openDataFile(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theFirstSourceThatHasTheFileWins() throws Exception {
        // The assets come last, so they answer only when neither directory has the file.
        engine.setDataSources(Arrays.<DataSource>asList(new DirectoryDataSource(first.getPath()), new DirectoryDataSource(second.getPath()),
                new AssetDataSource(RuntimeEnvironment.getApplication().getAssets())));
        // At first only the assets have the file, and its text starts with "placeholder".
        assertTrue(read("patterns/European.rom").startsWith("placeholder"));
        put(second, "patterns/European.rom", "second");
        // Once the second directory has the file it wins over the assets, and once the first has
        // it, the first wins over both.
        assertEquals("second", read("patterns/European.rom"));
        put(first, "patterns/European.rom", "first");
        assertEquals("first", read("patterns/European.rom"));
        try {
            // A name no source has must throw IOException rather than return an empty stream.
            engine.openDataFile("patterns/Missing.rom");
            fail("opened a file that no source has");
        } catch (IOException expected) {
        }
    }

    @Test
    public void languagesNeedTheirPatternsDictionaryAndKeywords() throws Exception {
        // English OCR is expected to need both the European patterns and the English dictionary,
        // in either source.
        assertFalse(engine.isLanguageAvailableForOcr(RecognitionLanguage.English));
        put(first, "patterns/European.rom", "p");
        assertFalse(engine.isLanguageAvailableForOcr(RecognitionLanguage.English));
        put(second, "dictionaries/English.edc", "d");
        assertTrue(engine.isLanguageAvailableForOcr(RecognitionLanguage.English));
        // BCR also needs the English keywords file on top of the OCR files.
        assertFalse(engine.isLanguageAvailableForBcr(RecognitionLanguage.English));
        put(first, "bcr/English.akw", "k");
        assertTrue(engine.isLanguageAvailableForBcr(RecognitionLanguage.English));

        // Korean needs its own patterns and keywords but no dictionary
        put(first, "patterns/KoreanSpecific.rom", "p");
        // Korean needs two pattern files for OCR, then its keywords for BCR.
        put(first, "patterns/KoreanHanja.rom", "p");
        assertTrue(engine.isLanguageAvailableForOcr(RecognitionLanguage.Korean));
        assertFalse(engine.isLanguageAvailableForBcr(RecognitionLanguage.Korean));
        put(first, "bcr/Korean.akw", "k");
        assertTrue(engine.isLanguageAvailableForBcr(RecognitionLanguage.Korean));
        // Undefined is never offered as an OCR language, whatever files exist.
        assertFalse(engine.getLanguagesAvailableForOcr().contains(RecognitionLanguage.Undefined));
    }
}
