/*
 * Runs live business-card recognition from the camera preview. onCreate loads the engine and a
 * data capture service set to the user's chosen OCR languages. onResume opens the lowest-numbered
 * back camera and starts the service, and onPause stops both. Frames reach the service through a
 * handshake under frameLock: the preview callback keeps only the newest frame, the service asks
 * for one with a buffer, and whichever comes second copies the frame in and submits it. A stable,
 * non-empty result sets done, releases the camera, saves the submitted frame as a JPEG and opens
 * CardResultActivity with the fields. Every failure goes through fail, which also sets done and
 * stops the camera.
 */
package com.lge.b2b.businesscard.videostream;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.result.CardResultActivity;
import com.lge.b2b.businesscard.result.ImageOCRExtractionActivity;
import com.mitavik.mobile.rtr.DataCapture;
import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.rtr.IDataCaptureService;
import com.mitavik.mobile.rtr.IImagingCoreAPI;
import com.mitavik.mobile.rtr.IRecognitionService;
import com.mitavik.mobile.rtr.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Reads a business card from the back camera's preview: the SDK's data capture takes the frames,
 * and once its result is stable, the frame and its fields go to CardResultActivity.
 */
public class VideoStreamActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Loaded in onCreate and used again by saveFrame for its imaging API.
     */
    private Engine engine;
    /**
     * Null when loading failed in onCreate, and then onResume never opens the camera.
     */
    private IDataCaptureService service;
    /**
     * Non-null only between startCamera and stopCamera; stopCamera nulls it, so a second call
     * skips the release.
     */
    private Camera camera;
    /**
     * Set while the preview surface exists; the preview starts in startCamera or surfaceCreated,
     * whichever runs when both the camera and the surface are there.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * These three come from the camera in startCamera and are passed both to service.start and to
     * loadImage in saveFrame, so the saved image is decoded with the geometry the frame was
     * captured in.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameOrientation;
    /**
     * Guards latestFrame, requestedBuffer and submittedFrame, which both the preview callback and
     * the service's callbacks change.
     */
    private final Object frameLock = new Object();
    /** The newest preview frame not yet handed to the SDK, and the buffer the SDK waits on. */
    private byte[] latestFrame;
    private byte[] requestedBuffer;
    /** The frame last handed to the SDK, which its next result is about. */
    private byte[] submittedFrame;
    /**
     * Set once a result is delivered or a failure is shown; after that onResume does not reopen
     * the camera, and later results and errors are ignored.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_stream);
        setTitle(getString(R.string.str_title_video_stream));
        setButtonLeft();
        SurfaceView surfaceView = findViewById(R.id.surface_preview);
        surfaceView.getHolder().addCallback(this);

        try {
            // Uses the same license file name as ImageOCRExtractionActivity.
            engine = Engine.load(this, ImageOCRExtractionActivity.licenseFileName);
            // The callback field is created at construction, so it already exists here.
            service = engine.createDataCaptureService("BusinessCards", callback);
            DBmanager dBmanager = new DBmanager(getApplicationContext());
            Language[] languages = dBmanager.getOcrSelectLanguageData(getApplicationContext(), UserProfile.getInstance().userId);
            // The database is closed before the profile is applied, so a failure in checkAndApply
            // does not leave it open.
            dBmanager.close();
            service.configureDataCaptureProfile().setRecognitionLanguage(languages).checkAndApply();
        } catch (Exception e) {
            // fail sets done, so onResume will not start the camera even when the service was
            // created before the exception.
            fail(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a result or an error, coming back to this screen leaves the camera closed.
        if (service != null && !done) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened by the next onResume.
        stopCamera();
        super.onPause();
    }

    private void startCamera() {
        int cameraId = backCameraId();
        // backCameraId returns -1 when no camera faces back.
        if (cameraId < 0) {
            fail(new IllegalStateException("No back camera"));
            return;
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // The preview bytes must be NV21, the layout the service and loadImage receive them in.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // The size is read back after setParameters, so it is the size the camera will actually
        // deliver.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        frameOrientation = info.orientation;
        camera.setDisplayOrientation(frameOrientation);
        camera.setPreviewCallback(this);
        // If the surface is not created yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            showPreview();
        }
        // The service is started only after the frame size and angle are known.
        service.start(frameWidth, frameHeight, frameOrientation, null);
    }

    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest id whose camera faces back.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return -1;
    }

    private void showPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * May run more than once, for example from fail and then onPause; after the first call only
     * service.stop and the frame reset run again.
     */
    private void stopCamera() {
        if (service != null) {
            service.stop();
        }
        if (camera != null) {
            // The preview callback is removed before release so no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Dropping a pending request and a stale frame makes a restart begin a fresh handshake;
        // submittedFrame is kept.
        synchronized (frameLock) {
            latestFrame = null;
            requestedBuffer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The camera is already open when onResume ran before the surface was created.
        if (camera != null) {
            showPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    /**
     * Each new frame replaces latestFrame, so frames that arrive while no request is pending are
     * never submitted.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (frameLock) {
            latestFrame = data;
            if (requestedBuffer != null) {
                submitLatestFrame();
            }
        }
    }

    /** Hands the newest frame to the SDK in the buffer it asked with. Holds frameLock. */
    private void submitLatestFrame() {
        byte[] buffer = requestedBuffer;
        // At most the buffer's length is copied; a 1280x720 NV21 frame is 1280 * 720 * 3 / 2 =
        // 1,382,400 bytes, and a shorter buffer gets only its first part.
        System.arraycopy(latestFrame, 0, buffer, 0, Math.min(latestFrame.length, buffer.length));
        // The camera's own array is kept so the result handler can save the very frame that was
        // submitted.
        submittedFrame = latestFrame;
        latestFrame = null;
        // Both fields are cleared before submitting, so the next frame waits for the next request.
        requestedBuffer = null;
        service.submitRequestedFrame(buffer);
    }

    private final IDataCaptureService.Callback callback = new IDataCaptureService.Callback() {
        @Override
        public void onRequestLatestFrame(byte[] buffer) {
            synchronized (frameLock) {
                requestedBuffer = buffer;
                if (latestFrame != null) {
                    submitLatestFrame();
                }
            }
        }

        @Override
        public void onFrameProcessed(DataCapture.DataScheme scheme, IDataCaptureService.DataField[] fields,
                                     IRecognitionService.ResultStabilityStatus status, IRecognitionService.Warning warning) {
            // Only a stable result with at least one field ends the scan; tentative or empty
            // results leave capture running.
            if (done || status != IRecognitionService.ResultStabilityStatus.Stable || fields == null || fields.length == 0) {
                return;
            }
            byte[] frame;
            synchronized (frameLock) {
                // Read before stopCamera.
                frame = submittedFrame;
            }
            // Set before stopCamera so results and errors the service still reports are ignored.
            done = true;
            stopCamera();
            try {
                Intent intent = new Intent(VideoStreamActivity.this, CardResultActivity.class);
                // HashMap is Serializable, so the whole map travels in the intent.
                intent.putExtra("result", toResultMap(fields));
                intent.putExtra("image_path", saveFrame(frame));
                intent.putExtra("isVideoStream", true);
                startActivity(intent);
                // Finishing here means going back from the result screen does not return to this
                // camera screen.
                finish();
            } catch (IOException e) {
                fail(e);
            }
        }

        @Override
        public void onError(Exception e) {
            // Errors that come after a result or an earlier failure are not shown again.
            if (!done) {
                fail(e);
            }
        }
    };

    /** The fields by name, with the same rules as ImageOCRExtractionActivity. */
    static HashMap<String, String> toResultMap(IDataCaptureService.DataField[] fields) {
        // Each field is first put under its own name, so a later field with the same name replaces
        // its text. Components go in by their own names, and a repeated component name gets "1"
        // appended. For example, "Address" with components "City" and "Street", then another
        // "Address" with "City", gives Address, City, Street and City1, and a third "City" would
        // overwrite City1.
        HashMap<String, String> result = new HashMap<>();
        for (IDataCaptureService.DataField field : fields) {
            result.put(field.Name, field.Text);
            if (field.Components != null) {
                for (IDataCaptureService.DataField component : field.Components) {
                    if (component.Name != null) {
                        if (result.containsKey(component.Name)) {
                            result.put(component.Name + "1", component.Text);
                        } else {
                            result.put(component.Name, component.Text);
                        }
                    }
                }
            } else if (field.Name != null) {
                if (result.containsKey(field.Name)) {
                    if (!result.get(field.Name).contentEquals(field.Text)) {
                        result.put(field.Name + "1", field.Text);
                    }
                } else {
                    result.put(field.Name, field.Text);
                }
            }
        }
        return result;
    }

    /** The frame, turned upright, as a JPEG file. */
    private String saveFrame(byte[] frame) throws IOException {
        Bitmap bitmap;
        // The imaging API and the image are both closed when this block ends, before the bitmap is
        // written.
        try (IImagingCoreAPI api = engine.createImagingCoreAPI();
             IImagingCoreAPI.Image image = api.loadImage(ByteBuffer.wrap(frame), frameWidth, frameHeight, frameOrientation)) {
            bitmap = image.toBitmap();
        }
        // The file goes to the app's cache directory, and the current time in milliseconds in its
        // name keeps names apart between saves.
        File file = new File(getCacheDir(), "VideoCard_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Logs the error, stops the camera and shows an alert that finishes the activity when its
     * button is clicked.
     */
    private void fail(Exception e) {
        Log.e(getString(R.string.app_name), "Video recognition failed", e);
        done = true;
        stopCamera();
        // Exceptions with no message are shown by their toString.
        showErrorAlert(e.getMessage() != null ? e.getMessage() : e.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
