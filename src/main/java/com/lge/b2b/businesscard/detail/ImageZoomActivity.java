/*
 * Shows the decoded image in an ImageView driven by a single Matrix. fit() sets a centred
 * whole-image scale and records it as fitScale. zoom() scales about a point, kept between fitScale
 * and MAX_SCALE times it, and a scroll translates the matrix directly. After every zoom or pan,
 * apply() moves the matrix back so the image is centred or covers the view on each axis. Touches
 * go to the pinch detector first and reach the tap-and-scroll detector only while no pinch is in
 * progress.
 */
package com.lge.b2b.businesscard.detail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;

/**
 * The card image at full size ("cart_image_path"), fitted to the screen, with pinch and
 * double-tap zoom and panning.
 */
public class ImageZoomActivity extends BaseActivity {
    /**
     * The cap is relative to fitScale: with fitScale 0.4, the largest scale is 2.0.
     */
    static final float MAX_SCALE = 5f;
    /**
     * Multiplies the current scale, still subject to the cap in zoom.
     */
    static final float DOUBLE_TAP_SCALE = 2.5f;

    ImageView img_zoom;
    final Matrix matrix = new Matrix();
    /**
     * The value 1 holds only until fit runs on the first layout with a real size.
     */
    float fitScale = 1f;
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        setButtonLeft();
        img_zoom = findViewById(R.id.img_zoom);
        bitmap = decode(getIntent().getStringExtra("cart_image_path"));
        // With no bitmap, no matrix mode or listeners are set, because fit and apply both read the
        // bitmap.
        if (bitmap == null) return;
        img_zoom.setImageBitmap(bitmap);
        img_zoom.setScaleType(ImageView.ScaleType.MATRIX);
        img_zoom.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Refits only when the size changes, such as on the first real layout or a
                // rotation, so relayouts at the same size keep the user's zoom.
                if (r - l != or - ol || b - t != ob - ot) fit();
            }
        });
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin treats float drift as still fitted. A zoomed image returns to fit;
                // a fitted one zooms in about the tap.
                if (scale() > fitScale * 1.01f) {
                    fit();
                } else {
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances run opposite to the finger's movement, so they are negated.
                matrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
        img_zoom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                // While two fingers pinch, their motion does not also count as a pan or tap.
                if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
                // Returning true claims the whole gesture, so the later move and up events keep
                // arriving.
                return true;
            }
        });
    }

    /** Decodes the file no larger than about twice the screen, to stay within memory. */
    private Bitmap decode(String path) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decode only fills outWidth and outHeight and allocates no pixels.
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int limit = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > limit) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    float scale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only X is read; every scale here is uniform and there is no rotation, so X equals Y.
        return values[Matrix.MSCALE_X];
    }

    /** The whole image in the view, centred. */
    void fit() {
        int w = img_zoom.getWidth(), h = img_zoom.getHeight();
        // Before layout the size is zero; the layout listener calls fit again once there is a
        // size.
        if (w == 0 || h == 0) return;
        // For example, a 1000x1500 view and a 2000x1000 bitmap give min(0.5, 1.5) = 0.5. The image
        // is then 1000x500 and is moved down by 500 to centre it.
        fitScale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((w - bitmap.getWidth() * fitScale) / 2, (h - bitmap.getHeight() * fitScale) / 2);
        img_zoom.setImageMatrix(matrix);
    }

    void zoom(float factor, float x, float y) {
        // The target scale is clamped, and the factor is recomputed so postScale lands exactly on
        // it. With fitScale 0.4, scale 1.8 and factor 2.5, the target 4.5 is clamped to 2.0 and
        // the factor becomes 2.0 / 1.8.
        float target = Math.max(fitScale, Math.min(fitScale * MAX_SCALE, scale() * factor));
        factor = target / scale();
        matrix.postScale(factor, factor, x, y);
        apply();
    }

    /** Keeps the image on screen: centred where it is smaller than the view, edge to edge where larger. */
    private void apply() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        int w = img_zoom.getWidth(), h = img_zoom.getHeight();
        // An image narrower than the view is centred. A wider one is shifted only as far as needed
        // to close a gap: with w 1000, left 100 and right 2100, dx is -100, which puts the left
        // edge at 0.
        float dx = rect.width() <= w ? (w - rect.width()) / 2 - rect.left : Math.min(0, -rect.left) + Math.max(0, w - rect.right);
        float dy = rect.height() <= h ? (h - rect.height()) / 2 - rect.top : Math.min(0, -rect.top) + Math.max(0, h - rect.bottom);
        matrix.postTranslate(dx, dy);
        img_zoom.setImageMatrix(matrix);
    }
}
