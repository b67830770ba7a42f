/*
 * Tests the recognition services that the engine creates, feeding them card frames as a camera
 * would. setUp begins the licence with the app's assets, loads the engine for a plain activity and
 * tearDown unloads it. Each service asks for frames through its callback, and the test's Camera
 * copies a fixed NV21 card frame into the given buffer and submits it back. Results arrive on the
 * main looper, so until idles it while waiting. The tests cover a custom data scheme, plain text
 * capture, and stop returning while a frame is being read.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lge.b2b.businesscard.CardImages;
import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The frame services, begun behind the licence, on frames the test submits as a camera would. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServicesTest {
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        // A started activity supplies the context, assets and application the licence and engine
        // need.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // a normal permission, which a device grants at install
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        TestLicense.begin(activity, Collections.<DataSource>singletonList(new AssetDataSource(activity.getAssets())));
        // Loads against the licence begun just above; the licence file name is not checked here.
        engine = Engine.load(activity, "any.LICENSE");
    }

    @After
    public void tearDown() {
        // Unloading here ends the engine even if a test fails midway.
        engine.unload();
    }

    /** Hands the same frame whenever the service asks, as a camera showing one card would. */
    private static class Camera implements IRecognitionService.Callback {
        final byte[] frame;
        /**
         * Set after the service is created, since the service needs the callback first and the
         * callback needs the service to submit frames.
         */
        IRecognitionService service;
        Exception error;

        Camera(byte[] frame) {
            this.frame = frame;
        }

        @Override
        public void onRequestLatestFrame(byte[] buffer) {
            // Copies at most the shorter length, so a buffer of another size neither overflows nor
            // throws.
            System.arraycopy(frame, 0, buffer, 0, Math.min(frame.length, buffer.length));
            // Each request is answered at once with the same frame, so the service always has a
            // frame to work on.
            service.submitRequestedFrame(buffer);
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }
    }

    /** Runs the main looper, where the results arrive, until done says so; 60 seconds at most. */
    private static void until(java.util.function.BooleanSupplier done) {
        // Checked once more after the loop so a timeout fails with a message instead of passing.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("no result in time", done.getAsBoolean());
    }

    @Test
    public void aCustomSchemeFindsItsRegexFieldsThatItsValidatorAccepts() {
        BufferedImage card = CardImages.card();
        final List<String> found = new ArrayList<>();
        // Frames use the NV21 layout of camera preview data, built from the same card image.
        Camera camera = new Camera(host.DeviceCamera.nv21(card));
        IDataCaptureService service = engine.createDataCaptureService(null, new IDataCaptureService.Callback() {
            @Override public void onFrameProcessed(DataCapture.DataScheme scheme, IDataCaptureService.DataField[] fields,
                                                   IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) {
                // Only stable results count; earlier frames may still change.
                if (fields != null && status == IRecognitionService.ResultStabilityStatus.Stable) {
                    assertEquals("Telephone", scheme.Name);
                    for (IDataCaptureService.DataField field : fields) found.add(field.Text);
                }
            }
            @Override public void onRequestLatestFrame(byte[] buffer) { camera.onRequestLatestFrame(buffer); }
            @Override public void onError(Exception e) { camera.onError(e); }
        });
        camera.service = service;
        IDataCaptureProfileBuilder profile = service.configureDataCaptureProfile();
        // Both numbers on the card fit the pattern; the validator keeps only the one ending in
        // 4321, so one field is expected.
        profile.addScheme("Telephone").addField("number").setRegEx("\\+1 555 [0-9]{3} [0-9]{4}").setOnValidate(text -> text.endsWith("4321"));
        // The profile applies to the service only after checkAndApply.
        profile.checkAndApply();
        // One processing thread keeps frame handling in order.
        service.getExtendedSettings().setProcessingThreadsCount(1);
        // Frame size is the card's pixel size; rotation is 0 and no area is given.
        service.start(card.getWidth(), card.getHeight(), 0, null);
        // An error ends the wait too, so a failing service shows in the assert instead of waiting
        // the full minute.
        until(() -> !found.isEmpty() || camera.error != null);
        service.stop();
        assertEquals(Collections.singletonList("+1 555 765 4321"), found);
    }

    @Test
    public void stopReturnsWhileTesseractReadsAFrame() throws Exception {
        BufferedImage card = CardImages.card();
        Camera camera = new Camera(host.DeviceCamera.nv21(card));
        ITextCaptureService service = engine.createTextCaptureService(new ITextCaptureService.Callback() {
            @Override public void onFrameProcessed(ITextCaptureService.TextLine[] found, IRecognitionService.ResultStabilityStatus status,
                                                   IRecognitionService.Warning warning) { }
            @Override public void onRequestLatestFrame(byte[] buffer) { camera.onRequestLatestFrame(buffer); }
            @Override public void onError(Exception e) { camera.onError(e); }
        });
        camera.service = service;
        // the interrupt may come in any part of a read; a few stops at different points find a lost one
        for (int cycle = 0; cycle < 5; cycle++) {
            service.start(card.getWidth(), card.getHeight(), 0, null);
            // Each cycle waits 150 ms longer, from 300 to 900 ms, so stop lands at a different
            // point of the work.
            Thread.sleep(300 + cycle * 150);
            // stop runs on its own thread, so a stop that never returns fails the assert after 10
            // seconds instead of hanging the test.
            Thread stopping = new Thread(service::stop);
            stopping.start();
            stopping.join(10_000);
            assertFalse("stop() still waits for its workers", stopping.isAlive());
        }
    }

    @Test
    public void textCaptureGivesTheLinesOfTheFrames() {
        BufferedImage card = CardImages.card();
        final List<String> lines = new ArrayList<>();
        Camera camera = new Camera(host.DeviceCamera.nv21(card));
        ITextCaptureService service = engine.createTextCaptureService(new ITextCaptureService.Callback() {
            @Override public void onFrameProcessed(ITextCaptureService.TextLine[] found, IRecognitionService.ResultStabilityStatus status,
                                                   IRecognitionService.Warning warning) {
                // Only the first stable result is kept, so later frames cannot add lines while the
                // test checks.
                if (found != null && status == IRecognitionService.ResultStabilityStatus.Stable && lines.isEmpty()) {
                    for (ITextCaptureService.TextLine line : found) lines.add(line.Text);
                }
            }
            @Override public void onRequestLatestFrame(byte[] buffer) { camera.onRequestLatestFrame(buffer); }
            @Override public void onError(Exception e) { camera.onError(e); }
        });
        camera.service = service;
        service.getExtendedSettings().setProcessingThreadsCount(1);
        service.start(card.getWidth(), card.getHeight(), 0, null);
        // The looper is idled until lines arrive or an error is reported, at most for a minute.
        until(() -> !lines.isEmpty() || camera.error != null);
        service.stop();
        assertTrue(lines.toString(), lines.contains("Acme Corporation"));
        assertTrue(lines.toString(), lines.contains("www.acme.com"));
    }
}
