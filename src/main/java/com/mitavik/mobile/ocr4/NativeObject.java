package com.mitavik.mobile.ocr4;

/** A recognition result that belongs to the context that made it. */
public abstract class NativeObject {
    private RecognitionContext _context;

    /**
     * Package-private, so only this package attaches a context; until then getRecognitionContext
     * gives null.
     */
    void setRecognitionContext(RecognitionContext context) {
        _context = context;
    }

    protected RecognitionContext getRecognitionContext() {
        return _context;
    }
}
