/*
 * Keeps the in-memory list of captured pages in step with a typed page store and a shared image
 * loader, and lets callers save, retake, crop, rotate, delete, clear and look up pages. Public
 * main-thread methods only queue work on a PageRepositoryTaskScheduler, which is handed this
 * class's background handlers and main-thread result handlers. Every background handler takes the
 * lock, changes storage, replaces `pages` with a new list and queues that snapshot back to the
 * main thread. There the snapshot goes to registered listeners or to a single weakly held
 * callback. `initialize` must run before any other request, and `release` ends the scheduler's
 * work.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import androidx.annotation.GuardedBy
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryRotation
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.scenario.common.toFullDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.ui.immutableSize
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * `isOrdered` selects the numbering scheme: true keeps caller-supplied capture indices, and false
 * assigns an increasing stored order through a counter.
 */
internal class PageRepository(
    private val pageStorage: TypedPageStorage,
    private val imageLoader: ImageLoader,
    private val imageEditor: ImageEditor,
    isOrdered: Boolean
) {
    /**
     * PageIndex persists each page's own index. PageOrder persists a running counter value per
     * page and renumbers in-memory indices to list positions on load and delete.
     */
    sealed class OrderPolicy {
        object PageIndex : OrderPolicy()
        class PageOrder : OrderPolicy() {
            /**
             * Holds the next order value to store. It is read and bumped only under the repository
             * lock: it is restored on load, reset by `initPages`, and post-incremented in
             * `saveInternal`.
             */
            var counter: Int = 0
        }
    }

    /**
     * Each background handler runs under `lock`, and each main handler delivers a snapshot to
     * listeners or callbacks.
     */
    private val taskScheduler = PageRepositoryTaskScheduler(
        savePageOnBackground = ::savePageOnBackground,
        initializePagesListOnBackground = ::initializePagesListOnBackground,
        clearPagesOnBackground = ::clearPagesOnBackground,
        rotatePageOnBackground = ::rotatePageClockwiseOnBackground,
        deletePageOnBackground = ::deletePageFromPageStorageOnBackground,
        cropPageOnBackground = ::cropPageOnBackground,
        loadPagesOnBackground = ::loadPagesOnBackground,
        sendPagesFirstTimeToListenersOnBackground = ::sendPagesFirstTimeToListenersOnBackground,
        onImageSavedOnMain = ::onImageSavedOnMain,
        onPagesUpdatedOnMain = ::onPagesUpdatedOnMain,
        onSavePageCroppedOnMain = ::onSavePageCroppedOnMain,
        onPageCroppedOnMain = ::onPageCroppedOnMain,
        onPagesLoadedOnMain = ::onPagesLoadedOnMain,
        sendPagesFirstTimeToListenersOnMain = ::sendPagesFirstTimeToListenersOnMain
    )

    /**
     * Guards `pages`, the order counter and all page-storage writes, so background tasks never
     * interleave their storage changes.
     */
    private val lock = ReentrantLock()

    @GuardedBy("lock")
    private var pages: List<Page> = listOf()

    private val orderPolicy: OrderPolicy = if (isOrdered) OrderPolicy.PageIndex else OrderPolicy.PageOrder()
    /**
     * Not guarded by the lock: it is only touched from main-thread methods.
     */
    private val listenerSet = mutableSetOf<UpdateListener>()

    /**
     * Page list has been changed
     */
    interface UpdateListener {
        @MainThread
        fun onPagesUpdated(pages: List<Page>)
    }

    /**
     * Callbacks are passed as weak references, so a collected receiver simply misses its result.
     */
    interface LoadPageCallback {
        /**
         * @param page null if page not found
         */
        @MainThread
        fun onPageLoaded(page: Page?)
    }

    /**
     * `onImageCropped` is queued as soon as the image is cropped, before any storage writes.
     * `onPageSaved` follows only if saving succeeds.
     */
    interface SaveCallback {
        @MainThread
        fun onImageCropped(image: Bitmap)

        @MainThread
        fun onPageSaved(pageId: String, pages: List<Page>)
    }

    /**
     * Unlike the other callbacks, this one carries no thread annotation. It is invoked from
     * `onPageCroppedOnMain`.
     */
    interface PageCroppedCallback {
        fun onPageCropped()
    }

    @MainThread
    fun initialize() {
        // The scheduler is initialized before the first task is queued, and that first task loads
        // the stored page list.
        taskScheduler.initialize()
        taskScheduler.scheduleInitializePageListOnBackground()
    }

    @MainThread
    fun release() {
        taskScheduler.release()
    }

    @MainThread
    fun addListener(listener: UpdateListener) {
        listenerSet.add(listener)
        // The listener is queued by weak reference, so a listener that is removed or collected
        // before the snapshot arrives gets nothing.
        taskScheduler.scheduleSendPagesFirstTimeToListenersOnBackground(PageRepositoryTaskScheduler.SendPagesFirstTimeInfo(WeakReference(listener)))
    }

    @MainThread
    fun removeListener(listener: UpdateListener) {
        listenerSet.remove(listener)
    }

    @MainThread
    fun loadPage(pageId: String, callbackWeakRef: WeakReference<LoadPageCallback>) {
        // The result arrives through `onPagesLoadedOnMain` with null when no page in the current
        // list has this id.
        taskScheduler.scheduleLoadPageOnBackground(PageRepositoryTaskScheduler.LoadPageInfo(
            pageId = pageId,
            loadCallbackWeakReference = callbackWeakRef
        ))
    }

    @MainThread
    fun save(
        capturePageInfo: CapturePageInfo,
        image: Bitmap,
        boundary: List<ImmutablePoint>?,
        saveCallback: WeakReference<SaveCallback>
    ) {
        // A non-null `pageId` in `capturePageInfo` means a retake, which overwrites that page
        // instead of creating a new one.
        taskScheduler.scheduleSaveOnBackground(PageRepositoryTaskScheduler.SavePageInfo(
            retakePageId = capturePageInfo.pageId,
            index = capturePageInfo.captureIndex,
            image = image,
            boundary = boundary,
            documentSize = capturePageInfo.documentSize,
            saveCallback = saveCallback
        ))
    }

    @MainThread
    fun rotatePageClockwise(pageId: String) {
        taskScheduler.scheduleRotatePageClockwiseOnBackground(pageId)
    }

    @MainThread
    fun cropPage(
        pageId: String,
        documentBoundaryData: DocumentBoundaryData,
        callbackWeakRef: WeakReference<PageCroppedCallback>
    ) {
        taskScheduler.scheduleCropPageOnBackground(PageRepositoryTaskScheduler.CropPageInfo(pageId, documentBoundaryData, callbackWeakRef))
    }

    @MainThread
    fun deletePage(pageId: String) {
        taskScheduler.scheduleDeletePageOnBackground(pageId)
    }

    @MainThread
    fun clear() {
        taskScheduler.scheduleClearPagesOnBackground()
    }

    @WorkerThread
    fun resetOnBackground() {
        lock.withLock {
            initPages()
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    private fun initializePagesListOnBackground() {
        lock.withLock {
            // Rebuilds `pages` from storage according to the order policy. Pages whose metadata
            // fails to load are deleted from storage during the scan.
            when (val mode = orderPolicy) {
                is OrderPolicy.PageOrder -> loadPagesByOrder(mode)
                OrderPolicy.PageIndex -> loadPagesByIndex()
            }
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    /**
     * Indices come from storage, and the list is sorted by them, so gaps and duplicates in stored
     * indices carry through unchanged.
     */
    private fun loadPagesByIndex() {
        pages = try {
            pageStorage.list()
                .mapNotNull { loadPageFromStorage(it, null) }
                .sortedBy(Page::index)
        } catch (exception: Exception) {
            // A failure to list storage yields an empty page list rather than an error.
            Logger.e(TAG, "Failed to load pages list", exception)
            emptyList()
        }
    }

    /**
     * Sorts page ids by stored order. The counter continues after the largest value, and each
     * page's in-memory index becomes its position in that sorted list.
     */
    private fun loadPagesByOrder(orderPolicy: OrderPolicy.PageOrder) {
        val index = try {
            pageStorage.list()
                .mapNotNull(this::loadPageOrder)
                .sortedBy(Pair<String, Int>::second)
        } catch (exception: Exception) {
            Logger.e(TAG, "Failed to load pages list", exception)
            emptyList()
        }

        if (index.isNotEmpty()) {
            // For example, stored orders 0, 3 and 7 set the counter to 8, so the next new page
            // sorts last.
            orderPolicy.counter = index.last().second + 1
        }

        // The position `i` comes from the sorted order list, so a page that then fails to load
        // leaves a gap: with the second of three failing, indices are 0 and 2.
        pages = index.mapIndexedNotNull { i: Int, (pageId) -> loadPageFromStorage(pageId, i) }
    }

    /**
     * When `index` is given it is used as is; otherwise it is read from storage. Any missing
     * boundary, size or index throws inside the try.
     */
    private fun loadPageFromStorage(id: String, index: Int?): Page? {
        return try {
            val index = index
                ?: pageStorage.loadIndex(id)
                ?: throw IllegalStateException("Failed to load index")

            val enhancedBoundary = pageStorage.loadBoundary(id)
                ?: throw IllegalStateException("Failed to load boundaries")

            val originalBoundary = pageStorage.loadOriginalBoundary(id)
                ?: throw IllegalStateException("Failed to load original boundaries")

            val imageSize = pageStorage.loadSize(id)
                ?: throw IllegalStateException("Failed to load image size")

            val documentSize = pageStorage.loadDocumentSize(id)

            // Both boundaries are paired with the same stored image size.
            Page(
                id,
                DocumentBoundaryData(enhancedBoundary, imageSize),
                DocumentBoundaryData(originalBoundary, imageSize),
                documentSize,
                index
            )
        } catch (exception: Exception) {
            Logger.e(TAG, "Failed to load metadata $id", exception)
            // A page with unreadable metadata is removed from storage, so later loads don't meet
            // it again.
            pageStorage.delete(id)
            null
        }
    }

    /**
     * Returns the id paired with its stored order, or null after deleting a page whose order can't
     * be read.
     */
    private fun loadPageOrder(id: String): Pair<String, Int>? {
        return try {
            val order = pageStorage.loadOrder(id)
                ?: throw IllegalStateException("Failed to load order")
            id to order
        } catch (exception: Exception) {
            Logger.e(TAG, "Failed to load metadata $id", exception)
            pageStorage.delete(id)
            null
        }
    }

    @MainThread
    private fun onPagesUpdatedOnMain(pages: List<Page>) {
        notifyListeners(pages)
    }

    @WorkerThread
    private fun sendPagesFirstTimeToListenersOnBackground(info: PageRepositoryTaskScheduler.SendPagesFirstTimeInfo) {
        lock.withLock {
            taskScheduler.scheduleSendPagesFirstTimeToListenersOnMain(PageRepositoryTaskScheduler.SendPagesFirstTimeEvent(pages, info.listenerWeakRef))
        }
    }

    @MainThread
    private fun sendPagesFirstTimeToListenersOnMain(event: PageRepositoryTaskScheduler.SendPagesFirstTimeEvent) {
        // Delivered to this one listener only, not to every registered listener.
        event.listenerWeakRef.get()?.let { listener ->
            if (listenerSet.contains(listener)) {
                // Check if listener not unregistered while we was on background thread.
                listener.onPagesUpdated(event.pages)
            }
        }
    }

    @WorkerThread
    private fun loadPagesOnBackground(info: PageRepositoryTaskScheduler.LoadPageInfo) {
        lock.withLock {
            taskScheduler.schedulePagesLoadedOnMain(PageRepositoryTaskScheduler.PageLoadedEvent(
                page = pages.firstOrNull { page -> page.pageId == info.pageId },
                loadCallbackWeakReference = info.loadCallbackWeakReference
            ))
        }
    }

    @MainThread
    private fun onPagesLoadedOnMain(event: PageRepositoryTaskScheduler.PageLoadedEvent) {
        event.loadCallbackWeakReference.get()?.onPageLoaded(event.page)
    }

    @WorkerThread
    private fun savePageOnBackground(savePageInfo: PageRepositoryTaskScheduler.SavePageInfo) {
        // Whether saving succeeds or fails, listeners are sent the current list afterwards, which
        // on failure is the list from before the save.
        lock.withLock {
            try {
                val (boundary, croppedImage) = crop(
                    documentBoundary = savePageInfo.boundary,
                    documentSize = savePageInfo.documentSize,
                    originalImage = savePageInfo.image,
                    saveCallback = savePageInfo.saveCallback
                )

                saveInternal(
                    savePageInfo = savePageInfo,
                    boundary = boundary,
                    croppedImage = croppedImage
                )

            } catch (exception: Exception) {
                Logger.e(TAG, "Failed to save image $savePageInfo", exception)
            }
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    /**
     * With no boundary, the full-image boundary is used and the image is not cropped. The
     * cropped-image event is queued before any storage write, so the callback can show the result
     * early.
     */
    private fun crop(
        documentBoundary: List<ImmutablePoint>?,
        documentSize: ImageCaptureScenario.DocumentSize,
        originalImage: Bitmap,
        saveCallback: WeakReference<SaveCallback>
    ): Pair<List<ImmutablePoint>, Bitmap> {
        // Computed even when a boundary is given, but in that case it is the given boundary
        // itself.
        val boundaries = documentBoundary ?: originalImage.immutableSize.toFullDocumentBoundary()
        val croppedImage = if (documentBoundary != null) {
            imageEditor.cropBitmap(originalImage, boundaries, documentSize)
        } else {
            originalImage
        }
        taskScheduler.scheduleSavePageCroppedEventOnMain(PageRepositoryTaskScheduler.SavePageCroppedEvent(croppedImage, saveCallback))
        return boundaries to croppedImage
    }

    @MainThread
    private fun onSavePageCroppedOnMain(event: PageRepositoryTaskScheduler.SavePageCroppedEvent) {
        event.callback.get()?.onImageCropped(
            image = event.croppedImage
        )
    }

    /**
     * Writes the original image, a zero rotation angle, the original size, the document size, the
     * cropped image and both boundaries, then merges the page into the list.
     */
    private fun saveInternal(
        savePageInfo: PageRepositoryTaskScheduler.SavePageInfo,
        boundary: List<ImmutablePoint>,
        croppedImage: Bitmap
    ) {
        // When retake pageId exists, it means image saving in retake mode,
        // so pageId shouldn't been changed and new page shouldn't be created
        val pageId = savePageInfo.retakePageId ?: pageStorage.create()

        val originalImage = savePageInfo.image
        pageStorage.storeOriginalImage(pageId, originalImage)

        // A retake resets the rotation angle, because the new original image starts unrotated.
        pageStorage.storeRotationAngle(pageId, 0)

        // A retake keeps the page's stored index or order. A new page in PageOrder mode takes the
        // current counter value, which then increases by one.
        if (savePageInfo.retakePageId == null) {
            when (orderPolicy) {
                OrderPolicy.PageIndex -> pageStorage.storeIndex(pageId, savePageInfo.index)
                is OrderPolicy.PageOrder -> pageStorage.storeOrder(pageId, orderPolicy.counter++)
            }
        }

        val imageSize = originalImage.immutableSize
        // The stored size is that of the uncropped original image, matching the coordinate space
        // of the boundary.
        pageStorage.storeSize(pageId, imageSize)

        pageStorage.storeDocumentSize(pageId, savePageInfo.documentSize)

        pageStorage.storeImage(pageId, croppedImage)
        imageLoader.storeSavedPage(pageId, croppedImage)

        pageStorage.storeBoundary(pageId, boundary)
        // Right after a save, the enhanced and original boundaries are identical. Later crops
        // change only the enhanced one.
        pageStorage.storeOriginalBoundary(pageId, boundary)

        val documentBoundaryData = DocumentBoundaryData(boundary, imageSize)

        val savedPage = Page(
            pageId = pageId,
            documentBoundaryData = documentBoundaryData,
            originalDocumentBoundaryData = documentBoundaryData,
            documentSize = savePageInfo.documentSize,
            index = savePageInfo.index
        )

        // The list is replaced before the saved event is queued, so the callback receives a list
        // that already contains the page.
        pages = savePage(savedPage)

        taskScheduler.schedulePageSavedEventOnMain(
            PageRepositoryTaskScheduler.PageSavedEvent(
                pageId = pageId,
                pages = pages,
                saveCallback = savePageInfo.saveCallback
            )
        )
    }

    /**
     * Replaces the page with the same id in place, keeping its list position, or inserts a new
     * page ordered by index.
     */
    private fun savePage(page: Page): List<Page> {
        val mutablePages = pages.toMutableList()
        val indexToReplace = pages.indexOfFirst { it.pageId == page.pageId }
        if (indexToReplace < 0) {
            addNewPage(page, mutablePages)
        } else {
            mutablePages[indexToReplace] = page
        }
        return mutablePages
    }

    private fun addNewPage(page: Page, mutablePages: MutableList<Page>) {
        // Inserts before the first page with a larger index. For example, with indices 0, 1, 3 a
        // page with index 2 goes to position 2, and a page whose index equals an existing one goes
        // after it.
        val insertIndex = pages.indexOfFirst { it.index > page.index }
        if (insertIndex < 0) {
            mutablePages.add(page)
        } else {
            mutablePages.add(insertIndex, page)
        }
    }

    @MainThread
    private fun onImageSavedOnMain(
        event: PageRepositoryTaskScheduler.PageSavedEvent
    ) {
        event.saveCallback.get()?.onPageSaved(
            pageId = event.pageId,
            pages = event.pages
        )
    }

    @WorkerThread
    private fun clearPagesOnBackground() {
        lock.withLock {
            try {
                // A storage failure is only logged, so the in-memory list is emptied even if files
                // remain.
                pageStorage.clear()
            } catch (exception: Exception) {
                Logger.e(TAG, "Failed to clear page storage", exception)
            }
            initPages()
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    /**
     * Restarting the counter at 0 means new pages get order values starting from scratch.
     */
    private fun initPages() {
        pages = emptyList()
        if (orderPolicy is OrderPolicy.PageOrder) {
            orderPolicy.counter = 0
        }
    }

    @WorkerThread
    private fun rotatePageClockwiseOnBackground(pageId: String) {
        lock.withLock {
            // An unknown page id exits without rotating or notifying. The non-local return leaves
            // `withLock` with the lock released.
            val oldPage = pages.firstOrNull { it.pageId == pageId } ?: return

            try {
                val previousAngle = pageStorage.loadRotationAngle(pageId) ?: 0
                // Each call adds a quarter turn, wrapping modulo 360. For example, a stored 270
                // becomes 0, and a missing angle counts as 0 and becomes 90.
                val angle = (previousAngle + 90) % 360
                // Both boundaries are rotated and written to storage before the image work. A
                // failure later in the try leaves them stored while the in-memory page stays
                // unrotated.
                val rotatedBoundaryData = rotateBoundaryData(oldPage, pageId)
                val rotatedOriginalBoundaryData = rotateOriginalBoundaryData(oldPage, pageId)
                rotateImages(pageId, angle, rotatedBoundaryData)

                pageStorage.storeRotationAngle(pageId, angle)
                // Stores the size from the rotated boundary data, which is the rotated image size
                // used by both rotated boundaries.
                pageStorage.storeSize(pageId, rotatedBoundaryData.size)
                pages = replacePage(
                    oldPage.copy(
                        documentBoundaryData = rotatedBoundaryData,
                        originalDocumentBoundaryData = rotatedOriginalBoundaryData
                    )
                )
            } catch (exception: Exception) {
                Logger.e(TAG, "Failed to rotate page $pageId", exception)
            }
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    private fun rotateImages(
        pageId: String,
        angle: Int,
        rotatedBoundaryData: DocumentBoundaryData
    ) {
        // Crops the stored original, rotated by `angle`, with the rotated enhanced boundary. If no
        // rotated original can be loaded, the image is left as it was, but the angle, size and
        // boundaries are still stored.
        imageEditor.useApi { coreApi ->
            pageStorage.loadRotatedOriginalImage(pageId, angle)?.let { rotatedImage ->
                val documentSize = pageStorage.loadDocumentSize(pageId)
                val croppedRotatedImage = imageEditor.cropBitmap(
                    original = rotatedImage,
                    documentBoundary = rotatedBoundaryData.documentBoundary,
                    documentSize = documentSize,
                    coreApi = coreApi
                )
                // The rotated full image is recycled once the cropped copy exists, because only
                // the cropped image is kept.
                rotatedImage.recycle()
                pageStorage.storeImage(pageId, croppedRotatedImage)
                imageLoader.storeSavedPage(pageId, croppedRotatedImage)
            }
        }
    }

    private fun rotateBoundaryData(
        oldPage: Page,
        pageId: String
    ): DocumentBoundaryData {
        val boundaryData = oldPage.documentBoundaryData
        val rotatedBoundaryData = DocumentBoundaryRotation.rotateClockwise(boundaryData)
        pageStorage.storeBoundary(pageId, rotatedBoundaryData.documentBoundary)
        return rotatedBoundaryData
    }

    private fun rotateOriginalBoundaryData(
        oldPage: Page,
        pageId: String
    ): DocumentBoundaryData {
        val documentBoundaryData = oldPage.originalDocumentBoundaryData
        val boundaryData = DocumentBoundaryRotation.rotateClockwise(documentBoundaryData)
        pageStorage.storeOriginalBoundary(pageId, boundaryData.documentBoundary)
        return boundaryData
    }

    /**
     * Returns the same list when the id is not present, so callers can assign the result
     * unconditionally.
     */
    private fun replacePage(page: Page): List<Page> {
        val indexToReplace = pages.indexOfFirst { it.pageId == page.pageId }

        return if (indexToReplace < 0) {
            pages
        } else {
            val mutablePages = pages.toMutableList()
            mutablePages[indexToReplace] = page
            mutablePages
        }
    }

    @WorkerThread
    private fun deletePageFromPageStorageOnBackground(pageId: String) {
        lock.withLock {
            try {
                // A storage failure is only logged, and the page is still removed from the
                // in-memory list.
                pageStorage.delete(pageId)
            } catch (exception: Exception) {
                Logger.e(TAG, "Failed to delete image $pageId", exception)
            }

            pages = deletePageInternal(pageId)
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @WorkerThread
    fun deletePageOnBackground(pageId: String) {
        lock.withLock {
            pages = deletePageInternal(pageId)
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    /**
     * In PageIndex mode the remaining pages keep their indices, so gaps can appear. In PageOrder
     * mode indices are renumbered to positions, so deleting the middle of 0, 1, 2 gives 0, 1.
     * Stored order values are not renumbered.
     */
    private fun deletePageInternal(pageId: String): List<Page> {
        return when (orderPolicy) {
            OrderPolicy.PageIndex -> {
                val indexToRemove = pages.indexOfFirst { it.pageId == pageId }
                if (indexToRemove < 0) {
                    pages
                } else {
                    val mutableList = pages.toMutableList()
                    mutableList.removeAt(indexToRemove)
                    mutableList
                }
            }
            is OrderPolicy.PageOrder -> {
                pages.filter { it.pageId != pageId }
                    .mapIndexed { index, page -> page.copy(index = index) }
            }
        }
    }

    @WorkerThread
    private fun cropPageOnBackground(info: PageRepositoryTaskScheduler.CropPageInfo) {
        lock.withLock {
            // An unknown page id exits without cropping, notifying listeners or calling the
            // callback.
            val pageToCrop = pages.firstOrNull { it.pageId == info.pageId } ?: return
            val pageId = info.pageId
            val documentBoundary = info.documentBoundaryData.documentBoundary

            try {
                // Crops the rotated original, since the given boundary is taken in rotated-image
                // coordinates. If the image is missing, the method returns with no update or
                // callback.
                val rotatedImage = pageStorage.loadRotatedOriginalImage(pageId) ?: return
                val croppedRotatedImage = imageEditor.cropBitmap(
                    original = rotatedImage,
                    documentBoundary = documentBoundary,
                    documentSize = pageToCrop.documentSize
                )
                pageStorage.storeImage(pageId, croppedRotatedImage)
                imageLoader.storeSavedPage(pageId, croppedRotatedImage)
                // Only the enhanced boundary changes. The stored original boundary and size keep
                // their values from the last save or rotation.
                pageStorage.storeBoundary(pageId, documentBoundary)

                val newPage = pageToCrop.copy(documentBoundaryData = info.documentBoundaryData)
                pages = replacePage(newPage)

                // The callback is queued only after storage and the list are updated. On failure
                // it is never invoked, but listeners still receive the unchanged list.
                taskScheduler.schedulePageCroppedOnMain(PageRepositoryTaskScheduler.PageCroppedEvent(
                    page = newPage,
                    callback = info.callback
                ))
            } catch (exception: Exception) {
                Logger.e(TAG, "Failed to crop page $pageId", exception)
            }
            taskScheduler.schedulePagesUpdatedOnMain(pages)
        }
    }

    @MainThread
    private fun onPageCroppedOnMain(event: PageRepositoryTaskScheduler.PageCroppedEvent) {
        event.callback.get()?.onPageCropped()
    }

    @MainThread
    private fun notifyListeners(pages: List<Page>) {
        // Listeners are called in set order with the same snapshot, and each receives every update
        // queued after it was added.
        for (listener in listenerSet) {
            listener.onPagesUpdated(pages)
        }
    }

    companion object {
        private const val TAG = "PageRepository"
    }
}
