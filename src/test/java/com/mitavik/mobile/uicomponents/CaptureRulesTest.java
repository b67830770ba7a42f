/*
 * Checks the rules the capture view relies on, without any camera: which back handler answers,
 * when autofocus is requested, when the unsure warning fires, and how a document boundary is
 * rotated and scaled. Each test builds its own objects. The unsure check reads time from
 * Robolectric's shadow clock, which the test advances.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.util.Size;

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData;
import com.mitavik.mobile.uicomponents.internal.scenario.image.ImageBoundaryConverter;
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.AutoFocusChecker;
import com.mitavik.mobile.uicomponents.internal.scenario.image.checks.SdkNotSureTooLongChecker;
import com.mitavik.mobile.uicomponents.internal.ui.boundary.Boundary;
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryData;
import com.mitavik.mobile.uicomponents.internal.ui.boundary.BoundaryScaler;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler;
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules under the capture: back handling, autofocus and unsure checks, boundary geometry. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    @Test
    public void backGoesToTheNewestHandlerOnly() {
        List<String> asked = new ArrayList<>();
        // List.add returns true, so screen handles back, while dialog negates it and declines; the
        // list records which handler was asked.
        BackHandler screen = () -> asked.add("screen");
        BackHandler dialog = () -> !asked.add("dialog");
        BackListener listener = new BackListener();
        assertFalse(listener.onBackPressed());
        listener.set(screen);
        listener.set(dialog);
        // Only the newest handler, dialog, is asked, and its false is the result; screen is not
        // tried.
        assertFalse(listener.onBackPressed());
        listener.remove(dialog);
        assertTrue(listener.onBackPressed());
        listener.set(dialog);
        // Setting screen again makes it the newest even though it was already set. The record
        // shows dialog asked once and screen twice.
        listener.set(screen);
        assertTrue(listener.onBackPressed());
        assertEquals("[dialog, screen, screen]", asked.toString());
    }

    @Test
    public void autofocusIsAskedOnTheThirdGoodFrameOfAStreakAndMustSucceedAfter() {
        AutoFocusChecker checker = new AutoFocusChecker();
        checker.setAutoFocus(true);
        for (int frame = 1; frame <= 4; frame++) {
            checker.commitAcceptableCondition();
            // Only the third acceptable frame in a row asks for autofocus; frames 1, 2 and 4 do
            // not.
            assertEquals("frame " + frame, frame == 3, checker.shouldRequestAutoFocus());
        }
        // the earlier success was cleared by the request
        assertFalse(checker.isAutoFocusSuccessful());
        checker.setAutoFocus(true);
        assertTrue(checker.isAutoFocusSuccessful());
        // A bad frame breaks the streak, so one good frame after it asks for nothing.
        checker.commitNotAcceptableCondition();
        checker.commitAcceptableCondition();
        assertFalse(checker.shouldRequestAutoFocus());
    }

    @Test
    public void unsureTooLongTellsOncePerRunOfGoodFrames() {
        SdkNotSureTooLongChecker checker = new SdkNotSureTooLongChecker(4000);
        checker.commitAcceptableCondition();
        // The second good frame does not restart the timing that the first one began.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3999));
        checker.commitAcceptableCondition();
        assertFalse(checker.isSdkNotSureTooLong());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // At 4000 ms the answer is true once; the next call returns false.
        assertTrue(checker.isSdkNotSureTooLong());
        assertFalse(checker.isSdkNotSureTooLong());
        checker.commitNotAcceptableCondition();
        // A bad frame ends the run, and the next good frame starts a new 4000 ms wait.
        checker.commitAcceptableCondition();
        assertFalse(checker.isSdkNotSureTooLong());
        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        assertTrue(checker.isSdkNotSureTooLong());
    }

    @Test
    public void theBoundaryIsTurnedWithTheSensorAndScaledToCoverTheView() {
        // a 640x480 landscape frame on a sensor turned a quarter: the upright page is 480x640
        Point[] frame = {new Point(100, 400), new Point(100, 50), new Point(500, 50), new Point(500, 400)};
        // Each (x, y) becomes (480 − y, x). So (100, 400) becomes (80, 100), now the top-left, and
        // (500, 400) becomes (80, 500), the bottom-left, and the list is reordered to start there.
        DocumentBoundaryData upright = ImageBoundaryConverter.INSTANCE.getDocumentBoundary(frame, new CameraPreviewInfo(640, 480, 90));
        assertEquals(480, upright.getSize().getWidth());
        // still bottom-left, top-left, top-right, bottom-right
        assertEquals("[(80, 500), (80, 100), (430, 100), (430, 500)]", upright.getDocumentBoundary().toString()
                .replaceAll("ImmutablePoint\\(x=(\\d+), y=(\\d+)\\)", "($1, $2)"));

        Boundary boundary = new Boundary(new Point(0, 0), new Point(400, 0), new Point(0, 300), new Point(400, 300));
        // wider view: the width sets the scale, the height overflows
        Boundary wide = BoundaryScaler.scaleBoundary(new BoundaryData(boundary, new Size(400, 300), new Point(0, 0)), new Size(1000, 500));
        assertEquals(new Point(1000, 750), wide.getBottomRight());
        // taller view: the height sets it; the camera's corner moves the points
        Boundary tall = BoundaryScaler.scaleBoundary(new BoundaryData(boundary, new Size(400, 300), new Point(10, 20)), new Size(500, 1200));
        assertEquals(new Point(1610, 20), tall.getTopRight());
    }
}
