package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.RecognitionContext;

/**
 * The licence the engine runs under. It is checked once when the engine is created, and again
 * for every recognition context; a failed check throws {@link Engine.LicenseException}.
 */
public abstract class License {
    /**
     * The engine-wide check, made once when the engine is created.
     */
    public abstract void loadLicense(com.mitavik.mobile.ocr4.Engine engine, Context context) throws Engine.LicenseException;

    public abstract void loadLicense(RecognitionContext recognitionContext, Context context) throws Engine.LicenseException;

    /**
     * Does nothing here; a subclass that holds resources overrides it.
     */
    public void close() {
    }
}
