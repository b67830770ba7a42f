package com.mitavik.mobile.ocr4;

/** An object that owns a recognition context; closing it frees the context. */
public interface RecognitionContextHolder {
    /**
     * In RecognitionContextHolderImpl, getContext gives null after this.
     */
    void close();
}
