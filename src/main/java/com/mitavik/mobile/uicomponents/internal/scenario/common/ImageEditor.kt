package com.mitavik.mobile.uicomponents.internal.scenario.common

import android.graphics.Bitmap

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

class ImageEditor(private val engine: Engine) {
    /**
     * Runs [block] with a new Imaging Core API instance and closes it afterwards.
     */
    fun <T> useApi(block: (IImagingCoreAPI) -> T): T {
        // `use` closes the API instance even if [block] throws. The returned value must not depend
        // on the instance staying open.
        return engine.createImagingCoreAPI().use { api -> block(api) }
    }

    /**
     * Creates and applies a crop operation from [documentBoundary] and [documentSize].
     */
    fun cropBitmap(
            original: Bitmap,
            documentBoundary: List<ImmutablePoint>,
            documentSize: ImageCaptureScenario.DocumentSize
    ): Bitmap = useApi { coreApi -> cropBitmap(original, documentBoundary, documentSize, coreApi) }

    /**
     * Creates and applies a crop operation from [documentBoundary] and [documentSize].
     */
    fun cropBitmap(
            original: Bitmap,
            documentBoundary: List<ImmutablePoint>,
            documentSize: ImageCaptureScenario.DocumentSize,
            coreApi: IImagingCoreAPI
    ): Bitmap {
        // The crop changes the loaded image in place. The bitmap is taken after the crop and
        // before `use` closes the image.
        return coreApi.loadImage(original).use { image ->
            createAndApplyCrop(
                    coreApi,
                    documentBoundary.toPointArray(),
                    documentSize.width,
                    documentSize.height,
                    image
            )
            // This is the last expression, so it is the result returned from the `use` block.
            image.toBitmap()
        }
    }

    /**
     * Creates requested [angle] rotate operation and applies it to [original] bitmap.
     */
    fun rotateBitmap(original: Bitmap, angle: Int): Bitmap = useApi { coreApi -> rotateBitmap(original, angle, coreApi) }

    /**
     * Creates requested [angle] rotate operation and applies it to [original] bitmap.
     */
    private fun rotateBitmap(original: Bitmap, angle: Int, coreApi: IImagingCoreAPI): Bitmap {
        // As with cropping, the rotation is applied to the loaded image in place. The bitmap is
        // read before the image is closed.
        return coreApi.loadImage(original).use { image ->
            val rotateOperation = coreApi.createRotateOperation()
            rotateOperation.Angle = angle
            rotateOperation.apply(image)
            image.toBitmap()
        }
    }
}
