/*
 * Sets focus mode and focus areas on a legacy android.hardware.Camera through its Parameters.
 * continuous and auto first ask whether the camera lists the requested mode. setFocusMode then
 * also requires the device's autofocus feature and support for continuous-picture or auto before
 * it writes the parameters back. setFocusArea converts one area using the preview orientation and
 * applies it only when the camera reports at least one focus area. Each change reads the current
 * Parameters, edits one value and passes them back to setParameters.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Auto focus for old devices.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class AutoFocusLegacy {
    private static final String TAG = "AutoFocusLegacy";
    // Used only to reach the PackageManager for the autofocus system-feature check.
    private final Context mContext;

    AutoFocusLegacy(@NonNull final Context context) {
        super();
        mContext = context;
    }

    /**
     * Setup continuous camera auto focus
     */
    void continuous(@Nullable final Camera camera) {
        final String focusModeContinuous = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        // A null camera yields false here, so setFocusMode is never reached with null.
        if (isFocusModeAvailable(camera, focusModeContinuous)) {
            setFocusMode(camera, focusModeContinuous);
        }
    }

    /**
     * Use camera auto mode
     */
    public void auto(@Nullable final Camera camera) {
        final String focusModeAuto = Camera.Parameters.FOCUS_MODE_AUTO;
        if (isFocusModeAvailable(camera, focusModeAuto)) {
            setFocusMode(camera, focusModeAuto);
        }
    }

    /**
     * Set focus area for camera.
     */
    public void setFocusArea(@NonNull final Camera camera, @NonNull final CameraFeaturesCompat.Area area,
                             @NonNull final CameraPreviewInfo previewInfo) {
        if (isFocusAreaSupported(camera)) {
            Camera.Parameters parameters = camera.getParameters();
            // Replaces any previous focus areas with this single area, converted with the preview
            // orientation.
            parameters.setFocusAreas(Collections.singletonList(AreaLegacy.convertToCameraArea(
                    area, previewInfo.getOrientation())));
            // The edited values take effect only once the Parameters are passed back to the camera
            // here.
            camera.setParameters(parameters);
        }
    }

    private boolean isFocusAreaSupported(@Nullable final Camera camera) {
        // A maximum of zero means the camera accepts no focus areas; a null camera also counts as
        // unsupported.
        return (camera != null && camera.getParameters().getMaxNumFocusAreas() > 0);
    }

    private void setFocusMode(@NonNull Camera camera, @NonNull String focusMode) {
        if (hasAutoFocus(camera)) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(focusMode);
            camera.setParameters(parameters);
        } else {
            // The requested mode is skipped, leaving only a log entry.
            Logger.i(TAG, "Focus modes are not supported.");
        }
    }

    boolean hasAutoFocus(@NonNull final Camera camera) {
        PackageManager packageManager = mContext.getPackageManager();
        final boolean systemFeatureAutoFocus =
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        if (systemFeatureAutoFocus) {
            List<String> modes = camera.getParameters().getSupportedFocusModes();
            // Needs both the system feature and at least one of the two modes; a camera listing
            // only fixed focus returns false.
            return modes != null && (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
                    modes.contains(Camera.Parameters.FOCUS_MODE_AUTO));
        } else {
            return false;
        }
    }

    private boolean isFocusModeAvailable(@Nullable final Camera camera, @NonNull final String focusMode) {
        if (camera != null) {
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            // A null list is treated as no modes being available.
            return focusModes != null && focusModes.contains(focusMode);
        } else {
            return false;
        }
    }
}
