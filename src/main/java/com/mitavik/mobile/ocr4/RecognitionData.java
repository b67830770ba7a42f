/*
 * Feeds a recognition context the data files its configuration needs. Each load method works out
 * the needed files, gets each one's DataArray from Engine through load and passes the handles to
 * the context's native setter, and a refusal becomes an IOException. load caches arrays by a key
 * such as "dictionary:English", so a file already read is reused by every later context. The cache
 * is guarded by this object's lock, and destroy empties it, so a later load reads the file again.
 */
package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.rtr.Engine.LicenseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine's data files, read once per Engine and kept until {@link #destroy}, and handed to
 * each recognition context by their handles.
 */
public class RecognitionData {
    private static final String FIND_TEXT_PATTERNS = "FindText";

    private final Map<String, DataArray> _loaded = new HashMap<>();

    /**
     * The pattern families the languages need, in the order European, CJK, Korean, Hanja, then
     * the user's patterns; 0 for one that is not needed.
     */
    public void loadPatterns(RecognitionContext context, RecognitionConfiguration configuration) throws IOException, LicenseException {
        // The flags are ORed over all languages: English with Korean sets european, korean and
        // hanja but not cjk, so the call gets a handle, 0, a handle, a handle, then the user
        // patterns or 0.
        boolean european = false, cjk = false, korean = false, hanja = false;
        for (RecognitionLanguage language : configuration.getRecognitionLanguages()) {
            european |= language.needEuropeanPatterns();
            cjk |= language.needCjkPatterns();
            korean |= language.needKoreanSpecificPatterns();
            hanja |= language.needKoreanHanjaPatterns();
        }
        // Set through setUserRecognitionLanguages; null means no user patterns.
        String user = configuration.getUserPatternsName();
        check(context.nativeSetPatterns(
                european ? patterns(Engine.RecognitionPatterns.EUROPEAN) : 0,
                cjk ? patterns(Engine.RecognitionPatterns.CJK) : 0,
                korean ? patterns(Engine.RecognitionPatterns.KOREAN_SPECIFIC) : 0,
                hanja ? patterns(Engine.RecognitionPatterns.KOREAN_HANJA) : 0,
                user != null ? patterns(user) : 0), "patterns");
    }

    /** The dictionaries of the languages that have one. */
    public void loadDictionaries(RecognitionContext context, RecognitionConfiguration configuration) throws IOException, LicenseException {
        List<Long> handles = new ArrayList<>();
        // This includes the user's languages; the handles follow the set's iteration order, which
        // a HashSet leaves unspecified.
        for (IRecognitionLanguage language : configuration.getAllRecognitionLanguages()) {
            if (language.hasDictionary()) {
                handles.add(load("dictionary:" + language.getFileName(), language, Kind.DICTIONARY));
            }
        }
        // With no dictionary language the engine still gets an empty array.
        check(context.nativeSetDictionaries(toArray(handles)), "dictionaries");
    }

    public void loadKeywords(RecognitionContext context, RecognitionConfiguration configuration) throws IOException, LicenseException {
        // Only built-in languages, so user languages never get keywords.
        loadKeywords(context, configuration.getRecognitionLanguages());
    }

    /** The business-card keywords of the languages that have them. */
    public void loadKeywords(RecognitionContext context, Set<RecognitionLanguage> languages) throws IOException {
        List<Long> handles = new ArrayList<>();
        for (RecognitionLanguage language : languages) {
            if (language.hasKeywords()) {
                handles.add(load("keywords:" + language.getFileName(), language, Kind.KEYWORDS));
            }
        }
        check(context.nativeSetKeywords(toArray(handles)), "keywords");
    }

    public void loadFindTextData(RecognitionContext context, RecognitionConfiguration configuration) throws IOException, LicenseException {
        // Always the FindText patterns with 0 as the second argument; the configuration is not
        // read.
        check(context.nativeSetFindTextPatterns(patterns(FIND_TEXT_PATTERNS), 0), "text search patterns");
    }

    /**
     * After this, DataArray.getData returns null for every handle handed out before.
     */
    public synchronized void destroy() {
        for (DataArray array : _loaded.values()) {
            array.free();
        }
        _loaded.clear();
    }

    private enum Kind { PATTERNS, DICTIONARY, KEYWORDS }

    private long patterns(Engine.RecognitionPatterns family) throws IOException {
        // The key is "patterns:" followed by the family's string form.
        return load("patterns:" + family, family, Kind.PATTERNS);
    }

    private long patterns(String name) throws IOException {
        // Shares the "patterns:" prefix with the families; the FindText patterns are cached
        // through here as "patterns:FindText".
        return load("patterns:" + name, name, Kind.PATTERNS);
    }

    /**
     * A cache hit returns the same handle as the first load of that key.
     */
    private synchronized long load(String key, Object what, Kind kind) throws IOException {
        DataArray array = _loaded.get(key);
        if (array == null) {
            Engine engine = Engine.getInstance();
            switch (kind) {
                case PATTERNS:
                    array = what instanceof String ? engine.getPatternsData((String) what)
                            : engine.getPatternsData((Engine.RecognitionPatterns) what);
                    break;
                case DICTIONARY:
                    array = engine.getDictionaryData((IRecognitionLanguage) what);
                    break;
                // Covers KEYWORDS.
                default:
                    array = engine.getKeywordsData((RecognitionLanguage) what);
                    break;
            }
            _loaded.put(key, array);
        }
        return array.getPointerToNativeArray();
    }

    private static long[] toArray(List<Long> handles) {
        long[] result = new long[handles.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = handles.get(i);
        }
        return result;
    }

    private static void check(boolean accepted, String what) throws IOException {
        // A false answer from the native setter becomes an IOException naming what was refused.
        if (!accepted) {
            throw new IOException("The engine did not accept its " + what);
        }
    }
}
