/*
 * Extends the shared recognition-service interface with data-capture results. Each processed frame
 * brings the matched scheme, its fields, a stability status and a warning through
 * Callback.onFrameProcessed. A custom profile is made through the builder from
 * configureDataCaptureProfile.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Point;

/** Streaming data capture on camera frames, by a built-in profile or a custom scheme. */
public interface IDataCaptureService extends IRecognitionService {
    interface Callback extends IRecognitionService.Callback {
        void onFrameProcessed(DataCapture.DataScheme scheme, DataField[] fields, ResultStabilityStatus status, Warning warning);
    }

    interface ExtendedSettings extends IRecognitionService.ExtendedSettings {
    }

    /**
     * Unlike IDataCaptureCoreAPI.DataField, this has no per-character info. The arrays are stored
     * as given.
     */
    class DataField {
        public final String Id;
        public final String Name;
        public final String Text;
        public final Point[] Quadrangle;
        public final DataField[] Components;

        public DataField(String id, String name, String text, Point[] quadrangle, DataField[] components) {
            Id = id;
            Name = name;
            Text = text;
            Quadrangle = quadrangle;
            Components = components;
        }
    }

    IDataCaptureProfileBuilder configureDataCaptureProfile();

    /**
     * Narrows the inherited return type to this service's own ExtendedSettings.
     */
    @Override
    ExtendedSettings getExtendedSettings();
}
