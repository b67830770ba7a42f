package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * The Android host's frame buffers for the image capture service's workers. ART's direct
 * buffers have an array behind them, which the service uses; a desktop JVM's have none, so the
 * host hands out buffers that do.
 */
@Implements(className = "com.mitavik.mobile.rtr.CaptureService$Worker")
public class ShadowCaptureWorker {
    @Implementation
    protected ByteBuffer allocateNewImageBuffer(int width, int height) {
        return ByteBuffer.wrap(new byte[width * height + ((width + 1) / 2) * 2 * ((height + 1) / 2)]);
    }
}
