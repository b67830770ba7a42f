package com.mitavik.mobile.rtr;

/**
 * Recognition languages that the SDK's callers can set. Each one except Belarusian has an
 * ocr4 RecognitionLanguage of the same name.
 */
public enum Language {
    /**
     * Reordering these constants changes their ordinal() values and their sort order.
     */
    Belarusian,
    ChineseSimplified,
    ChineseTraditional,
    English,
    French,
    German,
    Greek,
    Italian,
    Japanese,
    Korean,
    Polish,
    PortugueseBrazilian,
    Russian,
    Spanish
}
