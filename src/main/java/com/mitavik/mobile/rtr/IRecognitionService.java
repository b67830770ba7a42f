package com.mitavik.mobile.rtr;

import android.graphics.Rect;
import android.media.Image;

/**
 * A service that recognizes camera frames. Frames come in NV21 through
 * {@link Callback#onRequestLatestFrame} and {@link #submitRequestedFrame}, or as YUV_420_888
 * images through {@link #submitFrame}.
 */
public interface IRecognitionService {
    interface Callback {
        /** Fill the buffer with the latest frame and hand it back through submitRequestedFrame. */
        void onRequestLatestFrame(byte[] buffer);

        void onError(Exception e);
    }

    interface DebugLog {
        void onBeginSeries();

        void onEndSeries();

        /** Saves a frame and returns its id for onAttachDebugInfo. */
        String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, byte[] buffer, int bufferSize);

        void onAttachDebugInfo(String imageId, String info);
    }

    interface ExtendedSettings {
        int getProcessingThreadsCount();

        /** 0 to 64; 0 means one thread per processor. */
        void setProcessingThreadsCount(int count);

        void setNamedProperty(String name, Object value);
    }

    /**
     * Separate from IRecognitionCoreAPI.Warning; ITextCaptureService.Callback reports this one.
     */
    enum Warning {
        TextTooSmall
    }

    /** How settled the merged result of the frames is, from no result to a stable one. */
    enum ResultStabilityStatus {
        NotReady,
        Tentative,
        Stable
    }

    void setDebugLog(DebugLog debugLog);

    void start(int width, int height, int orientation, Rect areaOfInterest);

    void stop();

    void setAreaOfInterest(Rect areaOfInterest);

    void submitRequestedFrame(byte[] buffer);

    /**
     * This is android.media.Image, not IImagingCoreAPI.Image.
     */
    void submitFrame(Image image);

    ExtendedSettings getExtendedSettings();
}
