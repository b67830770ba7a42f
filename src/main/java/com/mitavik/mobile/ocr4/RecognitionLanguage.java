/*
 * Each constant carries the id getLanguageId returns, the base name of its data files and bit
 * flags. The has and need methods test those bits, and RecognitionData uses them to choose
 * dictionaries, keywords and pattern families. Undefined, MRZ and the passport constants have no
 * file name and no flags, so they need no data and add no patterns. The KOREAN bit answers both
 * Korean pattern questions.
 */
package com.mitavik.mobile.ocr4;

/**
 * The engine's built-in languages, with the data each one needs: its pattern families, and
 * whether it has a dictionary (dictionaries/&lt;name&gt;.edc) and business-card keywords
 * (bcr/&lt;name&gt;.akw).
 */
public enum RecognitionLanguage implements IRecognitionLanguage {
    /**
     * No file and no flags: no dictionary, keywords or patterns.
     */
    Undefined(0, null, 0),
    English(1, "English", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    Russian(2, "Russian", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    Byelorussian(3, "Byelorussian", Flags.DICTIONARY | Flags.EUROPEAN),
    ChineseSimplified(4, "ChineseSimplified", Flags.KEYWORDS | Flags.CJK),
    ChineseTraditional(5, "ChineseTraditional", Flags.KEYWORDS | Flags.CJK),
    French(6, "French", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    German(7, "German", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    Greek(8, "Greek", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    Italian(9, "Italian", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    Japanese(10, "Japanese", Flags.KEYWORDS | Flags.CJK),
    Korean(11, "Korean", Flags.KEYWORDS | Flags.KOREAN),
    Polish(12, "Polish", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    PortugueseBrazilian(13, "PortugueseBrazilian", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    Spanish(14, "Spanish", Flags.DICTIONARY | Flags.KEYWORDS | Flags.EUROPEAN),
    /**
     * This constant and the three after it have no file and no flags, like Undefined.
     */
    MRZ(15, null, 0),
    Passport_RU(16, null, 0),
    Passport_RU_RegExp(17, null, 0),
    Passport_RU_Numbers(18, null, 0);

    /**
     * Each flag is its own bit: English is 1 | 2 | 4 = 7, and Korean is 2 | 16 = 18.
     */
    private static final class Flags {
        static final int DICTIONARY = 1;
        static final int KEYWORDS = 2;
        static final int EUROPEAN = 4;
        static final int CJK = 8;
        /** Korean script: its own patterns and the Hanja ones. */
        static final int KOREAN = 16;
    }

    private final int _id;
    private final String _fileName;
    private final int _flags;

    RecognitionLanguage(int id, String fileName, int flags) {
        _id = id;
        _fileName = fileName;
        _flags = flags;
    }

    /** No built-in language is a group of others. */
    public boolean isLanguagesGroup() {
        return false;
    }

    /**
     * Always an empty array, since no constant is a group.
     */
    public static RecognitionLanguage[] getDictionaryLanguagesForGroup(RecognitionLanguage group) {
        return new RecognitionLanguage[0];
    }

    @Override
    public boolean hasDictionary() {
        return (_flags & Flags.DICTIONARY) != 0;
    }

    @Override
    public boolean hasKeywords() {
        return (_flags & Flags.KEYWORDS) != 0;
    }

    @Override
    public String getFileName() {
        return _fileName;
    }

    @Override
    public int getLanguageId() {
        return _id;
    }

    public boolean isCjk() {
        // True for Korean too, yet needCjkPatterns is false for it, so a Korean-only configuration
        // loads no CJK family.
        return (_flags & (Flags.CJK | Flags.KOREAN)) != 0;
    }

    public boolean needEuropeanPatterns() {
        return (_flags & Flags.EUROPEAN) != 0;
    }

    public boolean needCjkPatterns() {
        return (_flags & Flags.CJK) != 0;
    }

    public boolean needKoreanSpecificPatterns() {
        return (_flags & Flags.KOREAN) != 0;
    }

    public boolean needKoreanHanjaPatterns() {
        // Tests the same KOREAN bit as needKoreanSpecificPatterns, so a language needs either both
        // Korean families or neither.
        return (_flags & Flags.KOREAN) != 0;
    }
}
