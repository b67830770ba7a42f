/*
 * Declares text recognition on a single bitmap and translation of a string. recognizeText returns
 * blocks of lines, each line carrying its text, bounding rectangle, corner quadrangle and
 * per-character details, while the callback receives progress with warnings, the detected text
 * orientation and errors along the way. Languages, area of interest, orientation detection and the
 * dictionary are set through the object from getTextRecognitionSettings; thread count and named
 * properties are set through their own settings objects. translate returns the translated text
 * together with a per-character link back to the source.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

/** Text recognition on still images, and translation. */
public interface IRecognitionCoreAPI {
    /**
     * onProgress returns a stop flag rather than void, so a caller can cancel a long recognition
     * from within its progress handler.
     */
    interface TextRecognitionCallback {
        /** Return true to stop the recognition. */
        boolean onProgress(int percent, Warning warning);

        void onTextOrientationDetected(int degrees);

        void onError(Exception e);
    }

    enum Warning {
        ProbablyLowQualityImage,
        RecognitionIsSlow,
        WrongLanguage,
        ProbablyWrongLanguage,
        TextTooSmall
    }

    interface TextRecognitionSettings {
        void setRecognitionLanguage(Language... languages);

        void setAreaOfInterest(Rect rect);

        /**
         * The parameter is the boxed Boolean, not the primitive, so callers can pass null.
         */
        void setTextOrientationDetectionEnabled(Boolean enabled);

        void setTranslationDictionary(String dictionary);
    }

    interface ProcessingSettings {
        int getProcessingThreadsCount();

        void setProcessingThreadsCount(int count);
    }

    interface ExtendedSettings {
        void setNamedProperty(String name, Object value);
    }

    /**
     * The lines of a block are kept in the array exactly as passed.
     */
    class TextBlock {
        public final TextLine[] TextLines;

        public TextBlock(TextLine[] textLines) {
            TextLines = textLines;
        }
    }

    class TextLine {
        public final String Text;
        public final Rect Rect;
        public final Point[] Quadrangle;
        public final CharInfo[] CharInfo;

        /**
         * The fields are final, but the arrays are stored as passed without copying, so whoever
         * else holds them can still change their contents.
         */
        public TextLine(String text, Rect rect, Point[] quadrangle, CharInfo[] charInfo) {
            Text = text;
            Rect = rect;
            Quadrangle = quadrangle;
            CharInfo = charInfo;
        }
    }

    class CharInfo {
        public final int Color;
        public final int BackgroundColor;
        public final Rect Rect;
        public final Point[] Quadrangle;
        public final int Attributes;

        public CharInfo(int color, int backgroundColor, Rect rect, Point[] quadrangle, int attributes) {
            Color = color;
            BackgroundColor = backgroundColor;
            Rect = rect;
            Quadrangle = quadrangle;
            Attributes = attributes;
        }
    }

    /**
     * Mapping is parallel to Translation, so Mapping[i] locates the source character behind
     * Translation.charAt(i).
     */
    class TranslationResult {
        public final String Translation;
        /** For each character of the translation, the index of its source character. */
        public final int[] Mapping;

        public TranslationResult(String translation, int[] mapping) {
            Translation = translation;
            Mapping = mapping;
        }
    }

    TextBlock[] recognizeText(Bitmap image, TextRecognitionCallback callback);

    TranslationResult translate(String text) throws Engine.LicenseException, IOException;

    void close();

    ExtendedSettings getExtendedSettings();

    ProcessingSettings getProcessingSettings();

    TextRecognitionSettings getTextRecognitionSettings();
}
