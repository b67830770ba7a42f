/*
 * Runs a single, process-wide recognition engine that owns the data sources, the license, the
 * recognition data and every open recognition context. createInstance builds the engine, sets up
 * its native context, loads the license and only then publishes it; destroyInstance tears the same
 * pieces down in reverse under the same lock. Data files are found by building a relative path
 * from a directory constant, a file name and a configured extension, then trying each data source
 * in turn. Language availability for OCR and BCR comes from predicates that check whether the
 * needed pattern, dictionary and keyword files can be opened. Static helpers read and write a
 * container file in the app's files directory and check its token signature.
 */
package com.mitavik.mobile.ocr4;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.rtr.Engine.LicenseException;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;
import com.mitavik.mobile.rtr.License;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class Engine {
    public enum RecognitionPatterns {
        EUROPEAN,
        CJK,
        KOREAN_SPECIFIC,
        KOREAN_HANJA,
        MRZ,
        PASSPORT_RU
    }

    public static final class DataFilesExtensions {
        private final String _patternsFileExtension;
        private final String _dictionariesFileExtension;
        private final String _keywordsFileExtension;
        private final String _translationDictionariesFileExtension;

        public String getPatternsFileExtension() {
            return _patternsFileExtension;
        }

        public String getTranslationDictionariesFileExtension() {
            return _translationDictionariesFileExtension;
        }

        public String getDictionariesFileExtension() {
            return _dictionariesFileExtension;
        }

        public String getKeywordsFileExtension() {
            return _keywordsFileExtension;
        }

        public DataFilesExtensions(String patternsExtension, String dictionariesExtension, String keywordsExtension, String translationDictionariesExtension) {
            // Only the patterns, dictionaries and keywords extensions must start with '.', as in
            // ".rom"; an empty string here makes charAt(0) throw StringIndexOutOfBoundsException
            // instead.
            if (patternsExtension.charAt(0) != '.' || dictionariesExtension.charAt(0) != '.' || keywordsExtension.charAt(0) != '.')
                throw new IllegalArgumentException("Extension should begin with '.'");
            _patternsFileExtension = patternsExtension;
            _dictionariesFileExtension = dictionariesExtension;
            _keywordsFileExtension = keywordsExtension;
            _translationDictionariesFileExtension = translationDictionariesExtension;
        }
    }

    private static final String SHARED_LIBRARY_NAME = "mitavik-rtr-sdk";

    private static final String PATTERNS_DIRECTORY = "patterns/";
    private static final String EUROPEAN_PATTERNS_FILE_NAME = "European";
    private static final String CHINESE_JAPANESE_PATTERNS_FILE_NAME = "ChineseJapanese";
    private static final String KOREAN_SPECIFIC_PATTERNS_FILE_NAME = "KoreanSpecific";
    private static final String KOREAN_HANJA_PATTERNS_FILE_NAME = "KoreanHanja";
    private static final String MRZ_PATTERNS_FILE_NAME = "MRZ";
    private static final String PASSPORT_RU_PATTERNS_FILE_NAME = "Passport_RU";
    private static final String DICTIONARIES_DIRECTORY = "dictionaries/";
    private static final String TRANSLATION_DICTIONARIES_DIRECTORY = "translation/";
    private static final String KEYWORDS_DIRECTORY = "bcr/";
    private static final String FIND_TEXT_PATTERNS_FILE_NAME = "FindText";
    private static final Object _instanceLock = new Object();
    private static final String containerFileName = "rtr.data";
    private static volatile Engine _instance;
    private static String localFilesDir;
    @Keep
    private final long pointerToNativeContext = 0;
    private final DataFilesExtensions _dataFilesExtensions;
    /**
     * A language passes for OCR when it is not Undefined, its pattern files open, and every
     * dictionary it needs opens. For a group, each member with a dictionary must have its file;
     * members without one are skipped.
     */
    private final Predicate<RecognitionLanguage> _languageAvailabilityForOcrPredicate = new Predicate<RecognitionLanguage>() {
        @Override
        public boolean apply(RecognitionLanguage value) {
            if (value == RecognitionLanguage.Undefined) {
                return false;
            }
            if (!arePatternsAvailableForLanguage(value)) {
                return false;
            }
            if (value.isLanguagesGroup()) {
                for (RecognitionLanguage dictionaryLanguage : RecognitionLanguage.getDictionaryLanguagesForGroup(value)) {
                    if (!dictionaryLanguage.hasDictionary()) {
                        continue;
                    }
                    if (!dataFileExists(getDictionaryFilePath(dictionaryLanguage))) {
                        return false;
                    }
                }
            } else {
                if (value.hasDictionary()) {
                    if (!dataFileExists(getDictionaryFilePath(value))) {
                        return false;
                    }
                }
            }
            return true;
        }
    };
    /**
     * Stricter than the OCR check: every non-CJK language, alone or in a group, must have a
     * dictionary whose file opens, CJK languages are exempt, and a keywords file is always
     * required. A non-CJK language without a dictionary can therefore pass for OCR but fail here.
     */
    private final Predicate<RecognitionLanguage> _languageAvailabilityForBcrPredicate = new Predicate<RecognitionLanguage>() {
        @Override
        public boolean apply(RecognitionLanguage value) {
            if (value == RecognitionLanguage.Undefined) {
                return false;
            }
            if (!arePatternsAvailableForLanguage(value)) {
                return false;
            }
            if (value.isLanguagesGroup()) {
                for (RecognitionLanguage dictionaryLanguage : RecognitionLanguage.getDictionaryLanguagesForGroup(value)) {
                    // CJK languages are not checked for a dictionary
                    if (!dictionaryLanguage.isCjk() && (!dictionaryLanguage.hasDictionary() || !dataFileExists(getDictionaryFilePath(dictionaryLanguage)))) {
                        return false;
                    }
                }
            } else {
                if (!value.isCjk() && (!value.hasDictionary() || !dataFileExists(getDictionaryFilePath(value)))) {
                    return false;
                }
            }
            return value.hasKeywords() && dataFileExists(getKeywordsFilePath(value));
        }
    };
    /**
     * Replaced as a whole by setDataSources and never mutated, so a reference taken under the lock
     * can be iterated safely.
     */
    private List<DataSource> _dataSources;
    private License _license = null;
    private RecognitionData _recognitionData = null;

    /**
     * Holds every manager and frame merger handed out, so destroy can close them; adds and removes
     * run under _instanceLock.
     */
    private List<RecognitionContextHolder> _recognitionContexts = new ArrayList<>();

    private Engine(List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions)
            throws LicenseException, NullPointerException {
        if (dataSources == null)
            throw new NullPointerException("dataSources is null.");
        if (license == null)
            throw new NullPointerException("license is null.");
        if (dataFilesExtensions == null)
            throw new NullPointerException("dataFilesExtensions is null.");

        _license = license;
        _dataFilesExtensions = dataFilesExtensions;
        // The list is copied, so later changes to the caller's list do not alter lookup order.
        _dataSources = new ArrayList<>(dataSources);
        _recognitionData = new RecognitionData();
    }

    public static Engine createInstance(Context context, List<DataSource> dataSources, License license, DataFilesExtensions dataFilesExtensions)
            throws LicenseException {
        // Double-checked locking: _instance is volatile, so a thread that sees it non-null also
        // sees a fully built engine.
        if (_instance == null)
            synchronized (_instanceLock) {
                if (_instance == null) {
                    Engine engine = new Engine(dataSources, license, dataFilesExtensions);
                    // Stored statically because the container helpers build their path from it
                    // without an engine reference.
                    localFilesDir = getFilesDir(context);
                    engine.initialize(context);
                    try {
                        engine.getLicense().loadLicense(engine, context);
                    } catch (LicenseException e) {
                        // The refused engine is dropped, so its native context goes with it.
                        engine.destroyNativeContextInstance();
                        throw e;
                    }
                    // Published only after the license loads; on LicenseException _instance stays
                    // null, so a later call starts over with a fresh engine.
                    _instance = engine;
                }
            }
        return _instance;
    }

    private static String getFilesDir(Context context) throws LicenseException {
        // Asks the Context up to five times and returns the first non-null directory; five nulls
        // end in LicenseException.
        final int maxAttempts = 5;
        for (int i = 0; i < maxAttempts; i++) {
            File dir = context.getFilesDir();
            if (dir != null)
                return dir.getAbsolutePath();
        }
        throw new LicenseException("Application files directory not accessible");
    }

    public static Engine createInstance(Context context, List<DataSource> dataSources, License license)
            throws LicenseException {
        // Defaults: patterns ".rom", dictionaries ".edc", keywords ".akw", translation
        // dictionaries ".trdic".
        return createInstance(context, dataSources, license, new DataFilesExtensions(".rom", ".edc", ".akw", ".trdic"));
    }

    public static void destroyInstance() {
        if (_instance != null) {
            synchronized (_instanceLock) {
                // Re-checked inside the lock so two concurrent calls destroy the engine only once.
                if (_instance != null) {
                    _instance.destroy();
                    _instance = null;
                }
            }
        }
    }

    private void destroy() {
        // The loop ends only when each close() removes its holder from the list, as
        // removeContextHolder does; index 0 is always taken because the list shrinks.
        while (_recognitionContexts.size() > 0) {
            _recognitionContexts.get(0).close();
        }
        // Contexts are closed before the recognition data and the license are released, and the
        // engine's own native context last.
        _recognitionData.destroy();
        _license.close();
        destroyNativeContextInstance();
    }

    public static Engine getInstance() {
        return _instance;
    }

    //region native methods

    public static void loadNativeLibrary() {
        // System.loadLibrary maps the name to the platform file, on Android libmitavik-rtr-sdk.so.
        System.loadLibrary(SHARED_LIBRARY_NAME);
    }

    public static void loadNativeLibrary(String fileName) {
        // Takes a full path to the library file, not a bare library name.
        System.load(fileName);
    }

    private native void initialize(Context appContext);

    private native void destroyNativeContextInstance();

    public static String getPatternsDirectory() {
        return PATTERNS_DIRECTORY;
    }

    //endregion

    public RecognitionManager getRecognitionManager(RecognitionConfiguration config) throws LicenseException {
        // The configuration is copied before use. A manager without a native context is returned
        // as null and never registered, so destroy has nothing to close for it.
        RecognitionManagerImpl manager = new RecognitionManagerImpl(new RecognitionConfiguration(config));
        if (manager.getContext() == null)
            return null;
        synchronized (_instanceLock) {
            _recognitionContexts.add(manager);
            return manager;
        }
    }

    public FrameMerger getFrameMerger() throws LicenseException {
        FrameMerger result = new FrameMerger();
        synchronized (_instanceLock) {
            _recognitionContexts.add(result);
            return result;
        }
    }

    /**
     * Builds a merger seeded with an earlier result and data-capture settings; IOException comes
     * from the FrameMerger constructor.
     */
    public FrameMerger getFrameMerger(
            Rect regionOfInterest,
            Collection<MocrCharacter[]> recognitionResult,
            Collection<Rect> removedRegions,
            String dataCaptureProfile,
            IDataCaptureProfileBuilder.Predicate<String> isFile,
            String templateAssetFolderPath,
            FrameMerger.DataCaptureDocumentType type,
            Set<RecognitionLanguage> languages
    ) throws LicenseException, java.io.IOException {

        FrameMerger result = new FrameMerger(
                regionOfInterest,
                recognitionResult,
                removedRegions,
                dataCaptureProfile,
                isFile,
                templateAssetFolderPath,
                type,
                languages
        );
        synchronized (_instanceLock) {
            _recognitionContexts.add(result);
            return result;
        }
    }


    /**
     * Called when a holder closes; destroy's loop depends on this removal to finish.
     */
    void removeContextHolder(RecognitionContextHolder recognitionContextHolder) {
        synchronized (_instanceLock) {
            _recognitionContexts.remove(recognitionContextHolder);
        }
    }

    public SizedInputStream openDataFile(String fileName) throws IOException {
        List<DataSource> dataSources;
        // Only the reference is taken under the lock; file opening then runs without holding it.
        synchronized (_instanceLock) {
            dataSources = _dataSources;
        }
        // Sources are tried in list order and the first non-null stream wins; an exception from a
        // source counts as a miss, not a failure.
        for (DataSource dataSource : dataSources) {
            SizedInputStream dataFile = null;
            try {
                dataFile = dataSource.getSizedInputStream(fileName);
            } catch (Exception e) {
            }
            if (dataFile != null)
                return dataFile;
        }
        // Reached when no source has the file; the exception has no message.
        throw new IOException();
    }

    /**
     * Existence is tested by opening the file and closing it at once; any close error is ignored.
     */
    boolean dataFileExists(String fileName) {
        SizedInputStream file = null;
        try {
            file = openDataFile(fileName);
        } catch (IOException e) {
        } finally {
            if (file != null)
                try {
                    file.close();
                } catch (IOException ignored) {
                }
        }
        return file != null;
    }

    public Set<RecognitionLanguage> getLanguagesAvailableForOcr() {
        // Starts from every enum value and removes the ones the predicate rejects; the returned
        // EnumSet is a new mutable set each call.
        EnumSet<RecognitionLanguage> result = EnumSet.allOf(RecognitionLanguage.class);
        filter(_languageAvailabilityForOcrPredicate, result);
        return result;
    }

    public Set<RecognitionLanguage> getLanguagesAvailableForBcr() {
        EnumSet<RecognitionLanguage> result = EnumSet.allOf(RecognitionLanguage.class);
        filter(_languageAvailabilityForBcrPredicate, result);
        return result;
    }

    /**
     * Removal goes through the iterator, which avoids ConcurrentModificationException while
     * walking the same collection.
     */
    private static <T> void filter(Predicate<T> filter, Collection<T> collection) {
        if (filter == null)
            throw new NullPointerException("predicate");
        if (collection == null)
            throw new NullPointerException("collection");

        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            T next = iterator.next();
            if (!filter.apply(next))
                iterator.remove();
        }
    }

    public boolean isLanguageAvailableForOcr(RecognitionLanguage language) {
        return _languageAvailabilityForOcrPredicate.apply(language);
    }

    public boolean isLanguageAvailableForBcr(RecognitionLanguage language) {
        return _languageAvailabilityForBcrPredicate.apply(language);
    }

    private boolean arePatternsAvailableForLanguage(RecognitionLanguage language) {
        // && binds tighter than ||, so each clause reads "needs these patterns and their file is
        // missing". Only European, CJK, Korean-specific and Korean-Hanja patterns are checked,
        // never MRZ or PASSPORT_RU.
        if (language.needEuropeanPatterns() && !dataFileExists(getPatternsFilePath(RecognitionPatterns.EUROPEAN)) ||
                language.needCjkPatterns() && !dataFileExists(getPatternsFilePath(RecognitionPatterns.CJK)) ||
                language.needKoreanSpecificPatterns() && !dataFileExists(getPatternsFilePath(RecognitionPatterns.KOREAN_SPECIFIC)) ||
                language.needKoreanHanjaPatterns() && !dataFileExists(getPatternsFilePath(RecognitionPatterns.KOREAN_HANJA)))
            return false;
        return true;
    }

    private String getPatternsFilePath(RecognitionPatterns patternsType) {
        String pattern = null;
        // With default extensions, EUROPEAN maps to "patterns/European.rom" and CJK to
        // "patterns/ChineseJapanese.rom".
        switch (patternsType) {
            case EUROPEAN:
                pattern = EUROPEAN_PATTERNS_FILE_NAME;
                break;
            case CJK:
                pattern = CHINESE_JAPANESE_PATTERNS_FILE_NAME;
                break;
            case KOREAN_SPECIFIC:
                pattern = KOREAN_SPECIFIC_PATTERNS_FILE_NAME;
                break;
            case KOREAN_HANJA:
                pattern = KOREAN_HANJA_PATTERNS_FILE_NAME;
                break;
            case MRZ:
                pattern = MRZ_PATTERNS_FILE_NAME;
                break;
            case PASSPORT_RU:
                pattern = PASSPORT_RU_PATTERNS_FILE_NAME;
                break;
        }

        // Reached only by an enum constant without a case; a null argument throws
        // NullPointerException at the switch first.
        if (pattern == null) {
            throw new IllegalArgumentException();
        }

        return PATTERNS_DIRECTORY + pattern + _dataFilesExtensions.getPatternsFileExtension();
    }

    private String getDictionaryFilePath(IRecognitionLanguage language) {
        // Gives "dictionaries/" + file name + ".edc" by default, or null when the language has no
        // dictionary.
        return language.hasDictionary() ? DICTIONARIES_DIRECTORY + language.getFileName() + _dataFilesExtensions.getDictionariesFileExtension() : null;
    }

    private String getKeywordsFilePath(IRecognitionLanguage language) {
        // Gives "bcr/" + file name + ".akw" by default, or null when the language has no keywords.
        return language.hasKeywords() ? KEYWORDS_DIRECTORY + language.getFileName() + _dataFilesExtensions.getKeywordsFileExtension() : null;
    }

    DataArray getPatternsData(RecognitionPatterns patternsType) throws IOException {
        return getData(getPatternsFilePath(patternsType));
    }

    DataArray getPatternsData(String patternsFileName) throws IOException {
        // Loads a pattern file by bare name, for files not covered by RecognitionPatterns; the
        // directory and extension are added here.
        return getData(PATTERNS_DIRECTORY + patternsFileName + _dataFilesExtensions.getPatternsFileExtension());
    }

    DataArray getDictionaryData(IRecognitionLanguage language) throws IOException {
        return getData(getDictionaryFilePath(language));
    }

    DataArray getTranslationDictionaryData(String dictionaryFileName) throws IOException {
        // Builds "translation/" + name + extension, ".trdic" by default.
        return getData(TRANSLATION_DICTIONARIES_DIRECTORY + dictionaryFileName + _dataFilesExtensions.getTranslationDictionariesFileExtension());
    }

    DataArray getKeywordsData(RecognitionLanguage language) throws IOException {
        return getData(getKeywordsFilePath(language));
    }

    /**
     * The stream is closed in finally after DataArray's constructor returns, so DataArray has to
     * read what it needs while being built. Any IOException is replaced by one naming the file.
     */
    private DataArray getData(String fileName) throws IOException {
        SizedInputStream dataFile = null;
        try {
            dataFile = openDataFile(fileName);
            return new DataArray(dataFile);
        } catch (IOException e) {
            throw new IOException("Failed to read file <" + fileName + ">.");
        } finally {
            if (dataFile != null) {
                try {
                    dataFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public License getLicense() {
        return _license;
    }

    public RecognitionData getRecognitionData() {
        return _recognitionData;
    }

    /**
     * Replaces the list with a copy under the lock, so a lookup already running keeps iterating
     * the old list.
     */
    public void setDataSources(List<DataSource> dataSources) {
        synchronized (_instanceLock) {
            _dataSources = new ArrayList<>(dataSources);
        }
    }

    /**
     * Package-private so only this package can supply availability filters.
     */
    interface Predicate<T> {
        boolean apply(T value);
    }

    private static String getContainerFilePath() {
        // Gives "<files dir>/rtr.data"; localFilesDir is null until createInstance has run.
        return localFilesDir + "/" + containerFileName;
    }

    private static boolean hasContainer() {
        String path = getContainerFilePath();
        return (new File(path)).exists();
    }

    @Nullable
    private static String createContainer() {
        // The UUID with hyphens removed gives a 32-character hex id; token, signature and request
        // time start as null.
        RtrContainerData container = new RtrContainerData();
        container.ContainerId = UUID.randomUUID().toString().replaceAll("-", "");
        container.XmlToken = null;
        container.Signature = null;
        container.RequestTime = null;

        // Returns the new id only when the file was written; otherwise null.
        if (writeContainer(container))
            return container.ContainerId;
        else
            return null;
    }

    @Nullable
    private static RtrContainer readContainer() {
        try {
            final String path = getContainerFilePath();
            FileInputStream inputStream = new FileInputStream(path);

            RtrContainerData flatContainer = new RtrContainerData();

            flatContainer.ReadContainerData(inputStream);

            // Signature is checked only when a token exists, so a freshly created container still
            // reads back.
            if (flatContainer.XmlToken != null) {
                if (!isValidSignature(
                        flatContainer.XmlToken,
                        flatContainer.Signature
                )) {
                    return null;
                }
            }

            RtrContainer container = new RtrContainer();
            if (!container.ParseContainerData(flatContainer)) {
                return null;
            }

            return container;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Overwrites any existing file; true only when write, flush and close all finish without an
     * exception.
     */
    private static boolean writeContainer(RtrContainerData container) {
        try {
            final String path = getContainerFilePath();
            FileOutputStream outputStream = new FileOutputStream(path);

            container.WriteContainerData(outputStream);

            outputStream.flush();
            outputStream.close();

            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Keeps the container id from the current file and replaces every other field, so a readable
     * container must already exist, as createContainer writes; otherwise it returns false and
     * leaves the file untouched.
     */
    private static boolean writeContainer(
            String xmlToken,
            String signature,
            String requestTime,
            String licenseSignature
    ) {
        try {
            RtrContainer container = readContainer();
            if (container == null) {
                return false;
            }

            // LicenseSignature is set only on this path; createContainer leaves it at its default.
            RtrContainerData watchdogToken = new RtrContainerData();
            watchdogToken.ContainerId = container.ContainerId;
            watchdogToken.XmlToken = xmlToken;
            watchdogToken.Signature = signature;
            watchdogToken.RequestTime = requestTime;
            watchdogToken.LicenseSignature = licenseSignature;

            final String path = getContainerFilePath();
            FileOutputStream outputStream = new FileOutputStream(path);

            watchdogToken.WriteContainerData(outputStream);

            outputStream.flush();
            outputStream.close();

            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Any exception from the validator is turned into false, so callers only ever get a yes or no.
     */
    private static boolean isValidSignature(String xmlToken, String signature) {
        try {
            RsaSignatureValidator validator = new RsaSignatureValidator();
            return validator.IsValidSignature(xmlToken, signature);
        } catch (Exception e) {

        }
        return false;
    }

    @Nullable
    private static RtrToken parseXmlToken(String xmlToken) {
        RtrToken rtrToken = new RtrToken();
        if (rtrToken.ParseXmlToken(xmlToken)) {
            return rtrToken;
        }
        return null;
    }
}
