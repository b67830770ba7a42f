/*
 * Drives CaptureView inside the example activity under Robolectric: starting and stopping the
 * camera, the camera-permission flow, resolution and flashlight, UI settings, the info tip with
 * tap-to-focus, and refusal of bad settings. Phone.setUp chooses whether the camera permission
 * starts out granted. Phone.frames is given a condition and a time limit in ms, and its result is
 * asserted. The answer helper replies to the permission prompt through host.Host and uses
 * lastAnswered to insist that each reply meets a new request. tearDown destroys the ocr4 engine so
 * that each test starts without one.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lge.b2b.businesscard.Await;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.uicomponents.example.CaptureExampleActivity;
import com.mitavik.mobile.uicomponents.scenario.CaptureScenario;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureViewTest {

    @After
    public void tearDown() {
        Engine.destroyInstance();
    }

    @Test
    public void startCameraOpensThePreviewAndStopCameraReleasesIt() throws Exception {
        Phone.setUp(true);
        CaptureExampleActivity activity = Phone.start();
        CaptureView view = Phone.view(activity);
        Camera first = Phone.camera(activity);
        // The screen is kept on only while the camera runs; stopping releases the Camera and
        // clears it.
        assertTrue(view.getKeepScreenOn());

        view.stopCamera();
        assertTrue(shadowOf(first).isReleased());
        assertNull(Phone.camera(activity));
        assertFalse(view.getKeepScreenOn());

        // granted before: the host's callback still hears that everything is granted
        List<String> answered = new ArrayList<>();
        // The callback gets the request code, the requested permissions and the first result; a
        // result of 0 is PackageManager.PERMISSION_GRANTED.
        view.getExtendedSettings().setRequestPermissionsResultCallback((code, permissions, results) ->
                answered.add(code + " " + String.join(",", permissions) + " " + results[0]));
        view.startCamera();
        assertTrue(Phone.frames(activity, () -> Phone.previewing(activity), 5_000));
        // Restarting opens a new Camera object rather than reusing the released one.
        assertNotEquals(first, Phone.camera(activity));
        assertEquals("[9999 android.permission.CAMERA 0]", answered.toString());
    }

    @Test
    public void deniedPermissionLeadsToRationaleOrSettingsAndTheTipAsksAgain() throws Exception {
        Phone.setUp(false);
        CaptureExampleActivity activity = Robolectric.buildActivity(CaptureExampleActivity.class).setup().get();
        // The condition is never met, so only the 200 ms limit ends this call, which gives the
        // first permission request time to arrive.
        Phone.frames(activity, () -> false, 200);
        View tip = activity.findViewById(R.id.uic_need_permissions_tip_view);

        // asked once by itself; denied while the system would still ask: the rationale
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With the rationale flag true, a denial brings up the rationale dialog and the tip stays
        // visible.
        answer(activity, false);
        assertTrue(Await.dialogText(), Await.dialogText().contains("The camera is needed to capture documents."));
        assertEquals(View.VISIBLE, tip.getVisibility());

        // asked again from the tip; denied for good: the way to the settings
        Await.dialog().dismiss();
        tip.performClick();
        // With the flag false, the denial counts as final, so the dialog offers the settings
        // instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(activity, false);
        assertTrue(Await.dialogText(), Await.dialogText().contains("Allow the camera in the app settings"));
        // button1 is the dialog's positive button. Pressing it starts the app-details settings
        // screen, and no camera is opened while permission is denied.
        Await.clickDialog(android.R.id.button1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(Phone.camera(activity));

        // allowed: the camera starts and the tip goes
        tip.performClick();
        answer(activity, true);
        assertTrue(Phone.frames(activity, () -> Phone.previewing(activity), 5_000));
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void aGrantThatComesAfterTheViewStoppedOpensTheCameraAtItsNextStart() throws Exception {
        Phone.setUp(false);
        org.robolectric.android.controller.ActivityController<CaptureExampleActivity> screen =
                Robolectric.buildActivity(CaptureExampleActivity.class).setup();
        CaptureExampleActivity activity = screen.get();
        // The grant arrives while the activity is paused, so no camera opens until it resumes.
        screen.pause();
        answer(activity, true);
        assertNull(Phone.camera(activity));
        screen.resume();
        assertTrue(Phone.frames(activity, () -> Phone.previewing(activity), 5_000));
    }

    /**
     * Remembers the last request answered, so answer fails when no new request has been made
     * since.
     */
    private static ShadowActivity.PermissionsRequest lastAnswered;

    /** The system's permission prompt, answered. */
    private static void answer(CaptureExampleActivity activity, boolean allow) {
        Phone.frames(activity, () -> false, 200);
        // The request must be new and must ask for the camera permission only; then
        // host.Host.answer replies to it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertNotEquals(lastAnswered, request);
        lastAnswered = request;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        host.Host.answer(activity, request, allow);
        Phone.frames(activity, () -> false, 200);
    }

    @Test
    public void aNewResolutionRestartsTheCameraAndTheFlashlightTurnsTheTorch() throws Exception {
        Phone.setUp(true);
        CaptureExampleActivity activity = Phone.start();
        CaptureView view = Phone.view(activity);
        Camera first = Phone.camera(activity);
        assertTrue(view.getCameraSettings().hasFlashlight());
        view.getCameraSettings().setFlashlightEnabled(true);
        // Turning the flashlight on sets the camera's flash mode to torch.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, first.getParameters().getFlashMode());

        view.getCameraSettings().setResolution(CaptureView.CameraSettings.Resolution.HD);
        // A new resolution replaces the Camera: the old one is released and torch mode is set
        // again on the new one.
        assertTrue(Phone.frames(activity, () -> Phone.camera(activity) != first && Phone.previewing(activity), 5_000));
        assertTrue(shadowOf(first).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Phone.camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void uiSettingsColourTheButtonsAndHideThem() throws Exception {
        Phone.setUp(true);
        CaptureExampleActivity activity = Phone.start();
        CaptureView.UISettings settings = Phone.view(activity).getUISettings();
        ImageView capture = activity.findViewById(R.id.uic_image_capture_capture_image_manually_button);
        View gallery = activity.findViewById(R.id.uic_image_capture_gallery);
        View flashlight = activity.findViewById(R.id.uic_image_capture_flashlight);
        assertEquals(View.VISIBLE, flashlight.getVisibility());

        settings.setTheme(CaptureView.UISettings.Theme.DARK);
        // The tip text is the first child of the tip view, and the dark theme colours it
        // uic_dark_icon_and_text.
        int tip = ((TextView) ((ViewGroup) activity.findViewById(R.id.uic_image_capture_tip_text_view)).getChildAt(0)).getCurrentTextColor();
        assertEquals(ContextCompat.getColor(activity, R.color.uic_dark_icon_and_text), tip);
        settings.setCustomColor(android.R.color.holo_orange_dark);
        // A custom colour is applied as the capture button's image tint.
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_orange_dark), capture.getImageTintList().getDefaultColor());

        settings.setGalleryButtonVisible(false);
        settings.setFlashlightButtonVisible(false);
        settings.setCaptureButtonVisible(false);
        assertEquals(View.GONE, gallery.getVisibility());
        assertEquals(View.GONE, flashlight.getVisibility());
        assertEquals(View.GONE, capture.getVisibility());
    }

    @Test
    public void showInfoTipShowsTheTextAndATapFocusesThere() throws Exception {
        Phone.setUp(true);
        CaptureExampleActivity activity = Phone.start();
        CaptureView view = Phone.view(activity);
        view.showInfoTip("Hold the card flat", 3_000);
        TextView tip = (TextView) ((ViewGroup) activity.findViewById(R.id.uic_image_capture_tip_text_view)).getChildAt(0);
        // The tip shows for 3000 ms, so it is looked for within 2000 ms.
        assertTrue(Phone.frames(activity, () -> "Hold the card flat".contentEquals(tip.getText()), 2_000));

        View preview = activity.findViewById(R.id.uic_camera_preview);
        long now = SystemClock.uptimeMillis();
        // A tap at a quarter of the preview's width and height, which falls in its upper-left
        // quarter.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, preview.getHeight() / 4f, 0));
        Camera.Parameters parameters = Phone.camera(activity).getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        // the upper left quarter of the screen, on a sensor turned a quarter: its left, lower half
        Camera.Area area = parameters.getFocusAreas().get(0);
        // Camera.Area rectangles run from −1000 to 1000 with 0 at the centre, so a negative centre
        // x and a positive centre y mean the left side and the lower half.
        assertTrue(area.rect.toString(), area.rect.centerX() < 0 && area.rect.centerY() > 0);
        // Metering uses the same area as focus.
        assertEquals(area.rect, parameters.getMeteringAreas().get(0).rect);
    }

    @Test
    public void settingsOutOfRangeAndForeignScenariosAreRefused() throws Exception {
        Phone.setUp(true);
        CaptureExampleActivity activity = Phone.start();
        // The presenter's scenario is private, so it is read by reflection.
        ImageCaptureScenario scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        // A ratio of 1.5 and a gallery size of 0 are refused with IllegalArgumentException, as is
        // a CaptureScenario that the test makes itself.
        assertThrows(IllegalArgumentException.class, () -> scenario.setMinimumDocumentToViewRatio(1.5f));
        assertThrows(IllegalArgumentException.class, () -> scenario.setImageFromGalleryMaxSize(0));
        assertThrows(IllegalArgumentException.class, () -> Phone.view(activity).setCaptureScenario(new CaptureScenario() {
        }));
    }
}
