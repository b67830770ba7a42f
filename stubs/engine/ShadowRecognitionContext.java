package engine;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.mitavik.mobile.ocr4.DataArray;
import com.mitavik.mobile.ocr4.FrameMerger;
import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionContext;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBcrComponent;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in for the SDK's native engine behind a RecognitionContext: a Robolectric shadow of
 * its native methods. It keeps what it is given (languages, regions, the image as ARGB chunks or
 * NV21 frames), reads text with tesseract ({@link Ocr}) and business cards with plain rules
 * ({@link CardReader}), barcodes with ZXing, and merges frames by keeping the latest result,
 * stable once two frames agree. Motion estimation finds no shift; frame quality is the
 * luminance contrast; translation gives the text as it is.
 */
@Implements(RecognitionContext.class)
public class ShadowRecognitionContext {
    private static final Pattern IBAN = Pattern.compile("[A-Z]{2}[0-9]{2}(?: ?[A-Z0-9]){11,30}");

    @RealObject
    private RecognitionContext real;

    private final Set<RecognitionLanguage> languages = EnumSet.of(RecognitionLanguage.English);
    private int[] pixels;
    private int width;
    private int height;
    private int filledRows;
    private Rect region;

    private FrameMerger.DataCaptureDocumentType documentType = FrameMerger.DataCaptureDocumentType.None;
    private String customRegExp;
    private boolean customValidator;
    private MocrTextAreasOnPhoto merged;
    private String mergedSignature;
    private boolean stable;
    private byte[] dictionary;

    @Implementation
    protected boolean tryToInstantiateNativeContext() {
        return true;
    }

    @Implementation
    protected void destroyNativeContextInstance() {
        pixels = null;
        merged = null;
    }

    // ---- settings ----------------------------------------------------------------------------

    @Implementation
    protected boolean nativeSetLanguages(int[] ids) {
        languages.clear();
        for (RecognitionLanguage language : RecognitionLanguage.values()) {
            for (int id : ids) {
                if (language.getLanguageId() == id) languages.add(language);
            }
        }
        return true;
    }

    @Implementation
    protected void nativeSetImageRegion(int[] coordinates) {
        region = null;
        for (int i = 0; i + 3 < coordinates.length; i += 4) {
            Rect rect = new Rect(coordinates[i], coordinates[i + 1], coordinates[i + 2], coordinates[i + 3]);
            if (region == null) region = rect; else region.union(rect);
        }
    }

    @Implementation
    protected boolean nativeSetPatterns(long patterns, long dawgs, long keywords, long fields, long tables) {
        return true;
    }

    @Implementation
    protected boolean nativeSetDictionaries(long[] dictionaries) {
        return true;
    }

    @Implementation
    protected boolean nativeSetKeywords(long[] keywords) {
        return true;
    }

    @Implementation
    protected boolean nativeSetFindTextPatterns(long patterns, long dictionary) {
        return true;
    }

    @Implementation
    protected void nativeSetTranslationDictionary(long pointer) {
        dictionary = DataArray.getData(pointer).clone();
    }

    // ---- images ------------------------------------------------------------------------------

    @Implementation
    protected boolean initFineImage(int width, int height, int imageResolution) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
        filledRows = 0;
        region = null;
        return true;
    }

    @Implementation
    protected boolean pushFineImageChunk(int chunkHeight, int[] chunk) {
        if (pixels == null || filledRows + chunkHeight > height) return false;
        System.arraycopy(chunk, 0, pixels, filledRows * width, chunkHeight * width);
        filledRows += chunkHeight;
        return true;
    }

    @Implementation
    protected boolean loadVideoFrame(ByteBuffer buffer, int offset, int width, int height, int orientation, int resolution) {
        Bitmap upright = Frames.upright(buffer, width, height, orientation);
        this.width = upright.getWidth();
        this.height = upright.getHeight();
        pixels = new int[this.width * this.height];
        upright.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
        region = null;
        return true;
    }

    @Implementation
    protected boolean loadCurrentVideoFrame(ByteBuffer buffer, int offset, int width, int height, int orientation, int resolution) {
        return loadVideoFrame(buffer, offset, width, height, orientation, resolution);
    }

    @Implementation
    protected boolean loadReferenceVideoFrame(ByteBuffer buffer, int offset, int width, int height, int orientation, int resolution) {
        return true;
    }

    // ---- recognition -------------------------------------------------------------------------

    /** Reports progress to the Java side; false when the caller asked to stop. */
    private boolean progress(int percent) {
        int go = ReflectionHelpers.callInstanceMethod(real, "onRecognitionProgress",
                ClassParameter.from(int.class, percent), ClassParameter.from(int.class, 0));
        return go != 0;
    }

    /** The lines in the region (or the whole image), in image coordinates. */
    private List<Ocr.Line> read(Rect area) {
        if (pixels == null || !progress(0)) return Collections.emptyList();
        Rect crop = new Rect(0, 0, width, height);
        if (area != null && !crop.intersect(area)) return Collections.emptyList();
        int[] part = new int[crop.width() * crop.height()];
        for (int y = 0; y < crop.height(); y++) {
            System.arraycopy(pixels, (crop.top + y) * width + crop.left, part, y * crop.width(), crop.width());
        }
        List<Ocr.Line> lines = Ocr.read(part, crop.width(), crop.height(), languages);
        for (Ocr.Line line : lines) {
            line.rect.offset(crop.left, crop.top);
            for (Rect box : line.boxes) box.offset(crop.left, crop.top);
        }
        progress(100);
        return lines;
    }

    private static MocrLayout layout(List<Ocr.Line> lines) {
        Map<Integer, List<MocrTextLine>> blocks = new LinkedHashMap<>();
        for (Ocr.Line line : lines) {
            blocks.computeIfAbsent(line.block, b -> new ArrayList<>()).add(Ocr.textLine(line));
        }
        List<MocrTextBlock> result = new ArrayList<>();
        for (List<MocrTextLine> block : blocks.values()) result.add(new MocrTextBlock(block));
        return new MocrLayout(result);
    }

    private static MocrTextAreasOnPhoto areas(List<Ocr.Line> lines) {
        List<MocrTextAreaOnPhoto> areas = new ArrayList<>();
        for (Ocr.Line line : lines) areas.add(Ocr.area(line));
        return new MocrTextAreasOnPhoto(areas);
    }

    @Implementation
    protected Object nativeRecognizeTextOnImage() {
        return layout(read(null));
    }

    @Implementation
    protected Object nativeRecognizeTextOnImageRegion() {
        return layout(read(region));
    }

    @Implementation
    protected Object nativeRecognizeTextRegion() {
        return layout(read(region));
    }

    @Implementation
    protected Object nativeFindTextOnImage(boolean isVideoMode) {
        return areas(read(null));
    }

    @Implementation
    protected Object nativeHasTextOnImage() {
        Rect text = new Rect();
        for (Ocr.Line line : read(null)) text.union(line.rect);
        return text;
    }

    @Implementation
    protected Object nativeRecognizeBusinessCardOnImage() {
        List<MocrBcrField> fields = new ArrayList<>();
        for (CardReader.Field field : CardReader.read(read(null))) {
            List<MocrBcrComponent> components = new ArrayList<>();
            for (CardReader.Field part : field.components) {
                components.add(new MocrBcrComponent(MocrBcrComponent.ComponentType.valueOf(part.type), part.text, lines(part.lines)));
            }
            fields.add(new MocrBcrField(MocrBcrField.FieldType.valueOf(field.type), field.text, components, lines(field.lines)));
        }
        return new MocrBusinessCard(fields);
    }

    private static List<MocrTextLine> lines(List<Ocr.Line> lines) {
        List<MocrTextLine> result = new ArrayList<>();
        for (Ocr.Line line : lines) result.add(Ocr.textLine(line));
        return result;
    }

    private List<com.google.zxing.Result> barcodes() {
        if (pixels == null) return Collections.emptyList();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            List<com.google.zxing.Result> found = new ArrayList<>();
            Collections.addAll(found, new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap));
            return found;
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }
    }

    @Implementation
    protected Object nativeRecognizeBarcodeOnImage() {
        List<com.google.zxing.Result> found = barcodes();
        return found.isEmpty() ? new MocrBarcode(null, "") : new MocrBarcode(found.get(0).getBarcodeFormat().name(), found.get(0).getText());
    }

    @Implementation
    protected Object nativeExtractBarcodesOnImage() {
        List<MocrTextLine> lines = new ArrayList<>();
        for (com.google.zxing.Result result : barcodes()) {
            Rect rect = new Rect();
            for (com.google.zxing.ResultPoint point : result.getResultPoints()) {
                rect.union((int) point.getX(), (int) point.getY());
            }
            lines.add(Ocr.textLine(result.getText(), Collections.singletonList(rect), rect));
        }
        return new MocrLayout(lines.isEmpty() ? Collections.<MocrTextBlock>emptyList() : Collections.singletonList(new MocrTextBlock(lines)));
    }

    // ---- video -------------------------------------------------------------------------------

    @Implementation
    protected int nativeFastMotionEstimation() {
        return 0x3FFF3FFF;
    }

    @Implementation
    protected Object nativePerformMotionCorrection(MocrTextAreasOnPhoto photo, boolean referenceFrame) {
        return Boolean.TRUE;
    }

    @Implementation
    protected Object nativePerformMotionCorrectionWithContext(MocrTextAreasOnPhoto photo, boolean referenceFrame, int index) {
        return Boolean.TRUE;
    }

    @Implementation
    protected void nativeDetectColorsInTextAreas(MocrTextAreasOnPhoto photo) {
        for (MocrTextAreaOnPhoto area : photo.getTextAreas()) {
            for (MocrTextLine line : area.getTextLines()) {
                for (MocrCharacter character : line.getCharacters()) character.setColors(0x000000, 0xFFFFFF);
            }
            for (MocrTranslationSegment segment : area.getTranslationSegments()) segment.setColors(0x000000, 0xFFFFFF);
        }
    }

    /** The spread of the frame's luminance within the field, 0 to 100. */
    @Implementation
    protected int nativeEstimateFrameQuality(NV21Image image, int resolution, int fieldWidth, int fieldHeight, int[] corners) {
        Rect field = new Rect(Math.max(0, corners[0]), Math.max(0, corners[1]), Math.min(image.width, corners[2]), Math.min(image.height, corners[3]));
        if (field.isEmpty()) field.set(0, 0, image.width, image.height);
        long sum = 0, squares = 0, n = 0;
        for (int y = field.top; y < field.bottom; y += 2) {
            for (int x = field.left; x < field.right; x += 2) {
                int luma = image.buffer.get(y * image.width + x) & 0xFF;
                sum += luma;
                squares += (long) luma * luma;
                n++;
            }
        }
        double mean = (double) sum / Math.max(1, n);
        double deviation = Math.sqrt(Math.max(0, (double) squares / Math.max(1, n) - mean * mean));
        return (int) Math.min(100, deviation * 100 / 128);
    }

    @Implementation
    protected String nativeTranslateText(String text, RecognitionManager.InternalTranslationResult result) {
        int[] mapping = new int[text.length()];
        for (int i = 0; i < mapping.length; i++) mapping[i] = i;
        result.mapping = mapping;
        return text;
    }

    @Implementation
    protected void nativeCalculateFieldQuadrangle(int[] input, int[] output) {
        Rect box = new Rect(input[0], input[1], input[0], input[1]);
        for (int i = 0; i + 1 < input.length; i += 2) box.union(input[i], input[i + 1]);
        Point[] corners = Ocr.quadrangle(box);
        for (int i = 0; i < 4; i++) {
            output[2 * i] = corners[i].x;
            output[2 * i + 1] = corners[i].y;
        }
    }

    // ---- the frame merger --------------------------------------------------------------------

    @Implementation
    protected void nativeCreateFrameMergerWithParams(Rect area, MocrCharacter[][] reference, Rect[] rects, String regExp,
                                                     boolean validator, long dictionary, int documentType) {
        this.documentType = FrameMerger.DataCaptureDocumentType.values()[documentType];
        this.customRegExp = regExp;
        this.customValidator = validator;
        if (dictionary != 0) this.dictionary = DataArray.getData(dictionary).clone();
    }

    @Implementation
    protected void nativeFrameMergerAddLayout(MocrLayout layout, int frame) {
        List<MocrTextAreaOnPhoto> areas = new ArrayList<>();
        for (MocrTextBlock block : layout.getTextBlocks()) {
            for (MocrTextLine line : block.getTextLines()) {
                areas.add(new MocrTextAreaOnPhoto(Ocr.quadrangle(line.getRect()), line.getText(), Collections.singletonList(line),
                        FrameMerger.DataCaptureFieldTag.None, Collections.<MocrTextAreaOnPhoto>emptyList()));
            }
        }
        nativeFrameMergerAddTextAreas(new MocrTextAreasOnPhoto(areas), frame);
    }

    /** Keeps this frame's result; it is stable once it agrees with the frame before. */
    @Implementation
    protected void nativeFrameMergerAddTextAreas(MocrTextAreasOnPhoto photo, int frame) {
        MocrTextAreasOnPhoto result = fieldsOf(photo);
        StringBuilder signature = new StringBuilder();
        for (MocrTextAreaOnPhoto area : result.getTextAreas()) {
            signature.append(area.getDataCaptureFieldTag()).append('=').append(area.getText()).append('\n');
        }
        stable = signature.length() > 0 && signature.toString().equals(mergedSignature);
        mergedSignature = signature.toString();
        merged = result;
    }

    private MocrTextAreasOnPhoto fieldsOf(MocrTextAreasOnPhoto photo) {
        switch (documentType) {
            case None:
                return photo;
            case BCR:
                return cardAreas(photo);
            case Custom:
            case IBAN:
                Pattern pattern = documentType == FrameMerger.DataCaptureDocumentType.IBAN ? IBAN : Pattern.compile(customRegExp);
                List<MocrTextAreaOnPhoto> matches = new ArrayList<>();
                for (MocrTextAreaOnPhoto area : photo.getTextAreas()) {
                    Matcher match = pattern.matcher(area.getText());
                    if (!match.find()) continue;
                    if (customValidator && !(Boolean) ReflectionHelpers.callInstanceMethod(real, "onCustomValidate",
                            ClassParameter.from(String.class, match.group()))) continue;
                    matches.add(new MocrTextAreaOnPhoto(points(area), match.group(), area.getTextLines(),
                            documentType == FrameMerger.DataCaptureDocumentType.IBAN ? FrameMerger.DataCaptureFieldTag.IBAN : FrameMerger.DataCaptureFieldTag.None,
                            Collections.<MocrTextAreaOnPhoto>emptyList()));
                }
                return new MocrTextAreasOnPhoto(matches);
            default:
                // the stand-in reads no passport, MRZ or licence fields
                return new MocrTextAreasOnPhoto(Collections.<MocrTextAreaOnPhoto>emptyList());
        }
    }

    private static Point[] points(MocrTextAreaOnPhoto area) {
        Point[] points = new Point[4];
        for (int i = 0; i < 4; i++) points[i] = area.getQuadrangleVertex(i);
        return points;
    }

    /** The business card's fields as text areas tagged BCR_*, with their parts as components. */
    private static MocrTextAreasOnPhoto cardAreas(MocrTextAreasOnPhoto photo) {
        List<Ocr.Line> lines = new ArrayList<>();
        for (MocrTextAreaOnPhoto area : photo.getTextAreas()) {
            for (MocrTextLine textLine : area.getTextLines()) {
                Ocr.Line line = new Ocr.Line(0);
                Collections.addAll(line.words, textLine.getText().split(" "));
                line.rect.set(textLine.getRect());
                lines.add(line);
            }
        }
        List<MocrTextAreaOnPhoto> areas = new ArrayList<>();
        for (CardReader.Field field : CardReader.read(lines)) {
            List<MocrTextAreaOnPhoto> components = new ArrayList<>();
            for (CardReader.Field part : field.components) {
                components.add(tagged(part, Collections.<MocrTextAreaOnPhoto>emptyList()));
            }
            areas.add(tagged(field, components));
        }
        return new MocrTextAreasOnPhoto(areas);
    }

    private static MocrTextAreaOnPhoto tagged(CardReader.Field field, Collection<MocrTextAreaOnPhoto> components) {
        return new MocrTextAreaOnPhoto(Ocr.quadrangle(field.rect()), field.text, lines(field.lines),
                FrameMerger.DataCaptureFieldTag.valueOf(CardReader.tag(field.type)), components);
    }

    @Implementation
    protected FrameMergerResult nativeFrameMergerGetResultAsAreasOnPhoto() {
        return nativeFrameMergerGetResult();
    }

    @Implementation
    protected FrameMergerResult nativeFrameMergerGetResult() {
        FrameMergerResult.MergeConfidenceStatus status = merged == null || merged.getTextAreas().isEmpty()
                ? FrameMergerResult.MergeConfidenceStatus.MCS_NotReady
                : stable ? FrameMergerResult.MergeConfidenceStatus.MCS_Stable : FrameMergerResult.MergeConfidenceStatus.MCS_Tentative;
        return new FrameMergerResult(merged, status, documentType);
    }
}
