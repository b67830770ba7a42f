package com.mitavik.mobile.uicomponents.internal.ui.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.camera2.Camera2;
import com.mitavik.mobile.uicomponents.internal.ui.camera.legacy.CameraLegacy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;

public class CameraCompatBuilder {
    private CameraCompatCallbacks mCallbacks;
    @Nullable
    private ShutterCallbackCompat mShutterCallbackCompat;
    private AutoFitTextureView mPreviewView;
    private Context mContext;
    /**
     * Used unless preferredResolution() is called. Only UHD_4K can lead to Camera2.
     */
    private Resolution mPreferredResolution = Resolution.HD;
    private boolean mIsFlashlightEnabled;

    /**
     * Create the new instance of builder.
     *
     * @param context Application context.
     * @return The new instance of builder.
     */
    @NonNull
    public static CameraCompatBuilder with(@NonNull Context context) {
        return new CameraCompatBuilder(context);
    }

    private CameraCompatBuilder(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Set the callbacks.
     */
    @NonNull
    public CameraCompatBuilder callbacks(@NonNull CameraCompatCallbacks callbacks) {
        mCallbacks = callbacks;
        return this;
    }

    /**
     * Show preview on View.
     *
     * @param previewView View for showing preview.
     */
    @NonNull
    public CameraCompatBuilder showPreviewOn(@NonNull AutoFitTextureView previewView) {
        mPreviewView = previewView;
        return this;
    }

    /**
     * Setup camera flash
     *
     * @param isEnabled true - for enabling flashlight
     */
    @NonNull
    public CameraCompatBuilder flashlight(boolean isEnabled) {
        mIsFlashlightEnabled = isEnabled;
        return this;
    }

    /**
     * Null is allowed and is passed through as-is to the camera implementation.
     */
    @NonNull
    public CameraCompatBuilder shutter(@Nullable ShutterCallbackCompat shutterCallbackCompat) {
        mShutterCallbackCompat = shutterCallbackCompat;
        return this;
    }

    /**
     * Create the {@link CameraCompat}
     */
    @NonNull
    public CameraCompat build() {
        // The condition is evaluated first and may lower mPreferredResolution, so the constructor
        // below receives the adjusted value.
        if (shouldSelectCamera2()) {
            return new Camera2(mContext, mCallbacks, mShutterCallbackCompat, mPreviewView, mIsFlashlightEnabled,
                mPreferredResolution);
        } else {
            return new CameraLegacy(mContext, mCallbacks, mShutterCallbackCompat, mPreviewView, mIsFlashlightEnabled,
                mPreferredResolution);
        }
    }

    /**
     * Set preferred resolution that will be used for image processing.
     * If this resolution is not supported,
     * the fallback resolution will be chosen as Full HD.
     *
     * @param preferredResolution Desired resolution.
     */
    @NonNull
    public CameraCompatBuilder preferredResolution(@NonNull Resolution preferredResolution) {
        mPreferredResolution = preferredResolution;
        return this;
    }

    /**
     * Camera2 is chosen only when UHD_4K is requested and the device fully supports Camera2; every
     * other case uses CameraLegacy. When 4K is requested without full support, this method lowers
     * the builder's resolution to FULL_HD. That change persists for later build() calls.
     */
    private boolean shouldSelectCamera2() {
        if (mPreferredResolution == Resolution.UHD_4K) {
            if (Camera2.isFullSupport(mContext)) {
                return true;
            } else {
                mPreferredResolution = Resolution.FULL_HD;
            }
        }
        return false;
    }
}
