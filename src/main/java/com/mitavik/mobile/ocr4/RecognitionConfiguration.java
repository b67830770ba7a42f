/*
 * Mutable holder of recognition settings that RecognitionData and the engine read: built-in and
 * user languages, image resolution and processing options, confidence level, barcode types and
 * text-search options. The language setters copy the collections they get, and the other setters
 * store values as given. The copy constructor gives each copy its own language sets, but the
 * search region object stays shared. Defaults are no languages, LEVEL2 confidence, FMA_Largest and
 * zero for each int option. The detect-orientation, mode, code page and unknown-letter getters
 * return fixed values that no setter changes.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.layout.MocrImageRegion;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** The settings of a recognition: languages, image handling and text search. */
public class RecognitionConfiguration {
    public enum RecognitionConfidenceLevel {
        LEVEL1,
        LEVEL2,
        LEVEL3
    }

    public enum FindMultipleAreasMode {
        FMA_Largest,
        FMA_All
    }

    public enum RecognitionMode {
        FULL
    }

    public enum CodePage {
        UNICODE(1200);

        private final int _codePage;

        CodePage(int codePage) {
            _codePage = codePage;
        }

        public int getCodePage() {
            return _codePage;
        }
    }

    /**
     * Built-in languages; RecognitionData picks the pattern families and the keywords from these.
     */
    private Set<RecognitionLanguage> _languages = new HashSet<>();
    /**
     * Null means no user patterns, and loadPatterns then passes 0 for them.
     */
    private String _userPatternsName;
    /**
     * Reaches the engine only through getAllRecognitionLanguages, which loadDictionaries uses.
     */
    private Set<IRecognitionLanguage> _userLanguages = new HashSet<>();
    private int _imageResolution;
    private int _imageProcessingOptions;
    /**
     * LEVEL2 unless set.
     */
    private RecognitionConfidenceLevel _confidenceLevel = RecognitionConfidenceLevel.LEVEL2;
    private int _barcodeTypes;
    /**
     * FMA_Largest unless set.
     */
    private FindMultipleAreasMode _findMultipleAreasMode = FindMultipleAreasMode.FMA_Largest;
    private boolean _prohibitVerticalText;
    private int _verticalEuropeanRotation;
    private int _findTextExtendedOptions;
    /**
     * Null unless set.
     */
    private MocrImageRegion _findTextCustomSearchRegion;

    public RecognitionConfiguration() {
    }

    /** A copy whose later changes do not reach the original, and the other way round. */
    public RecognitionConfiguration(RecognitionConfiguration other) {
        // getRecognitionLanguages returns the live set, so each copy needs its own sets for
        // changes not to cross over.
        _languages = new HashSet<>(other._languages);
        _userPatternsName = other._userPatternsName;
        _userLanguages = new HashSet<>(other._userLanguages);
        _imageResolution = other._imageResolution;
        _imageProcessingOptions = other._imageProcessingOptions;
        _confidenceLevel = other._confidenceLevel;
        _barcodeTypes = other._barcodeTypes;
        _findMultipleAreasMode = other._findMultipleAreasMode;
        _prohibitVerticalText = other._prohibitVerticalText;
        _verticalEuropeanRotation = other._verticalEuropeanRotation;
        _findTextExtendedOptions = other._findTextExtendedOptions;
        // The region object itself is shared, not copied.
        _findTextCustomSearchRegion = other._findTextCustomSearchRegion;
    }

    public void setRecognitionLanguages(Set<RecognitionLanguage> languages) {
        // A copy, so later changes to the caller's set do not reach this configuration.
        _languages = new HashSet<>(languages);
    }

    public Set<RecognitionLanguage> getRecognitionLanguages() {
        // The live set: adding to it changes this configuration.
        return _languages;
    }

    /** Languages of the user's own patterns, patterns/&lt;patternsName&gt;.rom. */
    public void setUserRecognitionLanguages(String patternsName, Collection<IRecognitionLanguage> languages) {
        _userPatternsName = patternsName;
        // Null languages leave an empty set; the patterns name is stored as given, even when null.
        _userLanguages = languages != null ? new HashSet<>(languages) : new HashSet<IRecognitionLanguage>();
    }

    public String getUserPatternsName() {
        return _userPatternsName;
    }

    /** The built-in and the user's languages together. */
    public Set<IRecognitionLanguage> getAllRecognitionLanguages() {
        // A set, so a language present in both appears once; the built-in enum values fit since
        // they implement IRecognitionLanguage.
        Set<IRecognitionLanguage> all = new HashSet<IRecognitionLanguage>(_languages);
        all.addAll(_userLanguages);
        return all;
    }

    public void setImageResolution(int resolution) {
        _imageResolution = resolution;
    }

    public int getImageResolution() {
        return _imageResolution;
    }

    public void setImageProcessingOptions(int options) {
        _imageProcessingOptions = options;
    }

    public int getImageProcessingOptions() {
        return _imageProcessingOptions;
    }

    /** The options as the engine takes them. */
    public int getImageProcessingOptionsInternal() {
        // Returns the stored value as it is, the same as getImageProcessingOptions.
        return _imageProcessingOptions;
    }

    public void setRecognitionConfidenceLevel(RecognitionConfidenceLevel level) {
        _confidenceLevel = level;
    }

    public RecognitionConfidenceLevel getRecognitionConfidenceLevel() {
        return _confidenceLevel;
    }

    public void setBarcodeTypes(int types) {
        _barcodeTypes = types;
    }

    public int getBarcodeTypes() {
        return _barcodeTypes;
    }

    public boolean getDetectBarcodeOrientation() {
        // Always false, whatever the barcode types are.
        return false;
    }

    public RecognitionMode getRecognitionMode() {
        // Always FULL, the only mode there is.
        return RecognitionMode.FULL;
    }

    public CodePage getDefaultCodePage() {
        // Always UNICODE; no setter changes it.
        return CodePage.UNICODE;
    }

    /** Stands for a character that is not recognized. */
    public char getUnknownLetter() {
        // Fixed; no setter changes it.
        return '^';
    }

    public void setFindMultipleAreasMode(FindMultipleAreasMode mode) {
        _findMultipleAreasMode = mode;
    }

    public FindMultipleAreasMode getFindMultipleAreasMode() {
        return _findMultipleAreasMode;
    }

    public void setProhibitVerticalText(boolean prohibit) {
        _prohibitVerticalText = prohibit;
    }

    public boolean getProhibitVerticalText() {
        return _prohibitVerticalText;
    }

    public void setVerticalEuropeanRotation(int rotation) {
        _verticalEuropeanRotation = rotation;
    }

    public int getVerticalEuropeanRotation() {
        return _verticalEuropeanRotation;
    }

    public void setFindTextExtendedOptions(int options) {
        _findTextExtendedOptions = options;
    }

    public int getFindTextExtendedOptions() {
        return _findTextExtendedOptions;
    }

    public void setFindTextCustomSearchRegion(MocrImageRegion region) {
        _findTextCustomSearchRegion = region;
    }

    public MocrImageRegion getFindTextCustomSearchRegion() {
        return _findTextCustomSearchRegion;
    }
}
