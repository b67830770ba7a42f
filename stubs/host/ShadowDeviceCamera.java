package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's camera, a device, beyond Robolectric's camera shadow: it focuses at once, and its
 * pictures show the image held up to it (DeviceCamera), as a JPEG; both answers come on the
 * caller's looper after the call, as a device's do.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        later(() -> invokeAutoFocusCallback(true, camera));
    }

    /**
     * Unlike Android's camera, this never calls the raw callback.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) {
            byte[] picture = DeviceCamera.picture(camera);
            later(() -> jpeg.onPictureTaken(picture, camera));
        }
    }

    /** As a device answers: on the calling thread's looper, after the call has returned. */
    private static void later(Runnable answer) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(answer);
    }
}
