/*
 * Takes a gallery Uri or a captured photo, runs the engine's document boundary detection on it,
 * optionally crops it, rotates it by its orientation, and returns the resulting bitmap with any
 * boundary found. On the gallery path the bitmap is first decoded for its bounds only, then
 * decoded with power-of-two subsampling and scaled down exactly to the maximum size. The gallery
 * path also reads the image's rotation from EXIF. Both paths meet in processBitmapOnBackground,
 * which owns the imaging API and the loaded image and closes both after processing.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.util.Size

import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.createAndApplyCrop
import com.mitavik.mobile.uicomponents.internal.ui.size
import com.mitavik.mobile.uicomponents.internal.ui.camera.CameraPreviewInfo
import com.mitavik.mobile.uicomponents.internal.ui.camera.PhotoCaptureResult
import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils

import kotlin.math.min

/**
 * @throws Exception if result was not received
 */
internal fun processGalleryUriOnBackground(
    engine: Engine,
    uri: Uri,
    context: Context,
    settings: ImageCaptureSettingsRepository
): Pair<Bitmap, DocumentBoundaryData?> {
    // A failed bounds read, a missing stream or a failed decode all end here as
    // IllegalArgumentException.
    val bitmap = loadBitmapFromUri(uri, context, settings.imageFromGalleryMaxSize)
        ?: throw IllegalArgumentException("Can't load bitmap from uri")
    val orientation = getCameraOrientationFromUri(uri, context)

    return processBitmapOnBackground(engine, bitmap, settings, orientation)
}

private fun loadBitmapFromUri(uri: Uri, context: Context, maxSize: Int): Bitmap? {
    // The Uri is opened twice, once for bounds and once for pixels, because each decode consumes
    // its stream.
    val originalSize = getUriBitmapSize(context, uri) ?: return null
    val sampleSize = getSampleSize(originalSize, maxSize)

    val loadedBitmap = loadBitmapFromUriInSampleSize(uri, context, sampleSize) ?: return null

    // Subsampling only divides by a power of two, so the decoded bitmap can still exceed maxSize,
    // and this step finishes the reduction.
    return loadedBitmap.scaleBitmapIfNeeded(maxSize)
}

private fun Bitmap.scaleBitmapIfNeeded(maxSize: Int): Bitmap {
    return if (width <= maxSize && height <= maxSize) this else scaleBitmap(maxSize)
}

private fun Bitmap.scaleBitmap(maxSize: Int): Bitmap {
    // Example: for a 1500x1000 bitmap and maxSize 1000, the scale is min(0.667, 1.0) = 0.667,
    // which gives 1000x666 after truncation; the aspect ratio is kept and neither side exceeds
    // maxSize.
    val scale = size.getScaleFactor(maxSize)

    val scaledBitmap = Bitmap.createBitmap(
        (width * scale).toInt(),
        (height * scale).toInt(),
        config
    )

    val canvas = Canvas(scaledBitmap)

    val matrix = Matrix()
    matrix.setScale(scale, scale)

    // FILTER_BITMAP_FLAG smooths the downscaled pixels, and DITHER_FLAG limits colour banding.
    val paint = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

    canvas.drawBitmap(this, matrix, paint)

    return scaledBitmap
}

private fun Size.getScaleFactor(maxSize: Int): Float {
    val floatMaxSize = maxSize.toFloat()
    return min(
        floatMaxSize / width,
        floatMaxSize / height
    )
}

private fun loadBitmapFromUriInSampleSize(uri: Uri, context: Context, inSampleSize: Int): Bitmap? {
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeStream(inputStream, null, options)
    }

    return null
}

private fun getUriBitmapSize(context: Context, uri: Uri): Size? {
    context.contentResolver.openInputStream(uri)?.use { inputStream ->
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // In bounds-only mode only outWidth and outHeight are filled in, and non-positive values
        // mean the data could not be read as an image.
        BitmapFactory.decodeStream(inputStream, null, options)

        if (options.outWidth < 1 || options.outHeight < 1)
            return null

        return Size(options.outWidth, options.outHeight)
    }

    return null
}

/**
 * Example: for 4000x3000 with reqSize 1000, the ratios are 4 and 3, the smaller is 3, and
 * highestOneBit gives 2, so the image decodes at 2000x1500. Rounding down keeps both sides at
 * least reqSize. An image smaller than reqSize gives a ratio of 0, which is coerced to 1.
 */
private fun getSampleSize(size: Size, reqSize: Int): Int {
    val widthRatio = size.width / reqSize
    val heightRatio = size.height / reqSize

    val desiredRatio = widthRatio.coerceAtMost(heightRatio)

    return Integer.highestOneBit(desiredRatio).coerceAtLeast(1)
}

private fun getCameraOrientationFromUri(uri: Uri, context: Context): Int {
    // The stream constructor of ExifInterface is available from Nougat on and reads content Uris.
    // The older path treats uri.path as a file path, and both paths throw on null because of !!.
    val exif = if (SdkVersionUtils.hasNougat()) {
        val inputStream = context.contentResolver.openInputStream(uri)!!
        inputStream.use { ExifInterface(it) }
    } else {
        ExifInterface(uri.path!!)
    }

    val orientation = exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    )

    // Flip and transpose values, like a missing tag, map to 0, so no rotation is applied for them.
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}

/**
 * @throws Exception if result was not received
 */
internal fun processTakenPictureOnBackground(
    engine: Engine,
    result: PhotoCaptureResult,
    settings: ImageCaptureSettingsRepository
): Pair<Bitmap, DocumentBoundaryData?> {
    return processBitmapOnBackground(engine, result.bitmap, settings, result.orientation)
}

/**
 * @throws Exception if result was not received
 */
internal fun processBitmapOnBackground(
    engine: Engine,
    bitmap: Bitmap,
    settings: ImageCaptureSettingsRepository,
    rotationAngle: Int
): Pair<Bitmap, DocumentBoundaryData?> {
    // Both use blocks close the API and the image even when processing throws, and the inline use
    // lets the inner return leave the function directly.
    engine.createImagingCoreAPI().use { imagingCoreAPI ->
        imagingCoreAPI.loadImage(bitmap).use { image ->
            return processTakenPictureWithCoreApi(bitmap, image, imagingCoreAPI, settings, rotationAngle)
        }
    }
}

private fun processTakenPictureWithCoreApi(
    bitmap: Bitmap,
    image: IImagingCoreAPI.Image,
    coreAPI: IImagingCoreAPI,
    settings: ImageCaptureSettingsRepository,
    orientation: Int
): Pair<Bitmap, DocumentBoundaryData?> {

    // Detection is given the expected document size from settings, and DocumentBoundary stays null
    // when nothing is found.
    val objDetectDocumentBoundary = coreAPI.createDetectDocumentBoundaryOperation()
    objDetectDocumentBoundary.DocumentWidth = settings.documentSize.width
    objDetectDocumentBoundary.DocumentHeight = settings.documentSize.height
    objDetectDocumentBoundary.apply(image)
    val documentBoundary = objDetectDocumentBoundary.DocumentBoundary

    // With cropping enabled, the found boundary crops the image in place and the pair carries no
    // boundary. Without cropping, the boundary is converted for the caller, and with no boundary
    // the result is null.
    val documentBoundaryData = if (settings.isCropEnabled && documentBoundary != null) {
        createAndApplyCrop(
            coreAPI,
            documentBoundary,
            settings.documentSize.width,
            settings.documentSize.height,
            image
        )
        null
    } else if (documentBoundary != null) {
        val height = bitmap.height
        val width = bitmap.width

        // The conversion uses the bitmap's unrotated size with its orientation, because it runs
        // before the rotation below.
        val documentBoundaryFloatValue = ImageBoundaryConverter.getDocumentBoundary(
            documentBoundary,
            CameraPreviewInfo(width, height, orientation)
        )

        documentBoundaryFloatValue
    } else {
        null
    }

    // Rotation runs after detection and any crop, on the same image that is then turned into the
    // result bitmap.
    rotate(
        image,
        coreAPI,
        getRotationAngleFromCameraOrientation(orientation)
    )

    val resultBitmap = image.toBitmap()

    return Pair(resultBitmap, documentBoundaryData)
}

private fun rotate(image: IImagingCoreAPI.Image, coreAPI: IImagingCoreAPI, rotationAngle: Int) {
    val objRotate = coreAPI.createRotateOperation()
    objRotate.Angle = rotationAngle
    objRotate.apply(image)
}

/**
 * Only 90, 180 and 270 pass through, and any other value, including 360 or a negative angle,
 * becomes 0.
 */
private fun getRotationAngleFromCameraOrientation(orientation: Int): Int {
    return when (orientation) {
        90 -> 90
        180 -> 180
        270 -> 270
        else -> 0
    }
}
