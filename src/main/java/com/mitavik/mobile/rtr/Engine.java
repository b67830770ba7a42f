package com.mitavik.mobile.rtr;

import android.content.Context;

import java.io.IOException;

/**
 * The SDK's entry point. {@link #load} reads the licence file named by the caller and builds the
 * engine; the services and core APIs are created from it.
 */
public abstract class Engine {
    /** The licence is missing, invalid, expired, or does not cover the request. */
    public static class LicenseException extends Exception {
        /**
         * A checked exception, so every call that loads or checks a licence declares it.
         */
        public LicenseException(String message) {
            super(message);
        }
    }

    /**
     * Settings for the whole engine, returned by getExtendedSettings.
     */
    public interface EngineSettings {
        /** A directory searched for the engine's data files after the app's assets. */
        String getExternalAssetsPath();

        void setExternalAssetsPath(String path);

        /**
         * The schemes a data-capture profile can report, each with its fields.
         */
        DataCapture.DataScheme[] getDataSchemesForProfile(String profile);
    }

    /**
     * Loads the engine with the licence file licenseFileName, an asset of the app.
     */
    public static Engine load(Context context, String licenseFileName) throws IOException, LicenseException {
        // A missing or unreadable licence file surfaces as LicenseException, not IOException.
        return EngineImpl.create(context, licenseFileName);
    }

    public abstract void unload();

    public abstract ITextCaptureService createTextCaptureService(ITextCaptureService.Callback callback);

    public abstract IDataCaptureService createDataCaptureService(String profile, IDataCaptureService.Callback callback);

    public abstract IRecognitionCoreAPI createRecognitionCoreAPI();

    public abstract IImageCaptureService createImageCaptureService(IImageCaptureService.Callback callback);

    public abstract IImagingCoreAPI createImagingCoreAPI();

    public abstract IDataCaptureCoreAPI createDataCaptureCoreAPI();

    public abstract EngineSettings getExtendedSettings();
}
