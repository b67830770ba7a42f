/*
 * Runs recognition workers that pull NV21 camera frames, find text on each frame with a
 * RecognitionManager, and turn the found areas into TextLine arrays for an
 * ITextCaptureService.Callback. When frame merging is on, each worker's result is fed into one
 * shared FrameMerger under the service's lock, and the merged areas and their confidence status
 * are what get reported. Settings setters call invalidate(); each worker keeps its own copy of the
 * service's invalidateCounter and rebuilds its RecognitionManager when the two differ, dropping
 * any frame result that finishes after a change. When a Surface is set before start, RenderScript
 * helpers convert NV21 frames to RGBA and push them to that surface. With recognition disabled,
 * workers only pace through frames and report empty results.
 */
package com.mitavik.mobile.rtr;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

import com.mitavik.mobile.ocr4.FrameMerger;
import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.UserRecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class TextCaptureService extends RecognitionService implements ITextCaptureService, ITextCaptureService.ExtendedSettings {
    /**
     * Suffix the first line of a custom-language config must end with; it is stripped off to get
     * the patterns file name.
     */
    private static final String PATTERN_FILE_EXTENSION = ".rom";
    /**
     * Index of the worker that currently owns drawing in the translation scenario; -1 means no
     * worker has claimed it. It is volatile because each worker writes it and all of them read it
     * without a lock.
     */
    private volatile int token = -1;
    /**
     * Of the three feature flags, only this one triggers invalidate(), because it is passed into
     * createRecognitionManager and so needs a manager rebuild.
     */
    private boolean enableVerticalTextCJK = true;
    /**
     * Read on every frame by each worker, so toggling it takes effect on the next frame without
     * rebuilding anything.
     */
    private boolean enableFrameMerging = true;
    /**
     * Read once per doWork call, so it decides whether a worker recognizes text or only paces
     * through frames.
     */
    private boolean enableRecognition = true;
    private Surface surface;
    private RenderScript renderScript;
    private Nv21ToSurfaceWriter writer;
    private String translationDictionaryName;
    private FrameMerger merger;
    /**
     * Pause target used by saveVideoFrames; any negative value selects the 300 ms default.
     */
    private int saveVideoFramesIntervalMs = -1;
    /**
     * Starts as English so a service that is never configured still recognizes something;
     * setRecognitionLanguage never stores an empty set.
     */
    private HashSet<RecognitionLanguage> languages =  new HashSet<>(1);
    private String userLanguagesPatternFilename;
    /**
     * Null means no custom languages; otherwise it is filled together with
     * userLanguagesPatternFilename by setCustomRecognitionLanguages.
     */
    private HashSet<IRecognitionLanguage> userLanguages;

    TextCaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        super(context, engine, callback);

        languages.add(RecognitionLanguage.English);
        userLanguages = null;
        userLanguagesPatternFilename = null;
        // One RenderScript context per service, shared by every Nv21ToSurfaceWriter and
        // Nv21Resizer the service creates.
        renderScript = RenderScript.create(context);
    }

    /**
     * Converts the public language values to engine languages and rejects a call that yields none,
     * so the previous set stays in force; a successful change invalidates the workers' managers.
     */
    @Override
    public void setRecognitionLanguage(Language... languages) {
        HashSet<RecognitionLanguage> rls = RecognitionCoreAPI.createSetOfRecognitionLanguages(languages);
        if (rls.size() == 0) {
            throw new IllegalArgumentException();
        }

        this.languages = rls;
        invalidate();
    }

    /**
     * Null selects plain recognized text; a non-null path switches workers to emitting one line
     * per translation segment and is passed to the next FrameMerger built.
     */
    @Override
    public void setTranslationDictionary(String filePath) {
        this.translationDictionaryName = filePath;
        invalidate();
    }

    /**
     * Must be set before start: doBeforeStart only builds the surface writer when this is
     * non-null, and postOnProcessed calls the callback directly on the worker thread whenever a
     * surface is set.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Only the translation dictionary name is passed to the engine; every other option is null and
     * the document type is None. Callers run this inside a lock on the service so only one merger
     * exists at a time.
     */
    void createMerger() throws Engine.LicenseException, IOException {
        merger = getEngine().instance().getFrameMerger(null, null, null, null, null, translationDictionaryName, FrameMerger.DataCaptureDocumentType.None, null);
    }

    protected Worker doCreateWorker(int index) {
        return new Worker(index);
    }

    /**
     * width and height come from the base class; the token is reset so a fresh run starts with no
     * worker owning the surface.
     */
    protected void doBeforeStart() {
        super.doBeforeStart();
        if (surface != null) {
            token = -1;
            writer = new Nv21ToSurfaceWriter(surface, width, height);
        }
    }

    /**
     * Checked once outside the lock to skip locking in the common case, then again inside it
     * because a worker or doInvalidate may have closed the merger between the two checks.
     */
    protected void doOnStop() {
        if (merger != null)
            synchronized (this)
            {
                if (merger != null)
                {
                    merger.close();
                    merger = null;
                }
            }

        // Released without a lock; the writer is only created in doBeforeStart and cleared here.
        if (writer != null) {
            writer.release();
            writer = null;
        }
    }

    /**
     * Dropping the merger means the next frame that needs merging creates a new one with the
     * current dictionary name, and previously merged text is not carried over.
     */
    protected void doInvalidate() {
        if (merger != null)
            synchronized (this)
            {
                if (merger != null)
                {
                    merger.close();
                    merger = null;
                }
            }
    }


    /**
     * Converts NV21 frames to RGBA with the YUV-to-RGB intrinsic and sends each converted frame to
     * a Surface. Usage order: copyFrom to load a frame, copyToSurface to convert and send it, and
     * release when finished.
     */
    class Nv21ToSurfaceWriter {
        private Surface surface;
        private ByteBuffer buffer;
        private ScriptIntrinsicYuvToRGB scriptIntrinsicYuvToRGB;
        private Allocation rgbaAllocation;
        private Allocation yuvAllocation;

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        Nv21ToSurfaceWriter(Surface s, int width, int height) {
            scriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

            // Input allocation typed as NV21 at full frame size; it must receive a byte array of
            // exactly that frame size.
            yuvAllocation = android.renderscript.Allocation.createTyped(renderScript,
                    new Type.Builder(renderScript,Element.YUV(renderScript))
                            .setX(width).setY(height).setYuvFormat(ImageFormat.NV21).create(),
                    Allocation.USAGE_SCRIPT);

            // The RGBA output is created with USAGE_IO_OUTPUT so it can be bound to the Surface
            // and sent with ioSend.
            rgbaAllocation = Allocation.createTyped(renderScript,
                    new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                            .setX(width).setY(height).create(),
                    Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_IO_OUTPUT|Allocation.USAGE_SCRIPT);

            rgbaAllocation.setSurface(s);
            scriptIntrinsicYuvToRGB.setInput(yuvAllocation);
            surface = s;
        }

        /**
         * Copies the whole backing array of the source buffer into the YUV allocation; width,
         * height and fromTopToBottom are not read, so the allocation's size fixes the expected
         * frame size.
         */
        void copyFrom(ByteBuffer srcBuffer, int width, int height, boolean fromTopToBottom) {
            yuvAllocation.copyFrom(srcBuffer.array());
        }


        /**
         * Runs the conversion into the surface-bound allocation, then ioSend hands that buffer to
         * the Surface; calling it before any copyFrom converts whatever the input allocation
         * holds.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        void copyToSurface() {
            scriptIntrinsicYuvToRGB.forEach(rgbaAllocation);
            rgbaAllocation.ioSend();
        }

        /**
         * Destroys the allocations before the script that reads them; the writer cannot be used
         * afterwards.
         */
        void release() {
            rgbaAllocation.destroy();
            yuvAllocation.destroy();
            scriptIntrinsicYuvToRGB.destroy();
        }
    }

    /**
     * Downscales NV21 frames by an integer factor with the bicubic resize intrinsic. A scale of 1
     * or less skips RenderScript entirely and just copies the frame into the output buffer.
     */
    private class Nv21Resizer {
        private ScriptIntrinsicResize scriptIntrinsicResize;
        private Allocation yuvAllocation;
        private Allocation resizedYuvAllocation;
        private ByteBuffer buffer;

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        Nv21Resizer(int width, int height, int scale) {
            // Allocations are only created when there is real downscaling; resize checks
            // scriptIntrinsicResize to choose its path.
            if (scale > 1) {
                scriptIntrinsicResize = ScriptIntrinsicResize.create(renderScript);

                yuvAllocation = android.renderscript.Allocation.createTyped(renderScript,
                        new Type.Builder(renderScript, Element.YUV(renderScript))
                                .setX(width).setY(height).setYuvFormat(ImageFormat.NV21).create(),
                        Allocation.USAGE_SCRIPT);

                resizedYuvAllocation = Allocation.createTyped(renderScript,
                        new Type.Builder(renderScript, Element.YUV(renderScript))
                                .setX(width / scale).setY(height / scale).setYuvFormat(ImageFormat.NV21).create(),
                        Allocation.USAGE_SCRIPT);

                scriptIntrinsicResize.setInput(yuvAllocation);
            }

            // NV21 uses 12 bits per pixel, so for 640x480 at scale 2 this is 640*480*12/8/4 =
            // 115200 bytes, matching a 320x240 NV21 frame. The multiplication runs first, so the
            // divisions truncate only once at the end.
            buffer = ByteBuffer.allocateDirect(width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 / (scale * scale));
        }

        /**
         * Returns the same buffer on every call, so a caller must finish with one result before
         * resizing the next frame.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        ByteBuffer resize(ByteBuffer srcBuffer) {
            if (scriptIntrinsicResize != null) {
                yuvAllocation.copyFrom(srcBuffer.array());
                scriptIntrinsicResize.forEach_bicubic(resizedYuvAllocation);
                resizedYuvAllocation.copyTo(buffer.array());
            } else {
                // With no scaling, copies exactly the output buffer's length from the start of the
                // source array.
                System.arraycopy(srcBuffer.array(), 0, buffer.array(), 0, buffer.array().length);
            }

            return buffer;
        }

    }

    @Override
    public boolean isRecognitionEnabled() {
        return enableRecognition;
    }

    @Override
    public void setRecognitionEnabled(boolean value) {
        enableRecognition = value;
    }

    @Override
    public boolean isFrameMergingEnabled() {
        return enableFrameMerging;
    }

    @Override
    public void setFrameMergingEnabled(boolean value) {
        enableFrameMerging = value;
    }

    @Override
    public boolean isCJKVerticalTextEnabled() {
        return enableVerticalTextCJK;
    }

    @Override
    public void setCJKVerticalTextEnabled(boolean value) {
        enableVerticalTextCJK = value;
        invalidate();
    }

    /**
     * Handles the two property names this class understands and passes every other name to the
     * base class.
     */
    @Override
    public void setNamedProperty(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Argument 'name' is null");
        }

        if ("SaveVideoFramesIntervalMs".equals(name)) {
            // Null restores the default pacing of 300 ms in saveVideoFrames.
            if (value == null) {
                saveVideoFramesIntervalMs = -1;
            } else if (value instanceof Integer) {
                saveVideoFramesIntervalMs = (Integer) value;
            } else {
                throw new IllegalArgumentException("'Value' argument should be Integer");
            }
        }  else if ("CustomRecognitionLanguages".equals(name)) {
            // Null clears both custom-language fields together and invalidates, so managers are
            // rebuilt without them.
            if (value == null) {
                userLanguagesPatternFilename = null;
                userLanguages = null;
                invalidate();
            } else if (value instanceof String) {
                setCustomRecognitionLanguages((String) value);
            } else {
                throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
            }

        } else {
            super.setNamedProperty(name, value);
        }
    }

    /** Expected properties format:
     *
     * fileName.rom\n
     * pattern_name_1:language_id_1[:NoDictionary]\n
     * pattern_name_2:language_id_2[:NoDictionary]\n
     * ...\n
     * pattern_name_N:language_id_N[:NoDictionary]'
     *
     * e.g.
     * rect.rom\n
     * pattern_1:2\n
     * pattern_2:3:NoDictionary'
     */
    private void setCustomRecognitionLanguages(String value) {
        // A config needs the .rom line plus at least one language line, so fewer than two lines is
        // rejected. Example: "rect.rom\npattern_1:2\npattern_2:3:NoDictionary" gives pattern file
        // "rect" and languages (2, "pattern_1") and (3, null).
        String[] tokens = value.split("\\n");
        if (tokens.length < 2) {
            throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");
        }
        String firstLine = tokens[0];
        if (!firstLine.endsWith(PATTERN_FILE_EXTENSION)) {
            throw new IllegalArgumentException("Wrong patterns file name");
        }
        String patternsFileName = firstLine.substring(0, firstLine.length() - PATTERN_FILE_EXTENSION.length());
        HashSet<IRecognitionLanguage> customRecognitionLanguages = new HashSet<>();
        Set<Integer> languagesIdsSet = new HashSet<>();
        // The line number in each error message is the index in the split text, so 1 is the first
        // language line after the .rom line.
        for(int i=1; i<tokens.length; i++) {
            String[] langs = tokens[i].split(":");
            if (langs.length < 2 || langs.length > 3) {
                throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
            }
            // Integer.valueOf accepts only decimal digits with an optional sign; a bad id such as
            // "x" is reported as an IllegalArgumentException instead of a NumberFormatException.
            Integer id;
            try {
                id = Integer.valueOf(langs[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
            }
            boolean useDictionary = true;
            if (langs.length == 3) {
                // The third field, when present, must be exactly "NoDictionary"; it makes the
                // language pass null instead of the pattern name.
                if (!langs[2].equals("NoDictionary")) {
                    throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
                }
                useDictionary = false;
            }
            // Ids must be unique across lines; the pattern names themselves may repeat.
            if (languagesIdsSet.contains(id)) {
                throw new IllegalArgumentException("Duplicate language ids");
            }
            languagesIdsSet.add(id);
            customRecognitionLanguages.add(new UserRecognitionLanguage(id, useDictionary ? langs[0] : null));
        }
        // Fields are assigned only after every line has passed its checks, so a rejected config
        // leaves the previous languages in place.
        this.userLanguagesPatternFilename = patternsFileName;
        this.userLanguages = customRecognitionLanguages;
        invalidate();
    }


    @Override
    public ITextCaptureService.ExtendedSettings getExtendedSettings() {
        return this;
    }

    /**
     * Per-thread recognition loop. doWork picks a mode once; the fields track the worker's own
     * copy of the service's invalidateCounter and key-frame motion data (key points, last points,
     * and the dX/dY shift they accumulate).
     */
    class Worker extends RecognitionService.Worker {
        private int keyHash;
        private Point[] keyPoints;
        private Point[] lastPoints;
        private boolean isWaitingKeyFrame = false;
        private int dX = 0;
        private int dY = 0;
        private int invalidateCounter = 0;

        Worker(int i) {
            super(i);
        }

        @Override
        protected void doWork() throws Exception {
            if (enableRecognition)
                findText();
            else
                saveVideoFrames();
        }

        /**
         * Loops until interrupted, one frame per round: refresh the manager if settings changed,
         * create the shared merger lazily, recognize the frame, merge under the service lock, then
         * post TextLines. InterruptedException and license errors end the loop; other errors are
         * posted and the loop goes on, unless the thread was interrupted. The manager is closed on
         * every exit.
         */
        private void findText() throws Engine.LicenseException {
            RecognitionManager mgr = null;

            try {
                while (true) {
                    try {
                        checkIsInterrupted();
                        // A counter mismatch means a setting changed since this manager was built,
                        // so the old one is closed and a new one is built from the current fields.
                        if (mgr == null || TextCaptureService.this.invalidateCounter != this.invalidateCounter) {
                            if (mgr != null)
                                mgr.close();
                            mgr = createRecognitionManager(languages, userLanguagesPatternFilename, userLanguages, enableVerticalTextCJK, 0, findTextExtendedOptions);
                            this.invalidateCounter = TextCaptureService.this.invalidateCounter;
                        }

                        // Double-checked creation so that only one merger is built even when
                        // several workers reach this point together.
                        if (enableFrameMerging && merger == null)
                            synchronized (TextCaptureService.this) {
                                if (merger == null)
                                    createMerger();
                            };

                        NV21Image frame = getNextImage();

                        checkIsInterrupted();

                        MocrTextAreasOnPhoto result = null;
                        MocrTextAreasOnPhoto mergedAreas = null;
                        MocrLayout layout = null;
                        FrameMergerResult.MergeConfidenceStatus status = null;

                        String id = "";
                        // Search-small-text mode is queried only when an image id is present; it
                        // is needed only for the debug info attached below.
                        boolean useSearchSmallTextMode = currentImageId != null ? mgr.isSearchSmallTextModeEnabled() : false;

                        RecognitionCallback recognitionCallback = new RecognitionCallback();
                        // shouldUseDaToFindText chooses full recognition into a layout over
                        // finding text on video; either result can be passed to addFrame.
                        if (shouldUseDaToFindText)
                            layout = mgr.recognizeText(frame, null, recognitionCallback);
                        else
                            result = mgr.findTextOnVideo(frame, false, recognitionCallback);

                        try {
                            checkIsInterrupted();

                            // The lock serializes merger access with the other workers and with
                            // doInvalidate/doOnStop, which may close the merger. A settings change
                            // during recognition discards this frame's result, and the finally
                            // block still runs.
                            synchronized (TextCaptureService.this) {
                                if (TextCaptureService.this.invalidateCounter != this.invalidateCounter)
                                    continue;

                                // id receives the image id left over from the previous round, and
                                // prevImageId then takes the current one.
                                id = prevImageId;
                                prevImageId = currentImageId;

                                // The merger is checked again under the lock because it may have
                                // been closed since it was created above.
                                if (enableFrameMerging && merger != null) {
                                    if (layout != null) {
                                        merger.addFrame(layout, 0);
                                    } else {
                                        merger.addFrame(result, 0);
                                    }
                                    FrameMergerResult mergedResult = merger.getResultAsAreasOnPhoto();

                                    mergedAreas = mergedResult.getAreasOnPhoto();
                                    status = mergedResult.getStatus();
                                } else {
                                    // Without merging, the single frame's areas are passed through
                                    // and always reported as tentative.
                                    mergedAreas = result;
                                    status = FrameMergerResult.MergeConfidenceStatus.MCS_Tentative;
                                }
                            }
                        } finally {
                            // Runs even when the frame was discarded or merging threw, so debug
                            // info is attached whenever an image id is set.
                            if (currentImageId != null)
                                attachDebugInfo(useSearchSmallTextMode, result, id, status, mergedAreas);
                        }


                        checkIsInterrupted();

                        // No areas, or a null area list, is posted as NotReady with no lines, so
                        // the callback still hears about every frame.
                        if (mergedAreas == null || mergedAreas.getTextAreas() == null) {
                            postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                            continue;
                        }

                        TextLine[] lines;
                        // Without a dictionary, each text area becomes one line built from its
                        // text and four quadrangle vertices, with no per-character info.
                        if (translationDictionaryName == null) {
                            lines = new TextLine[mergedAreas.getTextAreas().size()];
                            int i = 0;
                            for (MocrTextAreaOnPhoto element : mergedAreas.getTextAreas()) {
                                Point[] points = new Point[4];
                                for (int j = 0; j < 4; j++) {
                                    points[j] = new Point(element.getQuadrangleVertex(j));
                                }

                                lines[i++] = new TextLine(element.getText(), points, null);
                            }
                        } else {
                            // With a dictionary, lines are counted first because each area can
                            // hold several translation segments, and each segment becomes its own
                            // line.
                            int count = 0;
                            for (MocrTextAreaOnPhoto element : mergedAreas.getTextAreas()) {
                                count += element.getTranslationSegments().size();
                            }

                            lines = new TextLine[count];
                            int i = 0;
                            for (MocrTextAreaOnPhoto element : mergedAreas.getTextAreas()) {
                                for (MocrTranslationSegment translationSegment : element.getTranslationSegments()) {
                                    Point[] points = new Point[4];
                                    for (int j = 0; j < 4; j++) {
                                        Point point = translationSegment.getQuadrangleVertex(j);
                                        points[j] = new Point(point.x, point.y);
                                    }

                                    // The translation is upper-cased, and every character gets the
                                    // segment's single text and background color.
                                    String text = translationSegment.getTranslation().toUpperCase();
                                    int textColor = BGR2ARGB(translationSegment.getTextColor());
                                    int bgColor = BGR2ARGB(translationSegment.getBackgroundColor());
                                    CharInfo[] charInfos = new CharInfo[text.length()];
                                    for (int j = 0; j < charInfos.length; j++) {
                                        charInfos[j] = new CharInfo(textColor, bgColor, null);
                                    }

                                    lines[i++] = new TextLine(text, points, charInfos);
                                }
                            }
                        }

                        postOnProcessed(lines, status, recognitionCallback.Warning);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Engine.LicenseException e) {
                        postOnError(e);
                        break;
                    } catch (Exception e) {
                        // An interruption can surface as some other exception, so the flag is
                        // checked before reporting, to stop instead of posting an error.
                        if (isInterrupted())
                            break;
                        postOnError(e);
                    }
                }
            } finally {
                if (mgr != null)
                    mgr.close();
            }
        }

        /**
         * Half-resolution translation loop: finds text on the full frame, detects colors, saves a
         * half-size photo, then runs motion correction passes. After the first pass, a worker
         * keeps going only while it holds the shared token. Point coordinates are doubled to map
         * half-size positions back to full frame size, and each pass sends the writer's frame to
         * the surface, so a Surface must be set.
         */
        private void findTextTranslationScenario() throws Engine.LicenseException {
            Nv21Resizer resizerPhoto = null;
            RecognitionManager mgr = null;

            try {
                while (true) {
                    try {
                        if (mgr == null || TextCaptureService.this.invalidateCounter != this.invalidateCounter) {
                            // A new half-size resizer is built together with each new manager.
                            resizerPhoto = new Nv21Resizer(width, height, 2);
                            if (mgr != null)
                                mgr.close();
                            mgr = createRecognitionManager(languages, userLanguagesPatternFilename, userLanguages, enableVerticalTextCJK, 0, findTextExtendedOptions);
                            this.invalidateCounter = TextCaptureService.this.invalidateCounter;
                        }

                        Log.v("FRAME", "WAIT IMAGE");
                        NV21Image currentImage = getNextImage();
                        Log.v("FRAME", "START " + Integer.toString(index));
                        MocrTextAreasOnPhoto result = mgr.findTextOnVideo(currentImage, false, new RecognitionCallback());
                        // This invalidation check runs without the lock, unlike the one in
                        // findText.
                        if (TextCaptureService.this.invalidateCounter != this.invalidateCounter)
                            continue;

                        if (result == null || result.getTextAreas() == null) {
                            postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                            continue;
                        }

                        mgr.detectColorsInTextAreas(result);
                        NV21Image photo = null;

                        // The areas are rescaled to the half-size photo; the points built below
                        // are multiplied by 2 to return to frame size.
                        result.scaleTextAreas(1, 2, 0, 0);
                        saveImageBufferNV21(width / 2, height / 2, orientation, areaOfInterest, resizerPhoto.resize(currentImage.buffer));
                        photo = new NV21Image(resizerPhoto.buffer, width / 2, height / 2, orientation);

                        // After the first pass this worker keeps correcting and drawing only while it holds the token
                        boolean isFirstPass = true;
                        while (true) {
                            if (!isFirstPass && token != index)
                                break;

                            // A snapshot is taken before correction so the largest vertex movement
                            // can be measured against it afterwards.
                            Point[] previous = createSnapshot(result);
                            if (mgr.performMotionCorrectionWithContext(currentImage, photo, result, false, 2)) {
                                Point[] cur = createSnapshot(result);
                                // The squared shift is compared with 9, so a move of (2,2) gives 8
                                // and keeps the reference, while (3,1) gives 10 and makes the
                                // current frame the new reference.
                                if (calculateMaxSqrShift(previous, cur) > 9)
                                    mgr.performMotionCorrectionSetCurrentFrameAsNewReference();
                            } else {
                                Log.v("FRAME", "CORRECTION FAILED");
                                postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);
                                break;
                            }

                            // The first pass always claims the token, taking drawing over from any
                            // other worker; later passes end as soon as another worker has claimed
                            // it.
                            if (isFirstPass) {
                                token = index;
                                isFirstPass = false;
                            } else if (token != index) {
                                break;
                            }

                            if (TextCaptureService.this.invalidateCounter != this.invalidateCounter)
                                break;

                            TextLine[] p = null;

                            // Without a dictionary, one line is made per text line, each carrying
                            // its area's full text and doubled vertices, with a color pair per
                            // character.
                            if (translationDictionaryName == null) {
                                int count = 0;
                                for (MocrTextAreaOnPhoto element : result.getTextAreas()) {
                                    count += element.getTextLines().size();
                                }

                                p = new TextLine[count];
                                int i = 0;
                                for (MocrTextAreaOnPhoto element : result.getTextAreas()) {
                                    Point[] points = new Point[4];
                                    for (int j = 0; j < 4; j++) {
                                        Point point = element.getQuadrangleVertex(j);
                                        points[j] = new Point(point.x * 2, point.y * 2);
                                    }

                                    for (MocrTextLine textLine : element.getTextLines()) {
                                        Collection<MocrCharacter> characters = textLine.getCharacters();
                                        CharInfo[] charInfos = new CharInfo[characters.size()];
                                        int j = 0;
                                        for (MocrCharacter character : characters) {
                                            charInfos[j++] = new CharInfo(BGR2ARGB(character.getColor()), BGR2ARGB(character.getBgColor()), null);
                                        }

                                        p[i++] = new TextLine(element.getText(), points, charInfos);
                                    }
                                }
                            } else {
                                int count = 0;
                                for (MocrTextAreaOnPhoto element : result.getTextAreas()) {
                                    count += element.getTranslationSegments().size();
                                }

                                p = new TextLine[count];
                                int i = 0;
                                for (MocrTextAreaOnPhoto element : result.getTextAreas()) {
                                    for (MocrTranslationSegment translationSegment : element.getTranslationSegments()) {
                                        Point[] points = new Point[4];
                                        for (int j = 0; j < 4; j++) {
                                            Point point = translationSegment.getQuadrangleVertex(j);
                                            points[j] = new Point(point.x * 2, point.y * 2);
                                        }

                                        String text = translationSegment.getTranslation();
                                        int textColor = BGR2ARGB(translationSegment.getTextColor());
                                        int bgColor = BGR2ARGB(translationSegment.getBackgroundColor());
                                        CharInfo[] charInfos = new CharInfo[text.length()];
                                        for (int j = 0; j < charInfos.length; j++) {
                                            charInfos[j] = new CharInfo(textColor, bgColor, null);
                                        }

                                        p[i++] = new TextLine(text, points, charInfos);
                                    }
                                }
                            }

                            writer.copyToSurface();
                            // Only the first correction pass gets the half-size photo; later
                            // passes pass null.
                            photo = null;
                        }
                    }  catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        postOnError(e);
                    }
                }
            } finally {
                if (mgr != null)
                    mgr.close();
            }
        }

        /**
         * Used when recognition is off: takes each frame, reports NotReady with no lines, and
         * paces itself. With the default 300 ms, a frame that took 120 ms leads to a 180 ms sleep;
         * an interval of 0 never sleeps.
         */
        public void saveVideoFrames() {
            while (true) {
                try {
                    long start = System.currentTimeMillis();

                    getNextImage();

                    postOnProcessed(null, FrameMergerResult.MergeConfidenceStatus.MCS_NotReady, RecognitionManager.RecognitionWarning.NoWarning);

                    int miliSec = (saveVideoFramesIntervalMs >= 0) ? saveVideoFramesIntervalMs : 300;
                    long diff = System.currentTimeMillis() - start;
                    if (diff < miliSec)
                        sleep(miliSec - diff);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    postOnError(e);
                }
            }
        }

        /**
         * The scale must match the one the resizer was built with, or the reported size will not
         * match the buffer; the returned image wraps the resizer's reused buffer.
         */
        private NV21Image getNextImage(Nv21Resizer resizer, int scale) throws InterruptedException, ImageLoadingFailedException {
            ByteBuffer nv21 = getNextBuffer(true);

            ByteBuffer resizedImage = resizer.resize(nv21);
            saveImageBufferNV21(width / scale, height / scale, orientation, areaOfInterest, resizedImage);

            return new NV21Image(resizedImage, width / scale, height / scale, orientation);
        }

        /**
         * isWaitingKeyFrame is true only while blocked waiting for a full-size buffer, and the
         * finally block clears it even when the wait is interrupted.
         */
        private NV21Image getNextKeyFrame() throws InterruptedException, ImageLoadingFailedException {
            isWaitingKeyFrame = true;
            try {
                ByteBuffer nv21 = getNextBuffer(false);
                saveImageBufferNV21(width, height, orientation, areaOfInterest, nv21);
                return new NV21Image(nv21, width, height, orientation);
            } finally {
                isWaitingKeyFrame = false;
            }
        }


        /**
         * Flattens every area's four vertices in order into one array, so two snapshots of the
         * same result line up index by index.
         */
        private Point[] createSnapshot(MocrTextAreasOnPhoto mocrTextAreasOnPhoto)
        {
            Point[] points = new Point[mocrTextAreasOnPhoto.getTextAreas().size() * 4];
            int i = 0;
            for(MocrTextAreaOnPhoto area: mocrTextAreasOnPhoto.getTextAreas())
            {
                for(int j=0; j<4; j++)
                    points[i++] = new Point(area.getQuadrangleVertex(j));
            }

            return points;
        }

        /**
         * Acts only while key points exist. The same result (equal hash) only refreshes
         * lastPoints; a different one first folds the key-to-last shift into dX/dY and then takes
         * a new key from this result.
         */
        public void updateKey(MocrTextAreasOnPhoto mocrTextAreasOnPhoto)
        {
            synchronized (this) {
                if (keyPoints != null) {
                    if (mocrTextAreasOnPhoto.hashCode() == keyHash) {
                        lastPoints = createSnapshot(mocrTextAreasOnPhoto);

                        Log.v("FRAME", "UPDATE " + lastPoints[0].toString());
                    } else {
                        calculateKeyFrameTransform();

                        keyPoints = createSnapshot(mocrTextAreasOnPhoto);
                        keyHash = mocrTextAreasOnPhoto.hashCode();

                        Log.v("FRAME", "UPDATE (!) " + keyPoints[0].toString());
                    }
                }
            }
        }

        /**
         * Averages the per-vertex displacement with integer division, so a total dx of 7 over 4
         * points gives 1. cur must have at least as many points as previous.
         */
        private Point calculateShift(Point[] previous, Point[] cur)
        {
            int dx=0, dy=0;

            for(int i=0; i<previous.length; i++) {
                dx += (cur[i].x - previous[i].x);
                dy += (cur[i].y - previous[i].y);
            }

            return new Point(dx / previous.length, dy / previous.length);
        }

        /**
         * Returns the largest squared distance any single vertex moved, avoiding a square root; 0
         * means nothing moved.
         */
        private int calculateMaxSqrShift(Point[] previous, Point[] cur)
        {
            int result = 0;
            for(int i=0; i<previous.length; i++) {
                int dx = (cur[i].x - previous[i].x);
                int dy = (cur[i].y - previous[i].y);

                int c = dx*dx + dy*dy;
                if (c > result)
                    result = c;
            }

            return result;
        }

        /**
         * Adds the average shift from key points to last points into the running dX/dY, then
         * clears both snapshots so a new key must be taken.
         */
        private void calculateKeyFrameTransform()
        {
            synchronized (this) {
                Point shift = null;
                if (keyPoints != null && lastPoints != null) {

                    if (keyPoints.length > 0)
                        shift = calculateShift(keyPoints, lastPoints);

                    Log.v("FRAME CORRECTED", String.format("dx=%d dy=%d", shift.x, shift.y));
                }

                if (shift != null) {
                    dX += shift.x;
                    dY += shift.y;
                }

                keyPoints = null;
                lastPoints = null;
            }
        }

        /**
         * Keeps the low byte as red, bits 8 to 15 as green and bits 16 to 23 as blue, with alpha
         * forced to 0xff: 0x112233 becomes 0xFF332211.
         */
        private int BGR2ARGB(int bgr) {
            int b = bgr & 0xff;
            int g = (bgr >> 8) & 0xff;
            int r = (bgr >> 16) & 0xff;
            int a = 0xff;
            int abgr = Color.argb(a, b, g, r);
            return abgr;
        }

        /**
         * Maps the engine warning and merge status to the public types and calls the callback.
         * Only SmallTextSize has a public warning (TextTooSmall); every other warning becomes
         * null.
         */
        private void postOnProcessed(final TextLine[] result, FrameMergerResult.MergeConfidenceStatus mcs, RecognitionManager.RecognitionWarning warning) {
            if (callback == null) {
                return;
            }

            final ITextCaptureService.Callback callback = (ITextCaptureService.Callback)TextCaptureService.this.callback;

            Warning w = null;
            if (warning != null) {
                switch (warning) {
                    case SmallTextSize:
                        w = Warning.TextTooSmall;
                        break;
                }
            }

            final Warning finalWarning = w;

            // The status is mapped by ordinal, so ResultStabilityStatus must list its values in
            // the same order as MergeConfidenceStatus.
            final ResultStabilityStatus status = ResultStabilityStatus.values()[mcs.ordinal()];
            // With a surface the callback runs on the worker thread right away; without one it is
            // posted to the handler and runs later on that handler's thread.
            if (surface != null) {
                callback.onFrameProcessed(result, status, finalWarning);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFrameProcessed(result, status, finalWarning);
                    }
                });
            }
        }
    }
}
