/*
 * Forwards every recognition, barcode, business-card, motion and frame-quality call to the object
 * returned by getContext(), inherited from RecognitionContextHolderImpl. Calls that do image work
 * pass the configuration given to the constructor and add a trailing null. The rest forward only
 * their own arguments. The translation dictionary name is the only state changed after
 * construction: setDictionary stores it and translate reads it. calculateFieldQuadrangle is the
 * one method that does work here, packing Point objects into flat int arrays for the native call
 * and unpacking the result.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.rtr.Engine.LicenseException;

import java.io.IOException;

/**
 * Runs each recognition on its own context, with the configuration it was made with. No timers
 * listener is set.
 */
public class RecognitionManagerImpl extends RecognitionContextHolderImpl implements RecognitionManager {
    /** Receives the engine's timing measurements. */
    interface TimersListener {
        void onTimerResult(String timerName, int timeMillis);
    }

    /**
     * Set once and never replaced. It is the first argument of every context call that takes a
     * configuration, and getRecognitionConfiguration returns it.
     */
    private final RecognitionConfiguration _configuration;
    /**
     * Null until setDictionary is called, so a translate before that passes null as the
     * dictionary.
     */
    private String _dictionary;

    /**
     * Keeps a reference to the caller's configuration rather than a copy, so any later change the
     * caller makes to that object shows up in later calls.
     */
    RecognitionManagerImpl(RecognitionConfiguration configuration) throws LicenseException {
        _configuration = configuration;
    }

    @Override
    public MocrLayout recognizeText(NV21Image image, MocrImageRegion roi, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        // The region and callback go through unchanged. The NV21 overloads differ from the Bitmap
        // ones only in also declaring ImageLoadingFailedException.
        return getContext().recognizeText(_configuration, image, roi, callback, null);
    }

    @Override
    public MocrLayout recognizeText(Bitmap image, MocrImageRegion roi, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException {
        return getContext().recognizeText(_configuration, image, roi, callback, null);
    }

    @Override
    public MocrLayout recognizeText(NV21Image image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        // Without a region, this uses the context's overload that takes no region argument, not
        // one called with a null region.
        return getContext().recognizeText(_configuration, image, callback, null);
    }

    @Override
    public MocrLayout recognizeText(Bitmap image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException {
        return getContext().recognizeText(_configuration, image, callback, null);
    }

    @Override
    public MocrLayout recognizeTextRegion(Bitmap image, MocrImageRegion roi, RecognitionCallback callback, int pageIndexOrigin) throws LicenseException, IllegalStateException, IOException {
        // The argument order changes here: the context takes pageIndexOrigin before the callback,
        // while this method takes the callback first.
        return getContext().recognizeTextRegion(_configuration, image, roi, pageIndexOrigin, callback, null);
    }

    @Override
    public MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean extendedMode, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        return getContext().findTextOnVideo(_configuration, image, extendedMode, callback, null);
    }

    @Override
    public Point performFastMotionEstimation(NV21Image reference, NV21Image current) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
        // Takes no callback and no trailing argument. The shift comes straight from the context as
        // a Point.
        return getContext().performFastMotionEstimation(_configuration, reference, current);
    }

    @Override
    public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        return getContext().hasTextOnVideo(_configuration, image, callback, null);
    }

    @Override
    public Boolean performMotionCorrection(NV21Image reference, NV21Image current, MocrTextAreasOnPhoto textAreas, boolean resetReference) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
        return getContext().performMotionCorrection(_configuration, reference, current, textAreas, resetReference);
    }

    @Override
    public Boolean performMotionCorrectionWithContext(NV21Image reference, NV21Image current, MocrTextAreasOnPhoto textAreas, boolean resetReference, int recognitionContextSize) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
        // Same as performMotionCorrection, but recognitionContextSize is passed through as the
        // last argument.
        return getContext().performMotionCorrectionWithContext(_configuration, reference, current, textAreas, resetReference, recognitionContextSize);
    }

    /**
     * Takes no configuration. It forwards only to the context's method of the same name.
     */
    @Override
    public void performMotionCorrectionFreeContext() {
        getContext().performMotionCorrectionFreeContext();
    }

    @Override
    public void performMotionCorrectionSetCurrentFrameAsNewReference() {
        getContext().performMotionCorrectionSetCurrentFrameAsNewReference();
    }

    @Override
    public int estimateFrameQuality(NV21Image image, int width, int height, Rect region) throws IllegalStateException, ImageLoadingFailedException {
        // The width and height are passed separately from the image, next to the region.
        return getContext().estimateFrameQuality(_configuration, image, width, height, region);
    }

    /** One quadrangle around all the given points (4 for each line or component). */
    @Override
    public Point[] calculateFieldQuadrangle(Point[] points) {
        // Flattens the points into x, y pairs: point i goes to input[2i] and input[2i+1]. For
        // example, (1,2),(3,4) becomes [1,2,3,4]. An empty array gives an empty input.
        int[] input = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            input[2 * i] = points[i].x;
            input[2 * i + 1] = points[i].y;
        }
        // Eight ints hold the four vertices. The native call writes the result into this array in
        // place.
        int[] output = new int[8];
        getContext().nativeCalculateFieldQuadrangle(input, output);
        Point[] quadrangle = new Point[4];
        // Unpacks the pairs: vertex i is (output[2i], output[2i+1]). For example,
        // [0,0,10,0,10,5,0,5] becomes (0,0),(10,0),(10,5),(0,5).
        for (int i = 0; i < 4; i++) {
            quadrangle[i] = new Point(output[2 * i], output[2 * i + 1]);
        }
        return quadrangle;
    }

    @Override
    public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas) {
        getContext().detectColorsInTextAreas(textAreas);
    }

    @Override
    public MocrLayout extractBarcodes(Bitmap image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException {
        return getContext().extractBarcodes(_configuration, image, callback, null);
    }

    @Override
    public MocrLayout extractBarcodes(NV21Image image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        return getContext().extractBarcodes(_configuration, image, callback, null);
    }

    @Override
    public MocrBarcode recognizeBarcode(Bitmap image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException {
        return getContext().recognizeBarcode(_configuration, image, callback, null);
    }

    /** The translation dictionary's name, translation/&lt;dictionary&gt;.trdic. */
    @Override
    public void setDictionary(String dictionary) {
        // Only stores the name. The dictionary is handed to the context on each translate call.
        _dictionary = dictionary;
    }

    @Override
    public void setRecognizerThreadsCount(int count) {
        // The count is not kept here. It goes straight to the context.
        getContext().setRecognizerThreadsCount(count);
    }

    @Override
    public void setExternalRecognizer(String engineName) throws IllegalStateException {
        getContext().setExternalRecognizer(engineName);
    }

    @Override
    public RecognitionConfiguration getRecognitionConfiguration() {
        // Returns the same object that was given to the constructor.
        return _configuration;
    }

    @Override
    public boolean isSearchSmallTextModeEnabled() {
        return getContext().isSearchSmallTextModeEnabled();
    }

    @Override
    public MocrBusinessCard recognizeBusinessCard(Bitmap image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException {
        return getContext().recognizeBusinessCard(_configuration, image, callback, null);
    }

    @Override
    public MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callback) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
        return getContext().recognizeBusinessCard(_configuration, image, callback, null);
    }

    @Override
    public String translate(String text, InternalTranslationResult res) throws IOException {
        // Unlike the recognition calls, this passes no configuration. It passes the stored
        // dictionary name and the caller's result holder.
        return getContext().translateText(text, _dictionary, res);
    }
}
