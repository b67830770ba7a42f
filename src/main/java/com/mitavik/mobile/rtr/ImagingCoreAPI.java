/*
 * Carries out imaging in plain Java over Bitmap pixel arrays. Loading either copies a bitmap at
 * angle 0 or converts an NV21 frame to ARGB while keeping its angle; rotation only changes the
 * stored angle, so the pixels are turned just once, in toBitmap. Detection thresholds a
 * scaled-down luma grid with Otsu's method and returns the extreme corners of the largest bright
 * region. Cropping maps that quadrangle onto a rectangle through a homography solved by
 * Gauss–Jordan elimination. Export writes each page straight to the stream as JPEG.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.mitavik.mobile.rtr.IImagingCoreAPI.ExportOperation.Compression;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Imaging on Android bitmaps. An image keeps its pixels as loaded, with the clockwise angle that
 * turns them upright; detection and cropping work on the pixels as loaded, and toBitmap gives the
 * upright result. Boundaries are 4 points: bottom-left, top-left, top-right, bottom-right.
 */
class ImagingCoreAPI implements IImagingCoreAPI {
    private static final Compression DEFAULT_COMPRESSION = Compression.Normal;
    /** Detection looks at the image scaled down to about this many pixels on its longer side. */
    private static final int DETECTION_SIZE = 256;

    /**
     * The engine argument is not kept; the object holds no state, which is why close has nothing
     * to release.
     */
    ImagingCoreAPI(EngineImpl engine) {
    }

    static class ImageImpl implements Image {
        Bitmap bitmap;
        int orientation;

        ImageImpl(Bitmap bitmap, int orientation) {
            this.bitmap = bitmap;
            this.orientation = orientation;
        }

        @Override
        public Bitmap toBitmap() {
            // At angle 0 this returns the image's own bitmap, not a copy, so drawing on the result
            // changes the image; at any other angle a new bitmap is built.
            return rotate(bitmap, orientation);
        }

        @Override
        public void close() {
            bitmap = null;
        }
    }

    @Override
    public Image loadImage(Bitmap bitmap) {
        // The copy is mutable ARGB_8888, so later operations never touch the caller's bitmap and
        // getPixels always yields 32-bit ARGB.
        return new ImageImpl(bitmap.copy(Bitmap.Config.ARGB_8888, true), 0);
    }

    @Override
    public Image loadImage(ByteBuffer nv21, int width, int height, int orientation) {
        // The orientation is stored without being checked; a value that is not a multiple of 90
        // only throws later, when toBitmap or a rotation normalizes it.
        return new ImageImpl(nv21ToBitmap(nv21, width, height), orientation);
    }

    @Override
    public RotateOperation createRotateOperation() {
        return new RotateOperation() {
            @Override
            public void apply(Image image) {
                ImageImpl impl = (ImageImpl) image;
                // Rotations add up: an image at 270 rotated by 180 gives 450, which normalizes to
                // 90. An Angle that is not a multiple of 90 throws here and leaves the image
                // unchanged.
                impl.orientation = normalizedAngle(impl.orientation + Angle);
            }
        };
    }

    @Override
    public DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation() {
        return new DetectDocumentBoundaryOperation() {
            @Override
            public void apply(Image image) {
                // Detection runs on the unrotated pixels, so the points are in as-loaded
                // coordinates, which is what CropOperation expects.
                DocumentBoundary = detectDocumentBoundary(((ImageImpl) image).bitmap, DocumentWidth, DocumentHeight);
            }
        };
    }

    @Override
    public CropOperation createCropOperation() {
        return new CropOperation() {
            @Override
            public void apply(Image image) {
                if (DocumentBoundary == null || DocumentBoundary.length != 4) {
                    throw new IllegalArgumentException("DocumentBoundary must hold 4 points");
                }
                ImageImpl impl = (ImageImpl) image;
                // Only the pixels are replaced; the stored angle stays, so toBitmap still turns
                // the cropped page upright.
                impl.bitmap = crop(impl.bitmap, DocumentBoundary, DocumentWidth, DocumentHeight);
            }
        };
    }

    @Override
    public ExportOperation createExportToJpgOperation(final OutputStream stream) {
        ExportOperation operation = new ExportOperation() {
            @Override
            public void addPage(Bitmap page) {
                // Quality is read on every call, so Compression may be changed between pages;
                // successive pages are written one after another onto the same stream.
                page.compress(Bitmap.CompressFormat.JPEG, quality(Compression), stream);
            }

            @Override
            public void close() {
                try {
                    // The stream is flushed but left open for its owner to close; the IOException
                    // is wrapped because this close declares no checked exception.
                    stream.flush();
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // This default gives JPEG quality 80 until the caller sets Compression.
        operation.Compression = DEFAULT_COMPRESSION;
        return operation;
    }

    @Override
    public void close() {
    }

    /** JPEG quality: low compression keeps the most detail. */
    static int quality(Compression compression) {
        // Low gives 95, High gives 60, and Normal falls to the default, 80; a null Compression
        // makes the switch throw NullPointerException.
        switch (compression) {
            case Low:
                return 95;
            case High:
                return 60;
            default:
                return 80;
        }
    }

    static int normalizedAngle(int angle) {
        if (angle % 90 != 0) {
            throw new IllegalArgumentException("Angle must be a multiple of 90");
        }
        // Java's % keeps the sign, so 360 is added before the second %: -90 gives -90, then 270,
        // then 270; 450 gives 90.
        return ((angle % 360) + 360) % 360;
    }

    static Bitmap rotate(Bitmap source, int angle) {
        angle = normalizedAngle(angle);
        if (angle == 0) {
            return source;
        }
        int w = source.getWidth(), h = source.getHeight();
        int[] in = new int[w * h];
        source.getPixels(in, 0, w, 0, 0, w, h);
        int outWidth = angle == 180 ? w : h;
        int outHeight = angle == 180 ? h : w;
        // The pixel count is the same for every angle, so w * h sizes the output even when the
        // sides swap.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ox, oy;
                // At 90 clockwise, source (x, y) moves to column h-1-y, row x: in a 3x2 image the
                // top-left pixel (0,0) lands at (1,0), the top-right corner of the 2x3 result. At
                // 270 it moves to (y, w-1-x), so (0,0) lands at (0,2), the bottom-left.
                if (angle == 90) {
                    ox = h - 1 - y;
                    oy = x;
                } else if (angle == 180) {
                    ox = w - 1 - x;
                    oy = h - 1 - y;
                } else {
                    ox = y;
                    oy = w - 1 - x;
                }
                out[oy * outWidth + ox] = in[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    static Bitmap nv21ToBitmap(ByteBuffer nv21, int width, int height) {
        // NV21 holds the full Y plane, then one row of interleaved V,U bytes for every two pixel
        // rows, each row padded to an even width. For example, width 5 and height 3 give uvRowSize
        // 6 and 2 chroma rows, so 15 + 12 = 27 bytes.
        int uvRowSize = ((width + 1) / 2) * 2;
        byte[] data = new byte[width * height + uvRowSize * ((height + 1) / 2)];
        // The duplicate has its own position, so the caller's buffer is left as it was; rewind
        // makes the read start at byte 0. If the buffer is short, the rest of the array stays
        // zero.
        ByteBuffer source = nv21.duplicate();
        source.rewind();
        source.get(data, 0, Math.min(data.length, source.remaining()));
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int uvRow = width * height + (y / 2) * uvRowSize;
            for (int x = 0; x < width; x++) {
                int luma = data[y * width + x] & 0xFF;
                // Each V,U pair is shared by two columns; clearing the low bit points both x = 4
                // and x = 5 at the same pair, with V stored first.
                int uv = uvRow + (x & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                // This is the full-range YCbCr-to-RGB conversion, with chroma centred on 128.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Each channel is rounded and held to 0..255, so 270.6 becomes 255 and -3.2 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * The bright page against a darker ground: the largest connected region brighter than the
     * Otsu threshold, and its four extreme corners. Null when no such region stands out, or when
     * it is not in the proportions of documentWidth x documentHeight (given as more than 0).
     */
    static Point[] detectDocumentBoundary(Bitmap bitmap, float documentWidth, float documentHeight) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // For 1024x768, step is 4, which gives a 256x192 grid; for images with no side longer than
        // 511, step is 1 and every pixel is used.
        int step = Math.max(1, Math.max(w, h) / DETECTION_SIZE);
        int gw = w / step, gh = h / step;
        if (gw < 4 || gh < 4) return null;
        int[] row = new int[w];
        int[] luma = new int[gw * gh];
        int[] histogram = new int[256];
        for (int gy = 0; gy < gh; gy++) {
            // Each grid cell is sampled at its centre row and column, step/2 into the cell, which
            // always stays inside the bitmap because gw = w / step and gh = h / step.
            bitmap.getPixels(row, 0, w, 0, gy * step + step / 2, w, 1);
            for (int gx = 0; gx < gw; gx++) {
                int c = row[gx * step + step / 2];
                // Integer luma with weights of 0.299, 0.587 and 0.114, so white gives
                // (255*1000)/1000 = 255.
                int l = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                luma[gy * gw + gx] = l;
                histogram[l]++;
            }
        }
        int threshold = otsuThreshold(histogram, gw * gh);
        boolean[] seen = new boolean[gw * gh];
        int[] best = null;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Breadth-first flood fill over 4-connected cells brighter than the threshold; cells are
        // marked seen when queued, so each cell is visited once.
        for (int start = 0; start < luma.length; start++) {
            if (seen[start] || luma[start] <= threshold) continue;
            // corners of this region: min x+y, max x-y, max x+y, min x-y, and its size
            int[] region = {Integer.MAX_VALUE, -1, Integer.MIN_VALUE, -1, Integer.MIN_VALUE, -1, Integer.MAX_VALUE, -1, 0};
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int x = i % gw, y = i / gw;
                region[8]++;
                // With y growing downward, min x+y is the top-left, max x-y the top-right, max x+y
                // the bottom-right and min x-y the bottom-left; the strict comparisons keep the
                // first cell reached on a tie.
                if (x + y < region[0]) { region[0] = x + y; region[1] = i; }
                if (x - y > region[2]) { region[2] = x - y; region[3] = i; }
                if (x + y > region[4]) { region[4] = x + y; region[5] = i; }
                if (x - y < region[6]) { region[6] = x - y; region[7] = i; }
                int[] next = {x > 0 ? i - 1 : -1, x < gw - 1 ? i + 1 : -1, y > 0 ? i - gw : -1, y < gh - 1 ? i + gw : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && luma[n] > threshold) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            // Strict > keeps the earlier region when two have the same size.
            if (best == null || region[8] > best[8]) best = region;
        }
        // The region must cover 5% to 95% of the grid: for 256x192 = 49152 cells, that means 2457
        // to 46694 cells. A frame of uniform brightness gives threshold 0, a single region of
        // 100%, and so null.
        if (best == null || best[8] < luma.length / 20 || best[8] > luma.length * 95 / 100) return null;
        Point topLeft = gridPoint(best[1], gw, step);
        Point topRight = gridPoint(best[3], gw, step);
        Point bottomRight = gridPoint(best[5], gw, step);
        Point bottomLeft = gridPoint(best[7], gw, step);
        Point[] boundary = {bottomLeft, topLeft, topRight, bottomRight};
        if (documentWidth > 0 && documentHeight > 0) {
            double width = (distance(topLeft, topRight) + distance(bottomLeft, bottomRight)) / 2;
            double height = (distance(topLeft, bottomLeft) + distance(topRight, bottomRight)) / 2;
            // Both ratios are long side over short side, so a page counts whether it lies in
            // portrait or landscape. For 210x297 the expected ratio is about 1.414, and found must
            // fall within 1.061..1.768; Math.max(1, …) prevents division by zero.
            double found = Math.max(width, height) / Math.max(1, Math.min(width, height));
            double expected = Math.max(documentWidth, documentHeight) / Math.min(documentWidth, documentHeight);
            if (Math.abs(found / expected - 1) > 0.25) return null;
        }
        return boundary;
    }

    private static Point gridPoint(int index, int gridWidth, int step) {
        return new Point((index % gridWidth) * step + step / 2, (index / gridWidth) * step + step / 2);
    }

    /**
     * Picks the threshold that maximizes the between-class variance, computed as countBelow *
     * countAbove * (mean difference)² without the constant divisor. The loop stops once every cell
     * lies below, so a histogram with only one value returns 0.
     */
    private static int otsuThreshold(int[] histogram, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * histogram[i];
        long sumBelow = 0;
        int countBelow = 0, threshold = 0;
        double bestVariance = -1;
        for (int t = 0; t < 256; t++) {
            countBelow += histogram[t];
            if (countBelow == 0) continue;
            int countAbove = total - countBelow;
            if (countAbove == 0) break;
            sumBelow += (long) t * histogram[t];
            double meanBelow = (double) sumBelow / countBelow;
            double meanAbove = (double) (sum - sumBelow) / countAbove;
            // Casting the first factor to double keeps the count product from overflowing int.
            double variance = (double) countBelow * countAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = t;
            }
        }
        return threshold;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Maps the quadrangle onto an upright rectangle by the perspective transform through its four
     * corners, sampling the source bilinearly.
     */
    static Bitmap crop(Bitmap source, Point[] boundary, float documentWidth, float documentHeight) {
        Point bottomLeft = boundary[0], topLeft = boundary[1], topRight = boundary[2], bottomRight = boundary[3];
        // Each dimension takes the longer of its two opposite sides, so the output loses no
        // resolution along the shorter edge.
        double width = Math.max(distance(topLeft, topRight), distance(bottomLeft, bottomRight));
        double height = Math.max(distance(topLeft, bottomLeft), distance(topRight, bottomRight));
        if (documentWidth > 0 && documentHeight > 0) {
            // The ratio keeps the page's long side along whichever measured side is longer, and
            // height then follows from width. For example, width 400, height 560 and 210x297 give
            // ratio 0.707, so height becomes about 566.
            double ratio = width >= height ? Math.max(documentWidth, documentHeight) / Math.min(documentWidth, documentHeight)
                    : Math.min(documentWidth, documentHeight) / Math.max(documentWidth, documentHeight);
            height = width / ratio;
        }
        int outWidth = Math.max(1, (int) Math.round(width));
        int outHeight = Math.max(1, (int) Math.round(height));
        // The map goes from output corners to source corners, so each output pixel pulls its own
        // source sample and the result has no holes.
        double[] h = homography(new double[]{0, 0, outWidth, 0, outWidth, outHeight, 0, outHeight},
                new double[]{topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y});
        int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
        int[] in = new int[sourceWidth * sourceHeight];
        source.getPixels(in, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] out = new int[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                double d = h[6] * x + h[7] * y + 1;
                double sx = (h[0] * x + h[1] * y + h[2]) / d;
                double sy = (h[3] * x + h[4] * y + h[5]) / d;
                out[y * outWidth + x] = sample(in, sourceWidth, sourceHeight, sx, sy);
            }
        }
        return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int sample(int[] pixels, int w, int h, double x, double y) {
        // Coordinates are held inside the image, so points that fall outside repeat the edge
        // pixels.
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        double fx = x - x0, fy = y - y0;
        int result = 0xFF000000;
        // Shifts of 0, 8 and 16 interpolate blue, green and red; alpha is always opaque.
        for (int shift = 0; shift <= 16; shift += 8) {
            double top = ((pixels[y0 * w + x0] >> shift) & 0xFF) * (1 - fx) + ((pixels[y0 * w + x1] >> shift) & 0xFF) * fx;
            double bottom = ((pixels[y1 * w + x0] >> shift) & 0xFF) * (1 - fx) + ((pixels[y1 * w + x1] >> shift) & 0xFF) * fx;
            result |= ((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
        }
        return result;
    }

    /** The 8 coefficients of the projective map that takes the points from onto the points to. */
    private static double[] homography(double[] from, double[] to) {
        // Each corner pair gives two linear equations in h0..h7, with h8 fixed at 1, which makes
        // an 8x9 augmented matrix.
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double x = from[2 * i], y = from[2 * i + 1], u = to[2 * i], v = to[2 * i + 1];
            a[2 * i] = new double[]{x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            a[2 * i + 1] = new double[]{0, 0, 0, x, y, 1, -v * x, -v * y, v};
        }
        // Gauss–Jordan elimination with partial pivoting: the row with the largest entry is moved
        // up, then the column is cleared in every other row. A near-zero pivot, from coincident or
        // collinear corners, throws.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int r = col + 1; r < 8; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            if (Math.abs(a[col][col]) < 1e-12) {
                throw new IllegalArgumentException("DocumentBoundary is degenerate");
            }
            for (int r = 0; r < 8; r++) {
                if (r == col) continue;
                double f = a[r][col] / a[col][col];
                for (int c = col; c < 9; c++) a[r][c] -= f * a[col][c];
            }
        }
        double[] result = new double[8];
        for (int i = 0; i < 8; i++) result[i] = a[i][8] / a[i][i];
        return result;
    }
}
