package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.graphics.Rect;
import android.hardware.Camera;

import androidx.annotation.NonNull;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.utils.CameraKt;

/**
 * Turns a preview area (each side 0..1) into a legacy camera area, whose sides run from -1000 to
 * 1000 in the sensor's orientation.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
final class AreaLegacy {
    private static final int AREA_WEIGHT = 999;

    private AreaLegacy() {
    }

    @NonNull
    static Camera.Area convertToCameraArea(@NonNull CameraFeaturesCompat.Area area, int orientation) {
        CameraFeaturesCompat.Area oriented = CameraKt.orientArea(area, orientation);
        Rect rect = new Rect(toCameraSide(oriented.getLeft()), toCameraSide(oriented.getTop()),
                toCameraSide(oriented.getRight()), toCameraSide(oriented.getBottom()));
        return new Camera.Area(rect, AREA_WEIGHT);
    }

    private static int toCameraSide(float side) {
        return Math.round(side * 2000f) - 1000;
    }
}
