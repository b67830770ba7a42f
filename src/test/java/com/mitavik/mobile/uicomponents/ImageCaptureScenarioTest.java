/*
 * Runs the single-page capture scenario end to end on the simulated phone: automatic capture, the
 * manual capture button, a picture picked from the gallery, and capture with cropping turned off.
 * Each test starts the example, shows the camera a synthetic light sheet on a dark ground until a
 * result dialog opens, and then parses the dialog text through captured(). setUp grants the camera
 * permission and installs the fake camera before each test. tearDown destroys the OCR engine
 * instance, so each test loads a fresh one.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.ViewGroup;

import com.lge.b2b.businesscard.Await;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.uicomponents.example.CaptureExampleActivity;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageCaptureScenarioTest {
    /**
     * The groups are width, height and the boundary text; for example "Captured 420x580, boundary
     * none" gives 420, 580 and "none".
     */
    private static final Pattern CAPTURED = Pattern.compile("Captured (\\d+)x(\\d+), boundary (.*)");

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    @After
    public void tearDown() {
        Engine.destroyInstance();
    }

    /** The captured page's size and boundary, as the example shows them. */
    private static Matcher captured() {
        // matches() requires the whole message to fit the pattern, so any extra text fails the
        // assertion below.
        Matcher matcher = CAPTURED.matcher(Await.dialogMessage());
        // The actual dialog text is the failure message, so a mismatch shows what the example
        // reported.
        assertTrue(Await.dialogMessage(), matcher.matches());
        return matcher;
    }

    /** A crop of the sheet alone keeps its 420:580 shape. */
    private static void assertSheetCropped(Matcher captured) {
        // Width over height; 420 / 580 is about 0.724, and the 0.03 tolerance accepts 0.694 to
        // 0.754, which allows a few pixels of detection error at the edges.
        double ratio = Double.parseDouble(captured.group(1)) / Double.parseDouble(captured.group(2));
        assertEquals(420 / 580.0, ratio, 0.03);
        // A cropped result reports no boundary, because the crop itself is the boundary.
        assertEquals("none", captured.group(3));
    }

    @Test
    public void autoCaptureShowsTheBoundaryAndTipsThenGivesTheCroppedPage() {
        CaptureExampleActivity activity = Phone.start();
        ViewGroup tipView = activity.findViewById(R.id.uic_image_capture_tip_text_view);
        TextureView boundary = activity.findViewById(R.id.uic_image_capture_boundary_view);
        // The set keeps each distinct tip state seen across all polls, because the tips change
        // while the sheet is held.
        Set<String> tips = new HashSet<>();
        // A one-element array lets the lambda record a result, since local variables it captures
        // must be effectively final.
        boolean[] outlined = {false};
        assertTrue(Phone.hold(activity, Phone.page(), () -> {
            // the tip that the view shows or fades in
            tips.add(String.valueOf((Object) ReflectionHelpers.getField(tipView, "state")));
            // |= keeps the flag true once any poll has seen the boundary overlay drawn, even if
            // the overlay is cleared later.
            outlined[0] |= painted(((host.ShadowTextureView) org.robolectric.shadow.api.Shadow.extract(boundary)).content());
            return Await.dialog() != null;
        }, 20_000));
        assertSheetCropped(captured());
        // Both tips must have been seen at some poll, not necessarily at the same time.
        assertTrue(tips.toString(), tips.toString().contains("Looking for a document") && tips.toString().contains("Don't move"));
        assertTrue(outlined[0]);
    }

    /**
     * Samples every third pixel in each direction, about a ninth of the bitmap, and reports
     * whether any pixel is not fully transparent; a null content counts as unpainted.
     */
    private static boolean painted(Bitmap content) {
        if (content == null) return false;
        for (int y = 0; y < content.getHeight(); y += 3) {
            for (int x = 0; x < content.getWidth(); x += 3) {
                // >>> 24 moves the alpha byte down without sign extension, so an opaque pixel
                // gives 255 rather than -1.
                if (content.getPixel(x, y) >>> 24 != 0) return true;
            }
        }
        return false;
    }

    @Test
    public void manualCaptureDetectsAndCropsThePicture() {
        CaptureExampleActivity activity = Phone.start();
        host.DeviceCamera.frameFor(Phone.camera(activity), Phone.page()); // held up, no frames shown
        activity.findViewById(R.id.uic_image_capture_capture_image_manually_button).performClick();
        // frames() shows the camera no frames, so the detection here can come only from the manual
        // capture.
        assertTrue(Phone.frames(activity, () -> Await.dialog() != null, 20_000));
        assertSheetCropped(captured());
    }

    @Test
    public void aPickedGalleryImageIsDetectedAndCropped() throws Exception {
        // The host Gallery provider is registered under its authority so that the Uri from uriOf
        // resolves to the temporary file.
        Robolectric.setupContentProvider(host.Gallery.class, host.Gallery.AUTHORITY);
        File image = File.createTempFile("page", ".png");
        ImageIO.write(Phone.page(), "png", image);
        CaptureExampleActivity activity = Phone.start();
        activity.findViewById(R.id.uic_image_capture_gallery).performClick();
        // The condition is never true, so this runs 300 ms of frames to let the click start the
        // pick activity; the return value is ignored.
        Phone.frames(activity, () -> false, 300);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the picked image's Uri with RESULT_OK, as the gallery would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(host.Gallery.uriOf(image)));
        assertTrue(Phone.frames(activity, () -> Await.dialog() != null, 20_000));
        assertSheetCropped(captured());
    }

    @Test
    public void withoutCropTheWholeFrameComesWithTheBoundaryOfTheDocumentSize() {
        CaptureExampleActivity activity = Phone.start();
        ImageCaptureScenario scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        // The running scenario is stopped before its settings change and started again afterwards.
        scenario.stop();
        scenario.setCropEnabled(false);
        scenario.setDocumentSize(ImageCaptureScenario.DocumentSize.A4);
        scenario.start();
        assertTrue(Phone.hold(activity, Phone.page(), () -> Await.dialog() != null, 20_000));
        Matcher captured = captured();
        android.hardware.Camera.Size frame = Phone.camera(activity).getParameters().getPreviewSize();
        // With the crop off, the result is the whole preview frame with width and height swapped;
        // a preview of 800 by 600 would give "600x800".
        assertEquals(frame.height + "x" + frame.width, captured.group(1) + "x" + captured.group(2));
        // The boundary must read as four "(x, y)" points with optional spaces between them.
        assertTrue(captured.group(3), captured.group(3).matches("(\\(\\d+, \\d+\\) ?){4}"));
    }
}
