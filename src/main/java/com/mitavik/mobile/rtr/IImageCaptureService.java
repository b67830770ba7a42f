package com.mitavik.mobile.rtr;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Document capture on camera frames: each frame's status, and once a good frame is found, the
 * result with the document's boundary.
 */
public interface IImageCaptureService extends IRecognitionService {
    interface Callback extends IRecognitionService.Callback {
        /** result is null until a frame good enough to keep is found. */
        void onFrameProcessed(Status status, Result result);
    }

    interface ExtendedSettings extends IRecognitionService.ExtendedSettings {
    }

    /**
     * Unknown marks blocks not classified as text.
     */
    enum QualityAssessmentForOcrBlockType {
        Text,
        Unknown
    }

    /**
     * The Rect is stored as given, not copied.
     */
    class QualityAssessmentForOcrBlock {
        public final QualityAssessmentForOcrBlockType Type;
        public final int Quality;
        public final Rect Rect;

        public QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType type, int quality, Rect rect) {
            Type = type;
            Quality = quality;
            Rect = rect;
        }
    }

    class Status {
        /** The shift of this frame from the previous one. */
        public final Point Delta;
        public final int ImageQuality;
        /** Null when no document is found. */
        public final Point[] DocumentBoundary;
        public final QualityAssessmentForOcrBlock[] Blocks;

        /**
         * Arrays and Points are stored as given, not copied.
         */
        public Status(Point delta, int imageQuality, Point[] documentBoundary, QualityAssessmentForOcrBlock[] blocks) {
            Delta = delta;
            ImageQuality = imageQuality;
            DocumentBoundary = documentBoundary;
            Blocks = blocks;
        }
    }

    class Result {
        /** The captured frame in NV21. */
        public final ByteBuffer ImageBuffer;
        /**
         * The frame's size; an NV21 buffer holds width * height * 3 / 2 bytes, so 640 x 480 gives
         * 460800.
         */
        public final int ImageWidth;
        public final int ImageHeight;
        public final Point[] DocumentBoundary;
        public final float DocumentWidth;
        public final float DocumentHeight;
        public final QualityAssessmentForOcrBlock[] Blocks;

        /**
         * The buffer and arrays are stored as given; the buffer is not copied.
         */
        public Result(ByteBuffer imageBuffer, int imageWidth, int imageHeight, Point[] documentBoundary,
                      float documentWidth, float documentHeight, QualityAssessmentForOcrBlock[] blocks) {
            ImageBuffer = imageBuffer;
            ImageWidth = imageWidth;
            ImageHeight = imageHeight;
            DocumentBoundary = documentBoundary;
            DocumentWidth = documentWidth;
            DocumentHeight = documentHeight;
            Blocks = blocks;
        }
    }

    /** The expected document size in mm; 0 x 0 means any. */
    void setDocumentSize(float width, float height);

    void setAspectRatioMin(float aspectRatio);

    void setAspectRatioMax(float aspectRatio);

    @Override
    ExtendedSettings getExtendedSettings();
}
