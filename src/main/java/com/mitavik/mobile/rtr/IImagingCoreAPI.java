package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Operations on still images. An operation is set up through its public fields and applied to a
 * loaded {@link Image}, which it changes in place.
 */
public interface IImagingCoreAPI extends AutoCloseable {
    interface Image extends AutoCloseable {
        /** The image as it stands after the operations applied so far. */
        Bitmap toBitmap();

        @Override
        void close();
    }

    /** Rotates clockwise by Angle degrees: 0, 90, 180 or 270. */
    abstract class RotateOperation {
        /**
         * ImagingCoreAPI takes any multiple of 90, negative or past 360, and adds it to the
         * image's angle; other values throw IllegalArgumentException.
         */
        public int Angle;

        public abstract void apply(Image image);
    }

    /**
     * Finds the document's four corners. DocumentWidth and DocumentHeight give its size (any unit,
     * for its proportions), or 0 for any size; DocumentBoundary is null when none is found.
     */
    abstract class DetectDocumentBoundaryOperation {
        public float DocumentWidth;
        public float DocumentHeight;
        /**
         * Set by apply. In ImagingCoreAPI it holds 4 points, bottom-left, top-left, top-right and
         * bottom-right, in pixels of the image as loaded.
         */
        public Point[] DocumentBoundary;

        public abstract void apply(Image image);
    }

    /**
     * Cuts out the quadrangle DocumentBoundary and straightens it into a rectangle, in the
     * proportions of DocumentWidth x DocumentHeight when they are given.
     */
    abstract class CropOperation {
        public Point[] DocumentBoundary;
        public float DocumentWidth;
        public float DocumentHeight;

        public abstract void apply(Image image);
    }

    /** Writes pages as JPEG to the stream; the output is complete once closed. */
    abstract class ExportOperation implements AutoCloseable {
        public enum Compression {
            Low,
            Normal,
            High
        }

        /**
         * Read at each addPage, so a change applies only to the pages added after it.
         */
        public Compression Compression;

        public abstract void addPage(Bitmap page);

        @Override
        public abstract void close();
    }

    /**
     * ImagingCoreAPI copies the bitmap, so later changes to either one do not reach the other.
     */
    Image loadImage(Bitmap bitmap);

    /** An NV21 frame; orientation is the clockwise angle that turns it upright. */
    Image loadImage(ByteBuffer nv21, int width, int height, int orientation);

    RotateOperation createRotateOperation();

    DetectDocumentBoundaryOperation createDetectDocumentBoundaryOperation();

    CropOperation createCropOperation();

    ExportOperation createExportToJpgOperation(OutputStream stream);

    @Override
    void close();
}
