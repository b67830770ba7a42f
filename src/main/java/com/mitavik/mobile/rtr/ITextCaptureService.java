/*
 * Adds text to the frame-recognition service: after each frame, onFrameProcessed delivers the
 * recognized lines, how settled the merged result is, and an optional warning. Its TextLine and
 * CharInfo are lighter than the still-image ones, with only quadrangles for geometry and no Rect
 * or Attributes. The extended settings add switches for recognition, frame merging and vertical
 * CJK text.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Point;

/** Streaming text recognition on camera frames. */
public interface ITextCaptureService extends IRecognitionService {
    interface Callback extends IRecognitionService.Callback {
        /**
         * Callers should treat lines as the current best result and use status to tell a Tentative
         * result from a Stable one.
         */
        void onFrameProcessed(TextLine[] lines, ResultStabilityStatus status, Warning warning);
    }

    interface ExtendedSettings extends IRecognitionService.ExtendedSettings {
        boolean isRecognitionEnabled();

        void setRecognitionEnabled(boolean enabled);

        boolean isFrameMergingEnabled();

        void setFrameMergingEnabled(boolean enabled);

        boolean isCJKVerticalTextEnabled();

        void setCJKVerticalTextEnabled(boolean enabled);
    }

    class TextLine {
        public final String Text;
        public final Point[] Quadrangle;
        public final CharInfo[] CharInfo;

        public TextLine(String text, Point[] quadrangle, CharInfo[] charInfo) {
            Text = text;
            Quadrangle = quadrangle;
            CharInfo = charInfo;
        }
    }

    class CharInfo {
        public final int Color;
        public final int BackgroundColor;
        public final Point[] Quadrangle;

        public CharInfo(int color, int backgroundColor, Point[] quadrangle) {
            Color = color;
            BackgroundColor = backgroundColor;
            Quadrangle = quadrangle;
        }
    }

    void setRecognitionLanguage(Language... languages);

    void setTranslationDictionary(String dictionary);

    /**
     * The return type is narrowed so callers of this interface get the text-specific switches
     * without a cast.
     */
    @Override
    ExtendedSettings getExtendedSettings();
}
