/*
 * Checks how data-capture profiles are validated when checkAndApply is called on a builder taken
 * from a service the engine makes. Each test gets a fresh engine: setUp starts the test licence
 * with no data sources before Engine.load, and tearDown unloads it. The refused helper turns an
 * expected rejection into an exact message check, so each rule below is pinned to its wording. The
 * tests cover an unknown profile name, a predefined profile that takes languages but no scheme,
 * and the rules for a custom profile.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.mitavik.mobile.ocr4.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The checks of the data-capture profiles and of a custom scheme. */
@RunWith(RobolectricTestRunner.class)
public class DataCaptureProfileTest {
    private Engine engine;
    /**
     * The callbacks do nothing because these tests only configure profiles and never look at
     * frames or results.
     */
    private final IDataCaptureService.Callback callback = new IDataCaptureService.Callback() {
        @Override public void onFrameProcessed(DataCapture.DataScheme scheme, IDataCaptureService.DataField[] fields,
                                               IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) { }
        @Override public void onRequestLatestFrame(byte[] buffer) { }
        @Override public void onError(Exception e) { }
    };

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TestLicense.begin(activity, Collections.<DataSource>emptyList());
        engine = Engine.load(activity, "any.LICENSE");
    }

    @After
    public void tearDown() {
        engine.unload();
    }

    /**
     * Passes only when checkAndApply throws ProfileCheckException with exactly this message; an
     * accepted profile fails the test, and any other exception escapes and errors it.
     */
    private static void refused(IDataCaptureProfileBuilder builder, String message) {
        try {
            builder.checkAndApply();
            fail("accepted: " + message);
        } catch (IDataCaptureProfileBuilder.ProfileCheckException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void unknownProfilesAreRefused() {
        try {
            engine.createDataCaptureService("Passport_XX", callback);
            fail("made a service for an unknown profile");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void businessCardsTakeNoScheme() {
        IDataCaptureProfileBuilder builder = engine.createDataCaptureService("BusinessCards", callback).configureDataCaptureProfile()
                .setRecognitionLanguage(Language.English, Language.Korean);
        // The predefined profile with only languages set is accepted; once the same builder is
        // given a scheme it is refused, so BusinessCards rejects schemes.
        builder.checkAndApply();
        builder.addScheme("Card").addField("Name").setRegEx("[A-Z]+");
        refused(builder, "Not supported.");
    }

    @Test
    public void aCustomSchemeHasOneValidFieldWithARegex() {
        // A null name asks for a custom profile, whereas the name Passport_XX above throws
        // IllegalArgumentException.
        IDataCaptureService service = engine.createDataCaptureService(null, callback);
        refused(service.configureDataCaptureProfile(), "Profile is empty.");

        // Each case takes a new builder so that schemes added in an earlier case do not reach its
        // check.
        IDataCaptureProfileBuilder twoSchemes = service.configureDataCaptureProfile();
        twoSchemes.addScheme("A").addField("a").setRegEx("[0-9]+");
        twoSchemes.addScheme("B").addField("b").setRegEx("[0-9]+");
        refused(twoSchemes, "Only one scheme per profile is currently supported.");

        IDataCaptureProfileBuilder noRegex = service.configureDataCaptureProfile();
        noRegex.addScheme("Code").addField("digits");
        refused(noRegex, "Only fields matched by regular expressions are currently supported.");

        IDataCaptureProfileBuilder badId = service.configureDataCaptureProfile();
        badId.addScheme("Code").addField("1digits").setRegEx("[0-9]+");
        // Only the leading digit separates 1digits from the id digits, which is accepted below.
        refused(badId, "Not a valid id: 1digits.");

        IDataCaptureProfileBuilder good = service.configureDataCaptureProfile();
        good.addScheme("Code").setName("Order code").addField("digits").setRegEx("[0-9]{6}");
        good.checkAndApply();
    }
}
