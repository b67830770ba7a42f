/*
 * Simulates the phone that the example runs on for these tests. setUp grants permissions, installs
 * the fake camera, paces texture views and begins the test licence, and it must run before start()
 * opens CaptureExampleActivity and waits for the legacy camera preview. Reflection helpers reach
 * the capture view, its presenter and the open camera. page() draws the synthetic sheet, and
 * hold() repeatedly composes texture views, feeds the held image to a previewing camera and
 * advances the main looper until a condition holds or the time runs out.
 */
package com.mitavik.mobile.uicomponents;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.rtr.TestLicense;
import com.mitavik.mobile.uicomponents.example.CaptureExampleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The phone that the camera UI library's tests run its example on: display, camera, licence. */
final class Phone {
    /**
     * Only static helpers; there are no instances.
     */
    private Phone() {
    }

    /** The device, with the camera permission granted or not, and the engine behind the licence. */
    static void setUp(boolean cameraGranted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // INTERNET is always granted; CAMERA is granted only when the test asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.DeviceCamera.install();
        host.ShadowTextureView.pace();
        TestLicense.begin(app, Collections.<DataSource>singletonList(new AssetDataSource(app.getAssets())));
    }

    static CaptureExampleActivity start() {
        return start(false);
    }

    /** The example, with the multi-page scenario or the single one, once its preview runs. */
    static CaptureExampleActivity start(boolean multiPage) {
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), CaptureExampleActivity.class)
                .putExtra(CaptureExampleActivity.EXTRA_MULTI_PAGE, multiPage);
        CaptureExampleActivity activity = Robolectric.buildActivity(CaptureExampleActivity.class, intent).setup().get();
        // The result of frames() is ignored, so the activity is returned even if its preview has
        // not started within 5 seconds.
        frames(activity, () -> previewing(activity), 5_000);
        return activity;
    }

    static CaptureView view(Activity activity) {
        // The view and the presenter below are read from private fields by their names.
        return ReflectionHelpers.getField(activity, "captureView");
    }

    static Object presenter(Activity activity) {
        return ReflectionHelpers.getField(view(activity), "presenter");
    }

    /** The open legacy camera, or null. */
    static Camera camera(Activity activity) {
        Object cameraCompat = ReflectionHelpers.getField(presenter(activity), "camera");
        // The presenter holds a compat wrapper whose mCamera field is the platform camera; this is
        // null while no camera is open.
        return cameraCompat == null ? null : ReflectionHelpers.getField(cameraCompat, "mCamera");
    }

    static boolean previewing(Activity activity) {
        Camera camera = camera(activity);
        return camera != null && shadowOf(camera).isPreviewing();
    }

    /** A light sheet, 420 by 580, on a dark ground. */
    static BufferedImage page() {
        return page(420, 580);
    }

    static BufferedImage page(int sheetWidth, int sheetHeight) {
        // The sheet is centred on a 600 by 800 canvas: 420 by 580 starts at (90, 110), and 500 by
        // 300 starts at (50, 250).
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(30, 30, 35));
        g.fillRect(0, 0, 600, 800);
        g.setColor(new Color(245, 245, 240));
        g.fillRect((600 - sheetWidth) / 2, (800 - sheetHeight) / 2, sheetWidth, sheetHeight);
        g.dispose();
        return image;
    }

    /** Runs the phone, composing new texture views, until the condition holds; false at the timeout. */
    static boolean frames(Activity activity, BooleanSupplier until, long timeoutMillis) {
        return hold(activity, null, until, timeoutMillis);
    }

    /** The same, with the image held up to the camera: its frames reach the preview. */
    static boolean hold(Activity activity, BufferedImage image, BooleanSupplier until, long timeoutMillis) {
        // The timeout is measured in wall-clock time, not in looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        byte[] frame = null;
        Camera shown = null;
        // The condition is checked before the clock, so a condition that already holds returns
        // true even with a timeout of 0.
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            compose(activity.getWindow().getDecorView());
            Camera camera = camera(activity);
            if (image != null && camera != null && shadowOf(camera).isPreviewing()) {
                // The frame is built once for each camera object and reused, and it is built again
                // when the presenter's camera changes.
                if (camera != shown) frame = host.DeviceCamera.frameFor(camera, image);
                shown = camera;
                host.DeviceCamera.show(camera, frame);
            }
            try {
                // The real 50 ms sleep gives other threads time to work, and then the main looper
                // advances 100 ms of simulated time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    /** The texts that the view and its children show. */
    static String text(View view) {
        // A TextView gives its own text; a group gives its children's texts concatenated
        // depth-first with no separator.
        if (view instanceof android.widget.TextView) return String.valueOf(((android.widget.TextView) view).getText());
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static void compose(View view) {
        // Recursion visits every descendant, and each TextureView found is composed by the fake
        // camera.
        if (view instanceof TextureView) host.DeviceCamera.compose((TextureView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) compose(((ViewGroup) view).getChildAt(i));
        }
    }
}
