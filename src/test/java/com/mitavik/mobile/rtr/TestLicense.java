package com.mitavik.mobile.rtr;

import android.content.Context;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.ocr4.RecognitionContext;

import java.util.List;

/**
 * The tests' own licence: the ocr4 engine is created with it first, so that the app's later
 * Engine.load calls get that engine back, as ocr4.Engine.createInstance does for any caller.
 */
public class TestLicense extends License {
    /**
     * This accepts any engine: no file, key or signature is checked.
     */
    @Override
    public void loadLicense(com.mitavik.mobile.ocr4.Engine engine, Context context) {
    }

    /**
     * This accepts every recognition context. A subclass overrides it to refuse.
     */
    @Override
    public void loadLicense(RecognitionContext recognitionContext, Context context) throws Engine.LicenseException {
    }

    public static com.mitavik.mobile.ocr4.Engine begin(Context context, List<DataSource> dataSources) throws Engine.LicenseException {
        // Any existing instance is destroyed first so the new one carries this licence and not one
        // from an earlier test.
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
        return com.mitavik.mobile.ocr4.Engine.createInstance(context, dataSources, new TestLicense());
    }
}
