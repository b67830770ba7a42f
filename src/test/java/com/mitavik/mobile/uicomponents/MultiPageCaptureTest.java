package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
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
        Object scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        return ReflectionHelpers.getField(scenario, "engine");
    }

    private static MultiPageImageCaptureScenario use(CaptureExampleActivity activity, MultiPageImageCaptureScenario.Builder builder) {
        MultiPageImageCaptureScenario scenario = builder.build();
        scenario.setCallback(activity);
        Phone.view(activity).setCaptureScenario(scenario);
        return scenario;
    }

    private static String counter(Activity activity) {
        return Phone.text(activity.findViewById(R.id.uic_image_capture_page_viewer));
    }

    /** The page viewer's title, empty while it is not shown. */
    private static String viewer(Activity activity) {
        View title = activity.findViewById(R.id.uic_page_text);
        return title != null && title.isShown() ? Phone.text(title) : "";
    }

    @Test
    public void pagesAreCapturedByHandAndAutomaticallyUpToTheLimit() throws Exception {
        CaptureExampleActivity activity = Phone.start();
        MultiPageImageCaptureScenario scenario = use(activity, new MultiPageImageCaptureScenario.Builder(engine(activity), activity).setRequiredPageCount(2));
        scenario.setAutoCaptureEnabled(false);
        Phone.frames(activity, () -> false, 500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.uic_image_capture_page_viewer).getVisibility());
        host.DeviceCamera.frameFor(Phone.camera(activity), Phone.page()); // held up, no frames shown
        activity.findViewById(R.id.uic_image_capture_capture_image_manually_button).performClick();
        assertTrue(Phone.frames(activity, () -> counter(activity).equals("1 / 2"), 20_000));
        assertEquals(1, scenario.getResult().getPages().size());

        scenario.setAutoCaptureEnabled(true);
        assertTrue(Phone.hold(activity, Phone.page(), () -> viewer(activity).equals("Page 2 of 2"), 20_000));
        assertEquals(2, scenario.getResult().getPages().size());
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Phone.frames(activity, () -> false, 200);
    }

    @Test
    public void theViewerSwipesRotatesCropsDeletesAndFinishes() throws Exception {
        CaptureExampleActivity activity = Phone.start(true);
        MultiPageImageCaptureScenario scenario = ReflectionHelpers.getField(Phone.presenter(activity), "scenario");
        assertTrue(Phone.hold(activity, Phone.page(), () -> counter(activity).startsWith("2"), 20_000));
        tap(activity, R.id.uic_image_capture_page_viewer);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 2 of 2"), 5_000));
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.uic_multipage_image_capture_pages);
        pager.setCurrentItem(0);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 2"), 5_000));

        String first = scenario.getResult().getPages().get(0);
        Bitmap before = scenario.getResult().loadImage(first);
        tap(activity, R.id.uic_multipage_image_capture_rotate_page_btn);
        assertTrue(Phone.frames(activity, () -> {
            Bitmap turned = load(scenario, first);
            return turned.getWidth() == before.getHeight() && turned.getHeight() == before.getWidth();
        }, 5_000));

        // the crop editor: the detected boundary, accepted, crops the page anew
        tap(activity, R.id.uic_multipage_image_capture_crop_page_btn);
        assertTrue(Phone.frames(activity, () -> activity.findViewById(R.id.uic_crop_view) != null, 5_000));
        tap(activity, R.id.uic_crop_auto_button);
        tap(activity, R.id.uic_crop_accept_button);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 2"), 5_000));

        tap(activity, R.id.uic_multipage_image_capture_delete_page_btn);
        Await.clickDialog(android.R.id.button1);
        assertTrue(Phone.frames(activity, () -> viewer(activity).equals("Page 1 of 1"), 5_000));

        tap(activity, R.id.uic_multipage_image_capture_done_btn);
        assertTrue(Phone.frames(activity, () -> Await.dialog() != null, 5_000));
        assertEquals("Finished with 1 pages", Await.dialogMessage());
    }

    private static Bitmap load(MultiPageImageCaptureScenario scenario, String page) {
        try {
            return scenario.getResult().loadImage(page);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
