package com.mitavik.mobile.uicomponents.internal.ui.camera.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.util.Size;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraCompatCallbacks;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFeaturesCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraFocusCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPicturesTakenCallback;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy;
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraResolutionResolver;
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult;
import com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution;
import com.mitavik.mobile.uicomponents.internal.ui.camera.ShutterCallbackCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;
import com.mitavik.mobile.uicomponents.internal.utils.CameraKt;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.Collections;
import java.util.List;

/**
 * The back camera over android.hardware.Camera: NV21 preview frames with buffers into the raw
 * data proxy, autofocus, torch and still pictures.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class CameraLegacy implements CameraCompat {
    private static final String TAG = "CameraLegacy";

    private final Context mContext;
    private final CameraCompatCallbacks mCallbacks;
    @Nullable
    private final ShutterCallbackCompat mShutter;
    private final AutoFitTextureView mPreviewView;
    private final Resolution mPreferredResolution;
    private final AutoFocusLegacy mAutoFocus;
    private final RawDataProxyLegacy mRawDataProxy = new RawDataProxyLegacy();
    private boolean mIsFlashlightEnabled;

    @Nullable
    private Camera mCamera;
    private boolean mIsCameraReady;
    private boolean mIsPreviewStarted;
    @NonNull
    private CameraPreviewInfo mPreviewInfo = new CameraPreviewInfo(0, 0, CameraPreviewInfo.ORIENTATION_0);
    @Nullable
    private CameraPicturesTakenCallback mPicturesTakenCallback;
    @Nullable
    private CameraFocusCallback mFocusCallback;

    public CameraLegacy(@NonNull Context context, @NonNull CameraCompatCallbacks callbacks,
                        @Nullable ShutterCallbackCompat shutter, @NonNull AutoFitTextureView previewView,
                        boolean isFlashlightEnabled, @NonNull Resolution preferredResolution) {
        mContext = context;
        mCallbacks = callbacks;
        mShutter = shutter;
        mPreviewView = previewView;
        mIsFlashlightEnabled = isFlashlightEnabled;
        mPreferredResolution = preferredResolution;
        mAutoFocus = new AutoFocusLegacy(context);
    }

    @Override
    public void open() {
        int cameraId = findBackCameraId();
        if (cameraId < 0) {
            mCallbacks.onBackFacingCameraNotFound();
            return;
        }
        try {
            Camera camera = Camera.open(cameraId);
            mCamera = camera;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int orientation = CameraKt.previewOrientation(mContext, info.orientation);

            Camera.Parameters parameters = camera.getParameters();
            Size size = CameraResolutionResolver.getOptimalPreviewSize(
                    new Size(mPreferredResolution.getWidth(), mPreferredResolution.getHeight()),
                    toSizes(parameters.getSupportedPreviewSizes()));
            parameters.setPreviewSize(size.getWidth(), size.getHeight());
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(orientation);
            mPreviewInfo = new CameraPreviewInfo(size.getWidth(), size.getHeight(), orientation);
            mPreviewView.setPreviewSize(size.getWidth(), size.getHeight(), orientation);
            mAutoFocus.continuous(camera);
            applyFlashlight(camera);
            camera.setPreviewCallbackWithBuffer((data, c) -> mRawDataProxy.onRawData(data));
        } catch (RuntimeException e) {
            Logger.e(TAG, "Camera open failed", e);
            destroy();
            mCallbacks.onCameraError(0);
            return;
        }
        if (mPreviewView.isAvailable()) {
            // the camera is ready after open() has returned, as its callers expect
            Camera opened = mCamera;
            mPreviewView.post(() -> {
                if (mCamera == opened && !mIsPreviewStarted) startPreview(mPreviewView.getSurfaceTexture());
            });
        } else {
            mPreviewView.setSurfaceTextureListener(new PreviewTextureListener());
        }
    }

    private void startPreview(@Nullable SurfaceTexture texture) {
        Camera camera = mCamera;
        if (camera == null || texture == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (java.io.IOException e) {
            Logger.e(TAG, "Preview texture failed", e);
            mCallbacks.onCameraError(0);
            return;
        }
        camera.startPreview();
        mIsPreviewStarted = true;
        mIsCameraReady = true;
        mCallbacks.onCameraReady();
    }

    private int findBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return -1;
    }


    @NonNull
    private static Size[] toSizes(@Nullable List<Camera.Size> sizes) {
        if (sizes == null) {
            return new Size[0];
        }
        Size[] result = new Size[sizes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Size(sizes.get(i).width, sizes.get(i).height);
        }
        return result;
    }

    @Override
    public void destroy() {
        Camera camera = mCamera;
        mCamera = null;
        mIsCameraReady = false;
        mIsPreviewStarted = false;
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
    }

    @Override
    public boolean isCameraReady() {
        return mIsCameraReady;
    }

    @Override
    public boolean hasFlashlight() {
        Camera camera = mCamera;
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void setFlashlightEnabled(boolean enabled) {
        mIsFlashlightEnabled = enabled;
        if (mCamera != null) {
            applyFlashlight(mCamera);
        }
    }

    private void applyFlashlight(@NonNull Camera camera) {
        if (!hasFlashlight()) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mIsFlashlightEnabled ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public void setMeteringArea(@NonNull CameraFeaturesCompat.Area area) {
        Camera camera = mCamera;
        if (camera == null || camera.getParameters().getMaxNumMeteringAreas() == 0) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setMeteringAreas(Collections.singletonList(
                AreaLegacy.convertToCameraArea(area, mPreviewInfo.getOrientation())));
        camera.setParameters(parameters);
    }

    @Override
    public void focus(@NonNull CameraFeaturesCompat.Area area) {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        mAutoFocus.auto(camera);
        mAutoFocus.setFocusArea(camera, area, mPreviewInfo);
        focus();
    }

    @Override
    public void focus() {
        Camera camera = mCamera;
        if (camera == null || !mIsPreviewStarted || !mAutoFocus.hasAutoFocus(camera)) {
            if (mFocusCallback != null) {
                mFocusCallback.onAutoFocus(false);
            }
            return;
        }
        camera.cancelAutoFocus();
        camera.autoFocus((success, c) -> {
            if (mFocusCallback != null) {
                mFocusCallback.onAutoFocus(success);
            }
        });
    }

    @NonNull
    @Override
    public CameraPreviewInfo getCameraPreviewInfo() {
        return mPreviewInfo;
    }

    @NonNull
    @Override
    public CameraRawDataProxy getRawDataProxy() {
        return mRawDataProxy;
    }

    @Override
    public void takePicture() {
        Camera camera = mCamera;
        if (camera == null || !mIsPreviewStarted) {
            return;
        }
        mIsPreviewStarted = false;
        final int orientation = mPreviewInfo.getOrientation();
        camera.takePicture(mShutter == null ? null : mShutter::onShutter, null, (data, c) -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (mCamera != null) {
                mCamera.startPreview();
                mIsPreviewStarted = true;
            }
            if (bitmap != null && mPicturesTakenCallback != null) {
                mPicturesTakenCallback.onPicturesTaken(new PhotoCaptureResult(bitmap, orientation));
            }
        });
    }

    @Override
    public void setPicturesTakenCallback(@NonNull CameraPicturesTakenCallback callback) {
        mPicturesTakenCallback = callback;
    }

    @Override
    public void removePicturesTakenCallback() {
        mPicturesTakenCallback = null;
    }

    @Override
    public void setFocusCallback(@Nullable CameraFocusCallback callback) {
        mFocusCallback = callback;
    }

    @Override
    public void pause() {
        if (mCamera != null && mIsPreviewStarted) {
            mCamera.stopPreview();
            mIsPreviewStarted = false;
        }
    }

    @Override
    public void resume() {
        if (mCamera != null && !mIsPreviewStarted) {
            mCamera.startPreview();
            mIsPreviewStarted = true;
        }
    }

    /** Hands each NV21 preview frame on, and returns buffers to the camera. */
    private final class RawDataProxyLegacy implements CameraRawDataProxy {
        @Nullable
        private RawDataCallback mRawDataCallback;

        @Override
        public void addCallbackBuffer(@NonNull byte[] buffer) {
            if (mCamera != null) {
                mCamera.addCallbackBuffer(buffer);
            }
        }

        @Override
        public void setRawDataCallback(@Nullable RawDataCallback rawDataCallback) {
            mRawDataCallback = rawDataCallback;
        }

        @Override
        public void onImage(@NonNull Image image) {
            if (mRawDataCallback != null) {
                mRawDataCallback.onImage(image);
            }
        }

        void onRawData(@Nullable byte[] data) {
            if (data != null && mRawDataCallback != null) {
                mRawDataCallback.onRawData(data);
            }
        }
    }

    private final class PreviewTextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            startPreview(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    }
}
