package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/** The stand-in for the SDK's native frame conversion in the text and data capture services. */
@Implements(className = "com.mitavik.mobile.rtr.RecognitionService")
public class ShadowRecognitionService {
    @Implementation
    protected void nativeFillBufferFromYUV(ByteBuffer buffer, ByteBuffer y, ByteBuffer u, ByteBuffer v, int frameSize) {
        Frames.toNv21(buffer, y, u, v, frameSize);
    }

}
