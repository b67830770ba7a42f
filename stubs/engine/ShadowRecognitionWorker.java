package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * The Android host's frame buffers for the text and data capture services' workers. ART's
 * direct buffers have an array behind them, which the services use; a desktop JVM's have none,
 * so the host hands out buffers that do.
 */
@Implements(className = "com.mitavik.mobile.rtr.RecognitionService$Worker")
public class ShadowRecognitionWorker {
    @Implementation
    protected ByteBuffer allocateNewImageBuffer(int width, int height) {
        return ByteBuffer.wrap(new byte[width * height + (width + 1) / 2 * 2 * ((height + 1) / 2)]);
    }
}
