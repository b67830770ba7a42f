/*
 * Forwards each camera2 Image to whichever raw-data callback was set last; while none is set,
 * images are dropped.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import android.media.Image

import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraRawDataProxy

class RawDataProxyCamera2 : CameraRawDataProxy {

    private var rawDataCallback: CameraRawDataProxy.RawDataCallback? = null

    override fun addCallbackBuffer(buffer: ByteArray) {
    }

    /**
     * Passing null clears the callback and stops forwarding.
     */
    override fun setRawDataCallback(rawDataCallback: CameraRawDataProxy.RawDataCallback?) {
        this.rawDataCallback = rawDataCallback
    }

    override fun onImage(image: Image) {
        rawDataCallback?.onImage(image)
    }
}
