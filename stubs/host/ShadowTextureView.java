package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * The phone's display, a device. Its vsync paces the views' frames ({@link #pace}). For texture
 * views, once the compositor (DeviceCamera.compose) has given a view its surface, the view is
 * available and its canvas is a bitmap of the view's size, handed out at most once a frame
 * (16 ms), as the vsync paces it.
 */
@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowView {
    static final long FRAME_MILLIS = 16;

    @RealObject
    private TextureView textureView;
    private SurfaceTexture surface;
    private Bitmap content;
    private long lastFrame;

    /** The display's vsync, every frame of the main looper's clock, for the app's views. */
    public static void pace() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MILLIS));
    }

    void compose(SurfaceTexture surface) {
        this.surface = surface;
    }

    @Implementation
    protected boolean isAvailable() {
        return surface != null;
    }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        return surface;
    }

    @Implementation
    protected Canvas lockCanvas() {
        if (surface == null || textureView.getWidth() == 0 || textureView.getHeight() == 0) return null;
        long wait = lastFrame + FRAME_MILLIS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        lastFrame = System.currentTimeMillis();
        if (content == null || content.getWidth() != textureView.getWidth() || content.getHeight() != textureView.getHeight()) {
            content = Bitmap.createBitmap(textureView.getWidth(), textureView.getHeight(), Bitmap.Config.ARGB_8888);
        }
        return new Canvas(content);
    }

    /**
     * This body is empty, unlike Android, where posting shows the drawn canvas on the display.
     */
    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
    }

    /** What the view last drew. */
    public Bitmap content() {
        return content;
    }
}
