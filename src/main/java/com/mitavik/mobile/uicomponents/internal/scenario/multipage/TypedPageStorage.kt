/*
 * Converts each page's values (edited and original images, pixel size, document size, index,
 * order, corner boundaries and rotation angle) to byte arrays and stores them in the raw page
 * storage under a fixed string key per value. Images are JPEG-encoded through the imaging API
 * borrowed from the ImageEditor and decoded with BitmapFactory. Numbers are packed with ByteBuffer
 * in its default big-endian order. Each numeric or boundary loader checks for an exact byte length
 * and otherwise returns null, or DocumentSize.ANY for the document size. loadRotatedOriginalImage
 * combines the original image with the stored rotation angle.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.annotation.WorkerThread

import com.mitavik.mobile.rtr.IImagingCoreAPI
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Stores various typed page parameters to [rawPageStorage]
 * Wraps all of the data transformation for loading and serializing.
 */
internal class TypedPageStorage(private val rawPageStorage: MultiPageImageCaptureScenario.PageStorage, private val imageEditor: ImageEditor) {
    @WorkerThread
    fun create() = rawPageStorage.create()

    @WorkerThread
    fun loadImage(id: String): Bitmap? {
        // Gives null when nothing is stored under the image key, and otherwise decodes the stored
        // JPEG bytes.
        return rawPageStorage.load(id, IMAGE_KEY)?.toBitmap()
    }

    @WorkerThread
    fun storeImage(id: String, image: Bitmap?) {
        val imageBytes = image.getImageBytes()

        rawPageStorage.store(id, IMAGE_KEY, imageBytes)
    }

    /**
     * A null bitmap yields null bytes, so storeImage and storeOriginalImage then pass null to the
     * raw storage for that key.
     */
    private fun Bitmap?.getImageBytes() =
        this?.let { bitmap ->
            ByteArrayOutputStream().use { outputStream ->
                imageEditor.useApi {
                    convertBitmapToBytes(it, outputStream, bitmap)
                }
                // Read only after convertBitmapToBytes has returned, so its `use` block has
                // already closed the export operation.
                outputStream.toByteArray()
            }
        }

    /**
     * Encodes the bitmap as one JPG page at Low compression into outputStream and closes the
     * export operation when the block ends.
     */
    internal fun convertBitmapToBytes(api: IImagingCoreAPI, outputStream: ByteArrayOutputStream, bitmap: Bitmap) {
        api.createExportToJpgOperation(outputStream).use {
            it.Compression = IImagingCoreAPI.ExportOperation.Compression.Low
            it.addPage(bitmap)
        }
    }

    @WorkerThread
    fun delete(id: String) = rawPageStorage.delete(id)

    @WorkerThread
    fun clear() = rawPageStorage.clear()

    @WorkerThread
    fun list() = rawPageStorage.getPages()

    @WorkerThread
    fun loadSize(id: String): ImmutableSize? {
        val array = rawPageStorage.load(id, SIZE_KEY)
        // The data must be exactly 8 bytes. For example, a 640×480 size is stored as two 4-byte
        // ints, and data of any other length, or no data, loads as null.
        return if (array != null && array.size == SIZE_BYTES) {
            val buffer = ByteBuffer.wrap(array)
            // Kotlin evaluates arguments left to right, so the first int read is the width and the
            // second is the height, matching the order in storeSize.
            ImmutableSize(buffer.int, buffer.int)
        } else {
            null
        }
    }

    @WorkerThread
    fun storeSize(id: String, size: ImmutableSize?) {
        if (size == null) {
            rawPageStorage.store(id, SIZE_KEY, null)
        } else {
            val buffer = ByteBuffer.allocate(SIZE_BYTES)
            buffer.putInt(size.width).putInt(size.height)
            rawPageStorage.store(id, SIZE_KEY, buffer.array())
        }
    }

    @WorkerThread
    fun loadDocumentSize(id: String): ImageCaptureScenario.DocumentSize {
        val array = rawPageStorage.load(id, DOCUMENT_SIZE_KEY)
        return if (array != null && array.size == DOCUMENT_SIZE_BYTES) {
            val buffer = ByteBuffer.wrap(array)
            ImageCaptureScenario.DocumentSize(buffer.float, buffer.float)
        } else {
            // Missing or wrong-length data falls back to ANY instead of null, which is why this
            // loader's return type is non-null.
            ImageCaptureScenario.DocumentSize.ANY
        }
    }

    @WorkerThread
    fun storeDocumentSize(id: String, documentSize: ImageCaptureScenario.DocumentSize) {
        // There is no null case here: the width and height floats are always written as 8 bytes.
        val buffer = ByteBuffer.allocate(DOCUMENT_SIZE_BYTES)
        buffer.putFloat(documentSize.width).putFloat(documentSize.height)
        rawPageStorage.store(id, DOCUMENT_SIZE_KEY, buffer.array())
    }

    @WorkerThread
    fun loadIndex(id: String): Int? {
        val array = rawPageStorage.load(id, INDEX_KEY)
        // An index is a single 4-byte int. Any other stored length gives null.
        return if (array != null && array.size == INTEGER_BYTES) {
            val buffer = ByteBuffer.wrap(array)
            buffer.int
        } else {
            null
        }
    }

    @WorkerThread
    fun storeIndex(id: String, index: Int) {
        val buffer = ByteBuffer.allocate(INTEGER_BYTES)
        buffer.putInt(index)
        rawPageStorage.store(id, INDEX_KEY, buffer.array())
    }

    @WorkerThread
    fun loadOrder(id: String): Int? {
        val array = rawPageStorage.load(id, ORDER_KEY)
        return if (array != null && array.size == INTEGER_BYTES) {
            val buffer = ByteBuffer.wrap(array)
            buffer.int
        } else {
            null
        }
    }

    @WorkerThread
    fun storeOrder(id: String, order: Int) {
        val buffer = ByteBuffer.allocate(INTEGER_BYTES)
        buffer.putInt(order)
        rawPageStorage.store(id, ORDER_KEY, buffer.array())
    }

    @WorkerThread
    fun loadBoundary(id: String): List<ImmutablePoint>? {
        return loadBoundary(id, BOUNDARY_KEY)
    }

    @WorkerThread
    fun loadOriginalBoundary(id: String): List<ImmutablePoint>? {
        return loadBoundary(id, ORIGINAL_BOUNDARY_KEY)
    }

    /**
     * Shared by the current and original boundary loaders. It expects 4 points in 32 bytes and
     * reads x then y for each point, in the order storeBoundary wrote them.
     */
    private fun loadBoundary(id: String, key: String): List<ImmutablePoint>? {
        val array = rawPageStorage.load(id, key)
        return if (array != null && array.size == BOUNDARY_BYTES) {
            val buffer = ByteBuffer.wrap(array)
            ArrayList<ImmutablePoint>().apply {
                repeat(BOUNDARY_COUNT) {
                    add(ImmutablePoint(buffer.int, buffer.int))
                }
            }
        } else {
            null
        }
    }

    @WorkerThread
    fun storeBoundary(id: String, boundary: List<ImmutablePoint>?) {
        storeBoundary(id, BOUNDARY_KEY, boundary)
    }

    @WorkerThread
    fun storeOriginalBoundary(id: String, boundary: List<ImmutablePoint>?) {
        storeBoundary(id, ORIGINAL_BOUNDARY_KEY, boundary)
    }

    private fun storeBoundary(id: String, key: String, boundary: List<ImmutablePoint>?) {
        if (boundary == null) {
            rawPageStorage.store(id, key, null)
        } else {
            // A list that does not have exactly 4 points throws IllegalStateException before
            // anything is stored, so the value already saved under that key stays unchanged.
            check(boundary.size == BOUNDARY_COUNT) {
                "boundary size isn't $BOUNDARY_COUNT"
            }
            val buffer = ByteBuffer.allocate(BOUNDARY_BYTES)
            boundary.forEach {
                buffer.putInt(it.x)
                buffer.putInt(it.y)
            }
            rawPageStorage.store(id, key, buffer.array())
        }
    }

    @WorkerThread
    fun loadOriginalImage(id: String) =
        rawPageStorage.load(id, ORIGINAL_IMAGE_KEY)?.toBitmap()

    @WorkerThread
    fun storeOriginalImage(id: String, image: Bitmap?) {
        val imageBytes = image.getImageBytes()

        rawPageStorage.store(id, ORIGINAL_IMAGE_KEY, imageBytes)
    }

    @WorkerThread
    fun loadRotationAngle(id: String): Int? {
        val array = rawPageStorage.load(id, ROTATION_ANGLE_KEY)
        // Same 4-byte layout as index and order. Any Int angle round-trips as written.
        return if (array != null && array.size == INTEGER_BYTES) {
            val buffer = ByteBuffer.wrap(array)
            buffer.int
        } else {
            null
        }
    }

    @WorkerThread
    fun storeRotationAngle(id: String, rotationAngle: Int) {
        val buffer = ByteBuffer.allocate(INTEGER_BYTES)
        buffer.putInt(rotationAngle)
        rawPageStorage.store(id, ROTATION_ANGLE_KEY, buffer.array())
    }

    @WorkerThread
    fun loadRotatedOriginalImage(id: String, rotationAngle: Int? = null): Bitmap? {
        // Returns null when no original image is stored, without reading the angle.
        val bitmap = loadOriginalImage(id) ?: return null

        // An explicit angle takes priority over the stored one. When neither is present the angle
        // is 0, and the decoded bitmap is returned unrotated.
        val angle = rotationAngle ?: loadRotationAngle(id) ?: 0
        if (angle == 0) {
            return bitmap
        }

        // The decoded source bitmap is recycled once the rotated result exists, so callers receive
        // only the rotated bitmap.
        return imageEditor.rotateBitmap(bitmap, angle).also { bitmap.recycle() }
    }

    private fun ByteArray.toBitmap(): Bitmap {
        // Decodes the whole array, from offset 0 through its full length.
        return BitmapFactory.decodeByteArray(this, 0, size)
    }

    /**
     * The keys name the per-page fields in the raw storage. Both boundary keys share one byte
     * layout.
     */
    companion object {
        private const val IMAGE_KEY = "image"
        private const val SIZE_KEY = "size"
        private const val DOCUMENT_SIZE_KEY = "document_size"
        private const val INDEX_KEY = "index"
        private const val BOUNDARY_KEY = "boundary"
        private const val ORDER_KEY = "order"
        private const val ORIGINAL_BOUNDARY_KEY = "original_boundary"
        private const val ORIGINAL_IMAGE_KEY = "original_image"
        private const val ROTATION_ANGLE_KEY = "rotation_angle"

        /**
         * 32 bits / 8 = 4 bytes for an Int. FLOAT_BYTES below also gives 4.
         */
        private const val INTEGER_BYTES = Integer.SIZE / java.lang.Byte.SIZE
        private const val FLOAT_BYTES = java.lang.Float.SIZE / java.lang.Byte.SIZE

        private const val SIZE_BYTES = INTEGER_BYTES * 2
        private const val DOCUMENT_SIZE_BYTES = FLOAT_BYTES * 2
        private const val BOUNDARY_COUNT = 4
        /**
         * 4 bytes × 2 coordinates × 4 points = 32 bytes per boundary.
         */
        private const val BOUNDARY_BYTES = INTEGER_BYTES * 2 * BOUNDARY_COUNT
    }

}
