package engine;

import android.content.Context;

import com.mitavik.mobile.ocr4.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The stand-in for the SDK's native engine: its start needs nothing, since it keeps no native state. */
@Implements(Engine.class)
public class ShadowOcr4Engine {
    @Implementation
    protected void initialize(Context appContext) {
    }

    @Implementation
    protected void destroyNativeContextInstance() {
    }
}
