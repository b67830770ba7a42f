package com.mitavik.mobile.ocr4;

/** A language the engine recognizes: a built-in one, or one the user's patterns define. */
public interface IRecognitionLanguage {
    /**
     * When false, getFileName is not read for that kind of file and may be null.
     */
    boolean hasDictionary();

    boolean hasKeywords();

    /** The base name of its dictionary and keywords files. */
    String getFileName();

    int getLanguageId();
}
