package com.mitavik.mobile.ocr4;

import java.nio.ByteBuffer;

/** A camera frame in NV21: the Y plane, then V and U interleaved. */
public class NV21Image {
    public final ByteBuffer buffer;
    public final int width;
    public final int height;
    /** The clockwise angle that turns the frame upright: 0, 90, 180 or 270. */
    public final int orientation;

    public NV21Image(ByteBuffer buffer, int width, int height, int orientation) throws ImageLoadingFailedException {
        if (buffer == null || width <= 0 || height <= 0) {
            throw new ImageLoadingFailedException("No frame");
        }
        // A full Y plane plus one V/U pair per 2x2 block: 640x480 needs 307200 + 153600 = 460800
        // bytes, and 5x3 needs 15 + 12 = 27.
        if (buffer.capacity() < width * height + ((width + 1) / 2) * 2 * ((height + 1) / 2)) {
            throw new ImageLoadingFailedException("The buffer is smaller than a " + width + "x" + height + " frame");
        }
        // Negative multiples pass this check.
        if (orientation % 90 != 0) {
            throw new ImageLoadingFailedException("Orientation must be a multiple of 90");
        }
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        // Brought into 0 to 359: -90 becomes 270 and 450 becomes 90.
        this.orientation = ((orientation % 360) + 360) % 360;
    }
}
