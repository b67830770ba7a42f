/*
 * Routes Handler messages to capture steps. handleMessage matches msg.what against five message
 * codes and calls the matching abstract hook, casting msg.obj to the type that hook takes. Whoever
 * sends these messages must attach an obj of that type, or the cast throws ClassCastException.
 * Unknown codes return false, so the Handler treats them as unhandled.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera

import android.graphics.Bitmap
import android.os.Handler
import android.os.Message

abstract class CaptureSession : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_TAKE_PICTURE -> {
                onHandleTakePicture()
                return true
            }
            MSG_STORE_PICTURE -> {
                onHandleStorePicture(msg.obj as CaptureInfo)
                return true
            }
            MSG_PICTURE_STORED -> {
                onHandlePictureStored(msg.obj as Bitmap)
                return true
            }
            MSG_CAPTURE_RESULT -> {
                onHandleCaptureResult(msg.obj as PhotoCaptureResult)
                return true
            }
            MSG_CAPTURE_ERROR -> {
                onHandleCaptureError()
                return true
            }
            else -> return false
        }
    }

    abstract fun onHandleTakePicture()
    abstract fun onHandleStorePicture(info: CaptureInfo)
    abstract fun onHandlePictureStored(picture: Bitmap)
    abstract fun onHandleCaptureResult(result: PhotoCaptureResult)
    abstract fun onHandleCaptureError()

    /**
     * Each code must differ from the other four, since the when takes the first match.
     */
    companion object {
        const val MSG_TAKE_PICTURE = -1426006272
        const val MSG_STORE_PICTURE = -791613427
        const val MSG_PICTURE_STORED = -1412567296
        const val MSG_CAPTURE_RESULT = -1143079216
        const val MSG_CAPTURE_ERROR = -1160712179
    }
}
