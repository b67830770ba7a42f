package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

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
import com.mitavik.mobile.uicomponents.internal.ui.camera.Resolution;
import com.mitavik.mobile.uicomponents.internal.ui.camera.ShutterCallbackCompat;
import com.mitavik.mobile.uicomponents.internal.ui.camera.view.AutoFitTextureView;
import com.mitavik.mobile.uicomponents.internal.utils.CameraKt;
import com.mitavik.mobile.uicomponents.internal.utils.Logger;

import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The back camera over android.hardware.camera2: the preview on the texture view, YUV frames into
 * the raw data proxy, JPEG stills through CaptureSessionCamera2, autofocus triggers and torch.
 */
public class Camera2 implements CameraCompat, CaptureSessionCamera2.Callback {
    private static final String TAG = "Camera2";

    private final Context mContext;
    private final CameraCompatCallbacks mCallbacks;
    @Nullable
    private final ShutterCallbackCompat mShutter;
    private final AutoFitTextureView mPreviewView;
    private final Resolution mPreferredResolution;
    private boolean mIsFlashlightEnabled;

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private final RawDataProxyCamera2 mRawDataProxy = new RawDataProxyCamera2();
    private final CaptureSessionCamera2 mCaptureSession = new CaptureSessionCamera2(this);

    private volatile boolean mIsCameraReady;
    @Nullable
    private String mCameraId;
    @Nullable
    private CameraDevice mCameraDevice;
    @Nullable
    private CaptureRequest.Builder mPreviewRequestBuilder;
    @Nullable
    private CameraCaptureSession mSession;
    @Nullable
    private HandlerThread mBackgroundThread;
    @Nullable
    private Handler mBackgroundHandler;
    @Nullable
    private ImageReader mFrameReader;
    @Nullable
    private ImageReader mStillReader;
    @NonNull
    private CameraPreviewInfo mPreviewInfo = new CameraPreviewInfo(0, 0, CameraPreviewInfo.ORIENTATION_0);
    private int mSensorOrientation;
    @Nullable
    private Rect mSensorArea;
    @Nullable
    private CameraPicturesTakenCallback mPicturesTakenCallback;
    @Nullable
    private CameraFocusCallback mFocusCallback;

    public Camera2(@NonNull Context context, @NonNull CameraCompatCallbacks callbacks,
                   @Nullable ShutterCallbackCompat shutter, @NonNull AutoFitTextureView previewView,
                   boolean isFlashlightEnabled, @NonNull Resolution preferredResolution) {
        mContext = context;
        mCallbacks = callbacks;
        mShutter = shutter;
        mPreviewView = previewView;
        mIsFlashlightEnabled = isFlashlightEnabled;
        mPreferredResolution = preferredResolution;
    }

    /** True when there is a back camera with full camera2 hardware support. */
    public static boolean isFullSupport(@NonNull Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String id = findBackCameraId(manager);
            return id != null && CameraResolutionResolver.INSTANCE.isHardwareLevelSupported(
                    manager.getCameraCharacteristics(id), CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    @Nullable
    private static String findBackCameraId(@NonNull CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void open() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = findBackCameraId(manager);
            if (mCameraId == null) {
                mCallbacks.onBackFacingCameraNotFound();
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            mSensorArea = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = CameraResolutionResolver.getOptimalPreviewSize(
                    new Size(mPreferredResolution.getWidth(), mPreferredResolution.getHeight()),
                    map == null ? new Size[0] : map.getOutputSizes(ImageFormat.YUV_420_888));
            int orientation = CameraKt.previewOrientation(mContext, mSensorOrientation);
            mPreviewInfo = new CameraPreviewInfo(size.getWidth(), size.getHeight(), orientation);
            mPreviewView.setPreviewSize(size.getWidth(), size.getHeight(), orientation);

            mBackgroundThread = new HandlerThread("Camera2Background");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            mFrameReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            mFrameReader.setOnImageAvailableListener(reader -> {
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    mRawDataProxy.onImage(image);
                    image.close();
                }
            }, mBackgroundHandler);
            mStillReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            mStillReader.setOnImageAvailableListener(reader -> {
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                java.nio.ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                image.close();
                Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (picture != null) {
                    mCaptureSession.setOrientation(mPreviewInfo.getOrientation());
                    mCaptureSession.onHandlePictureStored(picture);
                }
            }, mBackgroundHandler);

            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Time out waiting to lock camera opening.");
            }
            manager.openCamera(mCameraId, new CameraStateCallback(this), mBackgroundHandler);
        } catch (CameraAccessException | InterruptedException | RuntimeException e) {
            Logger.e(TAG, "Camera open failed", e);
            mCallbacks.onCameraError(0);
        }
    }


    /** Called by CameraStateCallback once the device is open. */
    public void createCameraPreviewSession(@NonNull CameraDevice cameraDevice) {
        SurfaceTexture texture = mPreviewView.getSurfaceTexture();
        if (texture == null || mFrameReader == null || mStillReader == null) {
            mMainThreadHandler.post(() -> mCallbacks.onCameraError(0));
            return;
        }
        texture.setDefaultBufferSize(mPreviewInfo.getWidth(), mPreviewInfo.getHeight());
        Surface previewSurface = new Surface(texture);
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            builder.addTarget(mFrameReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mPreviewRequestBuilder = builder;
            applyFlashlight();
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, mFrameReader.getSurface(),
                    mStillReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mSession = session;
                    resume();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    mMainThreadHandler.post(() -> mCallbacks.onCameraError(0));
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Logger.e(TAG, "Preview session failed", e);
            mMainThreadHandler.post(() -> mCallbacks.onCameraError(0));
        }
    }

    void notifyCameraReady() {
        mCallbacks.onCameraReady();
    }

    @Override
    public void destroy() {
        try {
            mCameraOpenCloseLock.acquire();
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mFrameReader != null) {
                mFrameReader.close();
                mFrameReader = null;
            }
            if (mStillReader != null) {
                mStillReader.close();
                mStillReader = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mCameraOpenCloseLock.release();
        }
        mIsCameraReady = false;
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    @Override
    public boolean hasFlashlight() {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            Boolean available = mCameraId == null ? null
                    : manager.getCameraCharacteristics(mCameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            return available != null && available;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    @Override
    public void setFlashlightEnabled(boolean enabled) {
        mIsFlashlightEnabled = enabled;
        applyFlashlight();
        resume();
    }

    private void applyFlashlight() {
        if (mPreviewRequestBuilder != null) {
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, mIsFlashlightEnabled
                    ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        }
    }

    @Override
    public void setMeteringArea(@NonNull CameraFeaturesCompat.Area area) {
        MeteringRectangle rectangle = toMeteringRectangle(area);
        if (rectangle != null && mPreviewRequestBuilder != null) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{rectangle});
            resume();
        }
    }

    @Override
    public void focus(@NonNull CameraFeaturesCompat.Area area) {
        MeteringRectangle rectangle = toMeteringRectangle(area);
        if (rectangle != null && mPreviewRequestBuilder != null) {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{rectangle});
        }
        focus();
    }

    @Nullable
    private MeteringRectangle toMeteringRectangle(@NonNull CameraFeaturesCompat.Area area) {
        if (mSensorArea == null) {
            return null;
        }
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        return AreaKt.meteringRectangle(mSensorArea, area, mSensorOrientation, windowManager);
    }

    @Override
    public void focus() {
        CameraCaptureSession session = mSession;
        CaptureRequest.Builder builder = mPreviewRequestBuilder;
        if (session == null || builder == null) {
            reportFocus(false);
            return;
        }
        try {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession s, @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                    reportFocus(state != null && state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                }
            }, mBackgroundHandler);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | RuntimeException e) {
            reportFocus(false);
        }
    }

    private void reportFocus(boolean isSuccess) {
        mMainThreadHandler.post(() -> {
            if (mFocusCallback != null) {
                mFocusCallback.onAutoFocus(isSuccess);
            }
        });
    }

    @Override
    public void takePicture() {
        CameraDevice device = mCameraDevice;
        CameraCaptureSession session = mSession;
        if (device == null || session == null || mStillReader == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mStillReader.getSurface());
            builder.set(CaptureRequest.FLASH_MODE, mIsFlashlightEnabled
                    ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(@NonNull CameraCaptureSession s, @NonNull CaptureRequest request,
                                             long timestamp, long frameNumber) {
                    if (mShutter != null) {
                        mMainThreadHandler.post(mShutter::onShutter);
                    }
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Logger.e(TAG, "Still capture failed", e);
        }
    }

    @Override
    public void onCaptureFinished(@NonNull com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult result) {
        if (mPicturesTakenCallback != null) {
            mPicturesTakenCallback.onPicturesTaken(result);
        }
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
        try {
            if (mSession != null) {
                mSession.stopRepeating();
            }
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Pause failed", e);
        }
    }

    @Override
    public void resume() {
        try {
            if (mSession != null && mPreviewRequestBuilder != null) {
                mSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            }
        } catch (CameraAccessException | RuntimeException e) {
            Logger.e(TAG, "Resume failed", e);
        }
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
    public boolean isCameraReady() {
        return mIsCameraReady;
    }

    public void setCameraReady(boolean isCameraReady) {
        mIsCameraReady = isCameraReady;
    }

    @NonNull
    public Handler getMainThreadHandler() {
        return mMainThreadHandler;
    }

    @NonNull
    public Semaphore getCameraOpenCloseLock() {
        return mCameraOpenCloseLock;
    }

    @Nullable
    public CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    public void setCameraDevice(@Nullable CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
    }

    @Nullable
    public CaptureRequest.Builder getPreviewRequestBuilder() {
        return mPreviewRequestBuilder;
    }

    public void setPreviewRequestBuilder(@Nullable CaptureRequest.Builder builder) {
        mPreviewRequestBuilder = builder;
    }

    @Nullable
    public String getCameraId() {
        return mCameraId;
    }

    public void setCameraId(@Nullable String cameraId) {
        mCameraId = cameraId;
    }
}
