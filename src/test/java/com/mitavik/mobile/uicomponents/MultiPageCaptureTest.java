/*
 * Tests the multi-page capture scenario through the example activity on the simulated phone: the
 * page counter and the page limit, where the controls sit on screen, the page viewer's swipe,
 * rotate, crop, delete, zoom, retake, add and back actions, crop-before-save preview mode,
 * folder-backed results, and closing a scenario that never started. Some tests start the example
 * in multi-page mode and take its scenario by reflection. Others build a scenario and install it
 * through use(), which sets the callback, starts the scenario and hands it to the capture view, in
 * that order. The UI is read as text: counter() reads the page counter button and viewer() reads
 * the viewer title. Pages are checked through scenario.getResult().
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.lge.b2b.businesscard.Await;
import com.mitavik.mobile.ocr4.Engine;
import com.mitavik.mobile.uicomponents.example.CaptureExampleActivity;
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiPageCaptureTest {

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    @After
    public void tearDown() {
        Engine.destroyInstance();
    }

    /** The example's engine, for a scenario that the test builds as a host would. */
    private static com.mitavik.mobile.rtr.Engine engine(Activity activity) {
        // Reads the engine of the scenario the example is already running, so scenarios built by a
        // test reuse that loaded engine instead of loading another.
        Object scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        return ReflectionHelpers.getField(scenario, "engine");
    }

    private static MultiPageImageCaptureScenario use(CaptureExampleActivity activity, MultiPageImageCaptureScenario.Builder builder) {
        // The callback is set before start() so that results reach the activity.
        // setCaptureScenario comes last and replaces the example's own scenario in the view.
        MultiPageImageCaptureScenario scenario = builder.build();
        scenario.setCallback(activity);
        scenario.start();
        Phone.view(activity).setCaptureScenario(scenario);
        return scenario;
    }

    private static String counter(Activity activity) {
        // The counter is a group, so its texts are concatenated from its children, for example "1
        // / 2".
        return Phone.text(activity.findViewById(R.id.uic_image_capture_page_viewer));
    }

    /** The page viewer's title, empty while it is not shown. */
    private static String viewer(Activity activity) {
        View title = activity.findViewById(R.id.uic_page_text);
        // isShown() is true only when the view and all its ancestors are visible, so a hidden
        // viewer reads as "" rather than a stale title.
        return title != null && title.isShown() ? Phone.text(title) : "";
    }

    @Test
    public void pagesAreCapturedByHandAndAutomaticallyUpToTheLimit() throws Exception {
        CaptureExampleActivity activity = Phone.start();
        MultiPageImageCaptureScenario scenario = use(activity, new MultiPageImageCaptureScenario.Builder(engine(activity), activity).setRequiredPageCount(2));
        // With auto capture off and nothing held up, no page is captured, and the page viewer
        // button stays invisible.
        scenario.setAutoCaptureEnabled(false);
        Phone.frames(activity, () -> false, 500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.uic_image_capture_page_viewer).getVisibility());
        host.DeviceCamera.frameFor(Phone.camera(activity), Phone.page()); // held up, no frames shown
        activity.findViewById(R.id.uic_image_capture_capture_image_manually_button).performClick();
        // After the manual capture the counter reads "1 / 2", the one page captured out of the
        // required count of 2.
        assertTrue(Phone.frames(activity, () -> counter(activity).equals("1 / 2"), 20_000));
        assertEquals(1, scenario.getResult().getPages().size());

        scenario.setAutoCaptureEnabled(true);
        // Holding the sheet with auto capture on adds the second page, and reaching the limit of 2
        // opens the viewer at "Page 2 of 2".
        assertTrue(Phone.hold(activity, Phone.page(), () -> viewer(activity).equals("Page 2 of 2"), 20_000));
        assertEquals(2, scenario.getResult().getPages().size());
    }

    @Test
    public void eachControlOfTheCaptureScreenHasItsOwnPlaceAroundThePreview() throws Exception {
        CaptureExampleActivity activity = Phone.start(true);
        View preview = activity.findViewById(R.id.uic_camera_preview);
        List<Rect> placed = new ArrayList<>();
        for (int id : new int[] {R.id.uic_image_capture_capture_image_manually_button, R.id.uic_image_capture_flashlight,
                R.id.uic_image_capture_gallery, R.id.uic_image_capture_auto_capture, R.id.uic_image_capture_cancel,
                R.id.uic_image_capture_page_viewer}) {
            Rect rect = new Rect();
            activity.findViewById(id).getHitRect(rect);
            // No control may cover the centre of the preview.
            assertFalse(rect.toShortString(), rect.contains(preview.getWidth() / 2, preview.getHeight() / 2));
            // Each rectangle is checked against all the earlier ones, so the six controls give 15
            // pairwise checks.
            for (Rect other : placed) assertFalse(rect + " over " + other, Rect.intersects(rect, other));
            placed.add(rect);
        }
    }

    /**
     * Clicks the view and then runs 200 ms of frames so that work posted by the click can take
     * effect.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition is never true; the call only spends its timeout.
        Phone.frames(activity, () -> false, 200);
    }

    @Test
    public void theViewerSwipesRotatesCropsDeletesAndFinishes() throws Exception {
        CaptureExampleActivity activity = Phone.start(true);
        MultiPageImageCaptureScenario scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        // Two pages are captured automatically, the first digit of the counter showing the count
        // so far.
        assertTrue(Phone.hold(activity, Phone.page(), () -> counter(activity).startsWith("2"), 20_000));
        tap(activity, R.id.uic_image_capture_page_viewer);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 2 of 2"), 5_000));
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.uic_multipage_image_capture_pages);
        // Moving the pager to item 0 stands in for a swipe back to the first page.
        pager.setCurrentItem(0);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 2"), 5_000));

        String first = scenario.getResult().getPages().get(0);
        Bitmap before = scenario.getResult().loadImage(first);
        tap(activity, R.id.uic_multipage_image_capture_rotate_page_btn);
        // Polls until the saved image has width and height swapped by a quarter turn, for example
        // 420x580 becoming 580x420.
        assertTrue(Phone.frames(activity, () -> {
            Bitmap turned = load(scenario, first);
            return turned.getWidth() == before.getHeight() && turned.getHeight() == before.getWidth();
        }, 5_000));

        // the crop editor: the detected boundary, accepted, crops the page anew
        tap(activity, R.id.uic_multipage_image_capture_crop_page_btn);
        assertTrue(Phone.frames(activity, () -> activity.findViewById(R.id.uic_crop_view) != null, 5_000));
        // The auto button restores the detected boundary, and accepting it writes the new crop and
        // returns to the viewer on the same page.
        tap(activity, R.id.uic_crop_auto_button);
        tap(activity, R.id.uic_crop_accept_button);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 2"), 5_000));

        menu(activity, R.id.uic_multipage_image_capture_delete_page_btn);
        // button1 is the dialog's positive button, which confirms the deletion.
        Await.clickDialog(android.R.id.button1);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 1"), 5_000));

        tap(activity, R.id.uic_multipage_image_capture_done_btn);
        assertTrue(Phone.frames(activity, () -> Await.dialog() != null, 5_000));
        // The done message reports the pages that remain after the deletion.
        assertEquals("Finished with 1 pages", Await.dialogMessage());
        scenario.getResult().clear();
        assertEquals(0, pageCount(scenario));
        String[] left = new File(activity.getFilesDir(), "multipage_image_capture").list();
        // list() returns null when the storage folder no longer exists, so both a missing folder
        // and an empty one are accepted.
        assertTrue(left == null || left.length == 0);
    }

    /** Picks an item of the viewer's actions menu. */
    private static void menu(Activity activity, int item) {
        tap(activity, R.id.uic_multipage_image_capture_actions_popup_menu_btn);
        // The shadow returns the last popup shown, and performIdentifierAction runs the item as if
        // the user had chosen it.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        Phone.frames(activity, () -> false, 200);
    }

    @Test
    public void theViewerZoomsRetakesAddsAndDeletesAllAndBackCloses() throws Exception {
        CaptureExampleActivity activity = Phone.start(true);
        MultiPageImageCaptureScenario scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        assertTrue(Phone.hold(activity, Phone.page(), () -> counter(activity).startsWith("1"), 20_000));
        tap(activity, R.id.uic_image_capture_page_viewer);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 1"), 5_000));
        String page = scenario.getResult().getPages().get(0);

        // a double tap zooms in and another zooms out
        android.widget.ImageView image = activity.findViewById(R.id.uic_page_image_view);
        // The test waits for the drawable before tapping, because zoomed() reads its intrinsic
        // width.
        assertTrue(Phone.frames(activity, () -> image.getDrawable() != null, 5_000));
        doubleTap(image);
        assertTrue(image.getImageMatrix().toShortString(), zoomed(image));
        doubleTap(image);
        assertTrue(image.getImageMatrix().toShortString(), !zoomed(image));

        // a retake of a wide sheet replaces the page and comes back to the viewer
        menu(activity, R.id.uic_multipage_image_capture_retake_page_btn);
        // Starting a retake leaves the viewer for the camera, so the title reads empty.
        assertEquals("", viewer(activity));
        // A 500 by 300 sheet is wider than it is tall, so the retaken page can be told apart from
        // the original 420 by 580 one.
        assertTrue(Phone.hold(activity, Phone.page(500, 300), () -> viewer(activity).equals("Page 1 of 1"), 20_000));
        // A retake keeps the same page id and replaces only its image.
        assertEquals(java.util.Collections.singletonList(page), scenario.getResult().getPages());
        Bitmap retaken = load(scenario, page);
        assertTrue(retaken.getWidth() > retaken.getHeight());

        // add a page from the camera, then delete them all from the viewer
        tap(activity, R.id.uic_multipage_image_capture_add_page_btn);
        // The add button returns to the camera, and the counter reaches 2 once another sheet is
        // captured.
        assertTrue(Phone.hold(activity, Phone.page(), () -> counter(activity).startsWith("2"), 20_000));
        tap(activity, R.id.uic_image_capture_page_viewer);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 2 of 2"), 5_000));
        menu(activity, R.id.uic_multipage_image_capture_delete_all_pages_btn);
        Await.clickDialog(android.R.id.button1);
        assertTrue(Phone.frames(activity, () -> pageCount(scenario) == 0, 5_000));

        // The first back closes the viewer and the second closes the capture screen, which reports
        // "Closed with 0 pages".
        back(activity);
        assertEquals("", viewer(activity));
        back(activity);
        assertTrue(Phone.frames(activity, () -> Await.dialog() != null, 5_000));
        assertEquals("Closed with 0 pages", Await.dialogMessage());
    }

    @Test
    public void inPreviewModeEachCaptureIsShownForCropBeforeItIsSaved() throws Exception {
        CaptureExampleActivity activity = Phone.start(true);
        MultiPageImageCaptureScenario scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        // In preview mode each capture first opens the crop view, and the page count stays 0 until
        // the crop is accepted.
        scenario.setShowPreviewEnabled(true);
        assertTrue(Phone.hold(activity, Phone.page(), () -> activity.findViewById(R.id.uic_crop_view) != null, 20_000));
        assertEquals(0, pageCount(scenario));
        tap(activity, R.id.uic_crop_accept_button);
        assertTrue(Phone.frames(activity, () -> pageCount(scenario) == 1, 5_000));

        assertTrue(Phone.hold(activity, Phone.page(), () -> activity.findViewById(R.id.uic_crop_view) != null, 20_000));
        // Cancelling the crop discards that capture; the 500 ms of frames give any delayed save
        // time to show before the count is checked.
        tap(activity, R.id.uic_crop_cancel_button);
        Phone.frames(activity, () -> false, 500);
        assertEquals(1, pageCount(scenario));
    }

    @Test
    public void theResultOfAPageFolderLoadsAndTheEditorReopensAtAPage() throws Exception {
        // A fresh temporary folder, so the result holds only pages captured in this test.
        File folder = Files.createTempDirectory("pages").toFile();
        CaptureExampleActivity activity = Phone.start();
        com.mitavik.mobile.rtr.Engine engine = engine(activity);
        MultiPageImageCaptureScenario scenario = use(activity, new MultiPageImageCaptureScenario.Builder(engine, folder.getPath()));
        assertTrue(Phone.hold(activity, Phone.page(), () -> counter(activity).startsWith("1"), 20_000));
        MultiPageImageCaptureScenario.Result result = scenario.getResult();
        List<String> pages = result.getPages();
        assertEquals(1, pages.size());
        Bitmap image = result.loadImage(pages.get(0));
        Bitmap original = result.loadOriginalImage(pages.get(0));
        android.hardware.Camera.Size frame = Phone.camera(activity).getParameters().getPreviewSize();
        // The original image is the whole preview frame with width and height swapped, as in the
        // single-page test.
        assertEquals(frame.height + "x" + frame.width, original.getWidth() + "x" + original.getHeight());
        // The cropped image keeps the sheet's 420:580 shape within 0.03.
        assertEquals(420 / 580.0, (double) image.getWidth() / image.getHeight(), 0.03);
        android.graphics.Point[] boundary = result.loadBoundary(pages.get(0));
        assertEquals(4, boundary.length);
        // The x distance from boundary point 1 to point 2 must match the cropped width within 5%;
        // a width of 420 allows 21 pixels.
        assertEquals(image.getWidth(), boundary[2].x - boundary[1].x, image.getWidth() * 0.05);
        assertNotNull(result.loadDocumentSize(pages.get(0)));

        // another scenario on the same folder opens the editor at that page
        use(activity, new MultiPageImageCaptureScenario.Builder(engine, folder.getPath()).setStartAsEditorAtPage(pages.get(0)));
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 1"), 5_000));

        result.delete(pages.get(0));
        assertEquals(0, result.getPages().size());
        // Deleting the page leaves the folder's "multipage_image_capture" directory empty.
        assertEquals(0, new File(folder, "multipage_image_capture").list().length);
    }

    @Test
    public void anEditorPageThatTheFolderDoesNotHoldLeavesCaptureOn() throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        CaptureExampleActivity activity = Phone.start();
        // The editor page "missing" is not in the folder, so the scenario starts in capture mode
        // and the counter reaches 1.
        use(activity, new MultiPageImageCaptureScenario.Builder(engine(activity), folder.getPath()).setStartAsEditorAtPage("missing"));
        assertTrue(Phone.hold(activity, Phone.page(), () -> counter(activity).startsWith("1"), 20_000));
    }

    @Test
    public void aScenarioThatWasNotStartedClosesWithoutCallingBack() throws Exception {
        CaptureExampleActivity activity = Phone.start();
        MultiPageImageCaptureScenario scenario = new MultiPageImageCaptureScenario.Builder(engine(activity), activity).build();
        scenario.setCallback(activity);
        Phone.view(activity).setCaptureScenario(scenario);
        Phone.frames(activity, () -> false, 500);
        // The scenario was built and given a callback but never started; closing its view must not
        // call back, so no dialog opens.
        scenario.closeView();
        Phone.frames(activity, () -> false, 500);
        assertNull(Await.dialog());
    }

    /** The back key, pressed and let go. */
    private static void back(Activity activity) {
        // A full press, down and then up, is sent to the activity.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        Phone.frames(activity, () -> false, 200);
    }

    /**
     * Sends down, up, down, up at the view's centre, 60 ms apart. The last event is at t + 180,
     * and the shadow clock then moves on 400 ms.
     */
    private static void doubleTap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The down time stays t for all four events and the meta state is 0.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60 * i, actions[i], x, y, 0));
        }
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(400));
    }

    /**
     * values[0] is the matrix's x scale. For example, a drawable 1000 wide at scale 0.5 draws 500
     * pixels, which counts as zoomed in a 480-wide view. The + 1 absorbs rounding when the image
     * is fitted exactly.
     */
    private static boolean zoomed(android.widget.ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        android.graphics.drawable.Drawable drawable = image.getDrawable();
        // wider than the view: more than fitted
        return drawable.getIntrinsicWidth() * values[0] > image.getWidth() + 1;
    }

    private static int pageCount(MultiPageImageCaptureScenario scenario) {
        // The result's checked exceptions are wrapped in AssertionError so that this helper can be
        // called inside BooleanSupplier lambdas.
        try {
            return scenario.getResult().getPages().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Bitmap load(MultiPageImageCaptureScenario scenario, String page) {
        // Wraps checked exceptions in the same way as pageCount, for use inside polling lambdas.
        try {
            return scenario.getResult().loadImage(page);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
