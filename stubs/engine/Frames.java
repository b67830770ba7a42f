package engine;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * Part of the stand-in for the SDK's native engine: camera frames, through the SDK's own imaging
 * (ImagingCoreAPI): NV21 to an upright bitmap, and the plain document boundary.
 */
final class Frames {
    private static final String IMAGING = "com.mitavik.mobile.rtr.ImagingCoreAPI";

    private Frames() {
    }

    private static Class<?> imaging() {
        try {
            return Class.forName(IMAGING, true, Frames.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Bitmap upright(ByteBuffer nv21, int width, int height, int orientation) {
        Bitmap frame = ReflectionHelpers.callStaticMethod(imaging(), "nv21ToBitmap",
                ClassParameter.from(ByteBuffer.class, nv21), ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
        return ReflectionHelpers.callStaticMethod(imaging(), "rotate",
                ClassParameter.from(Bitmap.class, frame), ClassParameter.from(int.class, orientation));
    }

    /** The page's corners in the frame (bottom-left, top-left, top-right, bottom-right), or null. */
    static Point[] boundary(ByteBuffer nv21, int width, int height, float documentWidth, float documentHeight) {
        return ReflectionHelpers.callStaticMethod(imaging(), "detectDocumentBoundary",
                ClassParameter.from(Bitmap.class, upright(nv21, width, height, 0)),
                ClassParameter.from(float.class, documentWidth), ClassParameter.from(float.class, documentHeight));
    }

    /** YUV_420_888 planes to one NV21 frame: Y, then V and U interleaved; rows as wide as the frame. */
    static void toNv21(ByteBuffer out, ByteBuffer y, ByteBuffer u, ByteBuffer v, int frameSize) {
        int size = Math.min(frameSize, Math.min(out.capacity(), y.capacity()));
        for (int i = 0; i < size; i++) out.put(i, y.get(i));
        boolean interleaved = v.capacity() > frameSize / 4 + 1;
        int pixelStride = interleaved ? 2 : 1;
        int pairs = (out.capacity() - frameSize) / 2;
        for (int i = 0; i < pairs; i++) {
            int index = i * pixelStride;
            if (index >= v.capacity() || index >= u.capacity()) break;
            out.put(frameSize + 2 * i, v.get(index));
            out.put(frameSize + 2 * i + 1, u.get(index));
        }
    }
}
