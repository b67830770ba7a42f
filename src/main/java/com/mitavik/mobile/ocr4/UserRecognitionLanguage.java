package com.mitavik.mobile.ocr4;

/** A language of the user's own patterns; with a name, it has the dictionary of that name. */
public class UserRecognitionLanguage implements IRecognitionLanguage {
    private final int _id;
    private final String _name;

    public UserRecognitionLanguage(int id, String name) {
        _id = id;
        _name = name;
    }

    @Override
    public boolean hasDictionary() {
        // With a null name there is no dictionary, and getFileName returns null.
        return _name != null;
    }

    @Override
    public boolean hasKeywords() {
        // User languages never have keywords.
        return false;
    }

    @Override
    public String getFileName() {
        return _name;
    }

    @Override
    public int getLanguageId() {
        return _id;
    }
}
