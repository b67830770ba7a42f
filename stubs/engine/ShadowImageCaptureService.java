/*
 * Keeps the capture state on each shadowed service object, and every native call takes that
 * object's lock. A frame's quality is the standard deviation of every third luma byte, scaled so
 * that 128 gives 100 and capped there. A good frame extends the run and a bad one resets it, and a
 * run of three or more reports state 2, otherwise 1. The best good frame's bytes are copied,
 * returned by the result call together with its quality and boundary, and then the state is reset
 * as by close.
 */
package engine;

import android.content.Context;
import android.graphics.Point;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * The stand-in for the SDK's native document capture: each frame's page boundary is the bright
 * page against a darker ground, and its quality the spread of its luminance. Once three frames
 * in a row show the page clearly enough, the best of them is the result. The service's workers
 * call it at once, so each call holds the state alone.
 */
@Implements(className = "com.mitavik.mobile.rtr.ImageCaptureService")
public class ShadowImageCaptureService {
    static final int GOOD_QUALITY = 20;
    static final int FRAMES_FOR_RESULT = 3;

    private boolean requireEdges;
    private float documentWidth;
    private float documentHeight;
    private int goodFrames;
    private byte[] best;
    private int bestQuality = -1;
    private Point[] bestBoundary;

    @Implementation
    protected synchronized void nativeImageCaptureServiceInitialize(Context context, int orientation, int left, int top, int right, int bottom,
                                                       boolean isDocumentBorderRequired, float documentWidth, float documentHeight,
                                                       boolean metrics, float aspectRatioMin, float aspectRatioMax) {
        this.requireEdges = isDocumentBorderRequired;
        this.documentWidth = documentWidth;
        this.documentHeight = documentHeight;
        nativeImageCaptureServiceClose();
    }

    @Implementation
    protected synchronized Object nativeImageCaptureServiceAddImage(ByteBuffer buffer, int offset, int width, int height) {
        Point[] boundary = Frames.boundary(buffer, width, height, documentWidth, documentHeight);
        int quality = quality(buffer, width, height);
        boolean good = quality >= GOOD_QUALITY && (boundary != null || !requireEdges);
        goodFrames = good ? goodFrames + 1 : 0;
        if (good && quality > bestQuality) {
            bestQuality = quality;
            bestBoundary = boundary;
            best = new byte[buffer.capacity()];
            for (int i = 0; i < best.length; i++) best[i] = buffer.get(i);
        }
        return status(goodFrames >= FRAMES_FOR_RESULT ? 2 : 1, quality, boundary);
    }

    @Implementation
    protected synchronized Object nativeImageCaptureServiceGetResult(ByteBuffer buffer, int offset, int width, int height) {
        if (best == null) return null;
        for (int i = 0; i < Math.min(best.length, buffer.capacity()); i++) buffer.put(i, best[i]);
        Object result = status(2, bestQuality, bestBoundary);
        nativeImageCaptureServiceClose();
        return result;
    }

    @Implementation
    protected synchronized void nativeImageCaptureServiceClose() {
        goodFrames = 0;
        best = null;
        bestQuality = -1;
        bestBoundary = null;
    }

    /** The spread of the frame's luminance, 0 to 100. */
    static int quality(ByteBuffer nv21, int width, int height) {
        long sum = 0, squares = 0, n = 0;
        for (int i = 0; i < width * height; i += 3) {
            int luma = nv21.get(i) & 0xFF;
            sum += luma;
            squares += (long) luma * luma;
            n++;
        }
        double mean = (double) sum / Math.max(1, n);
        return (int) Math.min(100, Math.sqrt(Math.max(0, (double) squares / Math.max(1, n) - mean * mean)) * 100 / 128);
    }

    private static Object status(int state, int quality, Point[] boundary) {
        int[] p = new int[8];
        if (boundary != null) {
            for (int i = 0; i < 4; i++) {
                p[2 * i] = Math.max(1, boundary[i].x);
                p[2 * i + 1] = boundary[i].y;
            }
        }
        return ReflectionHelpers.callConstructor(statusClass(),
                ClassParameter.from(int.class, state), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, quality), ClassParameter.from(float.class, quality / 100f),
                ClassParameter.from(int.class, p[0]), ClassParameter.from(int.class, p[1]),
                ClassParameter.from(int.class, p[2]), ClassParameter.from(int.class, p[3]),
                ClassParameter.from(int.class, p[4]), ClassParameter.from(int.class, p[5]),
                ClassParameter.from(int.class, p[6]), ClassParameter.from(int.class, p[7]),
                ClassParameter.from(int.class, 0));
    }

    @SuppressWarnings("unchecked")
    private static Class<Object> statusClass() {
        try {
            return (Class<Object>) Class.forName("com.mitavik.mobile.rtr.ImageCaptureService$Status", true, ShadowImageCaptureService.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
