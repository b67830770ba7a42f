/*
 * Opens the zoom screen on a 2000 by 1200 JPEG in the cache folder and reads the horizontal scale
 * of the image matrix. At first the image must fit the view's width. A double tap must more than
 * double the scale, and a second double tap must bring it back to the fit scale.
 */
package com.lge.b2b.businesscard.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageZoomActivityTest {
    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale entry of the 3 by 3 matrix: the factor from image
        // pixels to view pixels.
        return values[Matrix.MSCALE_X];
    }

    private static void tap(ImageView view, long time) {
        // Taps at the view's centre, with down and up 50 ms apart. Both events share the same
        // downTime, so they form one gesture.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showsTheWholeImageAndDoubleTapZoomsInAndBack() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class).putExtra("cart_image_path", file.getPath());
        ImageZoomActivity activity = Robolectric.buildActivity(ImageZoomActivity.class, intent).setup().get();
        Await.idle();
        ImageView image = activity.findViewById(R.id.img_zoom);
        float fit = scale(image);
        // A fit to width means the width equals the image width times the scale. For a view 1000
        // pixels wide, the scale would be 0.5, and 2000 * 0.5 = 1000, within one pixel.
        assertEquals(image.getWidth(), image.getDrawable().getIntrinsicWidth() * fit, 1f);

        long now = SystemClock.uptimeMillis();
        // Taps 150 ms apart form a double tap. The next pair starts 850 ms later, so it is read as
        // a new double tap rather than as a third tap.
        tap(image, now);
        tap(image, now + 150);
        assertTrue(scale(image) > fit * 2);
        tap(image, now + 1000);
        tap(image, now + 1150);
        assertEquals(fit, scale(image), 0.001f);
    }
}
