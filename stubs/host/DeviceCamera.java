package host;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The phone's camera, a device: Robolectric's camera shadows with a back camera mounted as on a
 * phone held upright (its sensor turned 90 degrees), whose preview frames show an image that the
 * user names, held up to it.
 */
public final class DeviceCamera {
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    static final int ORIENTATION = 90;

    private DeviceCamera() {
    }

    /** What is held up to the camera; a dark ground until an image is. */
    private static BufferedImage scene = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

    /** Mounts the back camera, with autofocus, focus and metering areas and a torch, and sets its preview size. */
    public static void install() {
        org.robolectric.shadows.ShadowPackageManager features = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        features.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        features.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = ORIENTATION;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        shadowOf(parameters).setMaxNumMeteringAreas(1);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();
    }

    /**
     * The sensor's view of an upright image held in front of the phone, as an NV21 frame; the image
     * stays held up, so the camera's pictures show it too.
     */
    public static byte[] frameOf(BufferedImage image) {
        return frameOf(image, WIDTH, HEIGHT);
    }

    /** The same, in the preview size that an open camera has. */
    public static byte[] frameFor(Camera camera, BufferedImage image) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return frameOf(image, size.width, size.height);
    }

    private static byte[] frameOf(BufferedImage image, int width, int height) {
        scene = image;
        return nv21(sensor(image, width, height));
    }

    /** A picture of what is held up to the camera, as its JPEG, in the preview size. */
    static byte[] picture(Camera camera) {
        // The JPEG always has the preview size. Android's takePicture uses the picture size set in
        // the parameters, which this stub ignores.
        Camera.Size size = camera.getParameters().getPreviewSize();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(sensor(scene, size.width, size.height), "jpg", jpeg);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }

    private static BufferedImage sensor(BufferedImage image, int width, int height) {
        BufferedImage sensor = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sensor.createGraphics();
        g.setColor(new Color(40, 40, 48));
        g.fillRect(0, 0, width, height);
        // upright on the screen means turned a quarter counter-clockwise on the sensor
        double scale = Math.min((double) width / image.getHeight(), (double) height / image.getWidth()) * 0.9;
        AffineTransform place = new AffineTransform();
        place.translate(width / 2.0, height / 2.0);
        place.rotate(-Math.PI / 2);
        place.scale(scale, scale);
        place.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        g.drawImage(image, place, null);
        g.dispose();
        return sensor;
    }

    /** An image as an NV21 frame. */
    public static byte[] nv21(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] frame = new byte[w * h + (w + 1) / 2 * 2 * ((h + 1) / 2)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.getRGB(x, y), r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                frame[y * w + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * ((w + 1) / 2 * 2) + x;
                    frame[uv] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    frame[uv + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return frame;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static final java.util.Map<android.view.TextureView, Boolean> composed = new java.util.WeakHashMap<>();

    /**
     * Gives a laid-out texture view its surface once, as the device's compositor does, and tells
     * its listener. True when it did.
     */
    public static boolean compose(android.view.TextureView view) {
        android.view.TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener == null || view.getWidth() == 0 || composed.containsKey(view)) return false;
        composed.put(view, true);
        android.graphics.SurfaceTexture surface = new android.graphics.SurfaceTexture(0);
        ((ShadowTextureView) org.robolectric.shadow.api.Shadow.extract(view)).compose(surface);
        listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        return true;
    }

    /** Shows the frame to an open camera's preview callback. */
    public static void show(Camera camera, byte[] frame) {
        // a camera with callback buffers fills the oldest one that it was given
        java.util.List<byte[]> buffers = org.robolectric.util.ReflectionHelpers.getField(shadowOf(camera), "callbackBuffers");
        // With callback buffers in use, Android discards a frame when no buffer is queued, and
        // answers a too-small buffer with null and drops it; this stub passes a copy of the frame
        // instead and leaves that buffer queued.
        byte[] target = frame.clone();
        if (!buffers.isEmpty() && buffers.get(0).length >= frame.length) {
            target = buffers.remove(0);
            System.arraycopy(frame, 0, target, 0, frame.length);
        }
        shadowOf(camera).invokePreviewCallback(target);
    }
}
