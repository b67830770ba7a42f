/*
 * Synchronous data extraction from one Bitmap. extractDataFromImage returns the fields found as
 * DataField trees. While it works, it reports progress, warnings, the detected text orientation
 * and errors through the Callback. Languages, profile, thread count and named properties are set
 * through the three settings objects, and close ends the use of the API.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/** Data extraction from a still image; the profile is "BusinessCards". */
public interface IDataCaptureCoreAPI {
    interface Callback {
        /** Return true to stop the extraction. */
        boolean onProgress(int percent, Warning warning);

        /**
         * The detected rotation of the text, in degrees.
         */
        void onTextOrientationDetected(int degrees);

        void onError(Exception e);
    }

    enum Warning {
        ProbablyLowQualityImage,
        RecognitionIsSlow,
        TextTooSmall,
        WrongLanguage,
        ProbablyWrongLanguage
    }

    interface DataCaptureSettings {
        /**
         * Varargs, so one or several languages can be passed in a single call.
         */
        void setRecognitionLanguage(Language... languages);

        void setProfile(String profile);

        void setTextOrientationDetectionEnabled(Boolean enabled);
    }

    interface ProcessingSettings {
        int getProcessingThreadsCount();

        void setProcessingThreadsCount(int count);
    }

    interface ExtendedSettings {
        void setNamedProperty(String name, Object value);
    }

    /**
     * One extracted field. Components holds its sub-fields, so a result is a tree, and CharInfo
     * gives per-character detail.
     */
    class DataField {
        public final String Id;
        public final String Name;
        public final String Text;
        public final Point[] Quadrangle;
        public final CharInfo[] CharInfo;
        public final DataField[] Components;

        /**
         * The arrays are stored as given, not copied.
         */
        public DataField(String id, String name, String text, Point[] quadrangle, CharInfo[] charInfo, DataField[] components) {
            Id = id;
            Name = name;
            Text = text;
            Quadrangle = quadrangle;
            CharInfo = charInfo;
            Components = components;
        }
    }

    /**
     * A character's axis-aligned box together with its quadrangle and its attribute bits.
     */
    class CharInfo {
        public final Rect Rect;
        public final Point[] Quadrangle;
        public final int Attributes;

        public CharInfo(Rect rect, Point[] quadrangle, int attributes) {
            Rect = rect;
            Quadrangle = quadrangle;
            Attributes = attributes;
        }
    }

    /**
     * Blocks until extraction finishes and returns the top-level fields.
     */
    DataField[] extractDataFromImage(Bitmap image, Callback callback);

    void close();

    DataCaptureSettings getDataCaptureSettings();

    ExtendedSettings getExtendedSettings();

    ProcessingSettings getProcessingSettings();
}
