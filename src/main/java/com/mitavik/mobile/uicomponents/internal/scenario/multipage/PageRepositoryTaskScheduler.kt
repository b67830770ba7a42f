/*
 * Runs page-repository work on one dedicated HandlerThread and sends the results back to the main
 * looper, all through android.os.Message. Each schedule method packs a payload into a Message with
 * an integer what code. The matching handler method reads the code, casts obj back and calls the
 * constructor lambda supplied for that code. initialize must run before any schedule call; before
 * it, and after release, the handlers are null and every schedule call silently drops its message.
 * Background lambdas run one at a time, in the order they were sent, because a single looper
 * serves them.
 */
package com.mitavik.mobile.uicomponents.internal.scenario.multipage

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

import java.lang.ref.WeakReference

/**
 * Lambdas whose names end in OnBackground run on the handler thread, and those ending in OnMain
 * run on the main looper. Each one receives the payload that the paired schedule method stored in
 * Message.obj.
 */
internal class PageRepositoryTaskScheduler(
    private val savePageOnBackground: (info: SavePageInfo) -> Unit,
    private val initializePagesListOnBackground: () -> Unit,
    private val clearPagesOnBackground: () -> Unit,
    private val rotatePageOnBackground: (pageId: String) -> Unit,
    private val deletePageOnBackground: (pageId: String) -> Unit,
    private val cropPageOnBackground: (info: CropPageInfo) -> Unit,
    private val loadPagesOnBackground: (info: LoadPageInfo) -> Unit,
    private val sendPagesFirstTimeToListenersOnBackground: (info: SendPagesFirstTimeInfo) -> Unit,
    private val onImageSavedOnMain: (info: PageSavedEvent) -> Unit,
    private val onPagesUpdatedOnMain: (pages: List<Page>) -> Unit,
    private val onSavePageCroppedOnMain: (event: SavePageCroppedEvent) -> Unit,
    private val onPageCroppedOnMain: (event: PageCroppedEvent) -> Unit,
    private val onPagesLoadedOnMain: (pages: PageLoadedEvent) -> Unit,
    private val sendPagesFirstTimeToListenersOnMain: (pages: SendPagesFirstTimeEvent) -> Unit

) {

    /**
     * Background lambdas call the schedule…OnMain methods from the handler thread, while
     * initialize and release write this field from their caller's thread. Volatile makes the null
     * written by release visible to those background callers.
     */
    @Volatile
    private var mainHandler: Handler? = null
    /**
     * Null before initialize and after release, so the safe calls in the schedule…OnBackground
     * methods then do nothing.
     */
    private var backgroundHandler: Handler? = null
    private var handlerThread: HandlerThread? = null

    fun initialize() {
        // The thread is started before its looper is read, because HandlerThread.getLooper returns
        // null for a thread that is not alive.
        val handlerThread = HandlerThread("page storage thread").apply { this.start() }
        // The method references act as Handler.Callback. They return true, so the Handler's own
        // handleMessage is never reached.
        this.mainHandler = Handler(Looper.getMainLooper(), ::handleMessageOnMainThread)
        this.backgroundHandler = Handler(handlerThread.looper, ::handleMessageBackground)
        this.handlerThread = handlerThread
    }

    /**
     * Both handlers are cleared first, so later schedule calls are dropped. quitSafely still
     * delivers messages already in the queue, since none are posted with a delay. Main events that
     * those last tasks schedule are dropped, because mainHandler is already null.
     */
    fun release() {
        backgroundHandler = null
        mainHandler = null
        handlerThread?.quitSafely()
        handlerThread = null
    }

    /**
     * Message.obtain reuses a pooled Message. The what code picks the lambda in
     * handleMessageOnMainThread, and obj carries the payload unchanged.
     */
    fun schedulePageSavedEventOnMain(pageSavedEvent: PageSavedEvent) {
        val message = Message.obtain()
        message.what = PAGE_SAVED_EVENT_MESSAGE_WHAT
        message.obj = pageSavedEvent
        mainHandler?.sendMessage(message)
    }

    /**
     * The list is passed by reference, so the main-thread callback sees whatever the list holds
     * when it runs.
     */
    fun schedulePagesUpdatedOnMain(pages: List<Page>) {
        val message = Message.obtain()
        message.what = PAGES_UPDATED_EVENT_MESSAGE_WHAT
        message.obj = pages
        mainHandler?.sendMessage(message)
    }

    fun scheduleSavePageCroppedEventOnMain(savePageCroppedEvent: SavePageCroppedEvent) {
        val message = Message.obtain()
        message.what = SAVE_PAGE_CROPPED_EVENT_MESSAGE_WHAT
        message.obj = savePageCroppedEvent
        mainHandler?.sendMessage(message)
    }

    fun schedulePageCroppedOnMain(event: PageCroppedEvent) {
        val message = Message.obtain()
        message.what = PAGE_CROPPED_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    fun schedulePagesLoadedOnMain(event: PageLoadedEvent) {
        val message = Message.obtain()
        message.what = PAGES_LOADED_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    fun scheduleSendPagesFirstTimeToListenersOnMain(event: SendPagesFirstTimeEvent) {
        val message = Message.obtain()
        message.what = SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT_MESSAGE_WHAT
        message.obj = event
        mainHandler?.sendMessage(message)
    }

    /**
     * Each what code is set only by its matching schedule method, so each cast matches the payload
     * type. The List<Page> cast is unchecked because of erasure. An unknown code throws
     * IllegalStateException through error.
     */
    private fun handleMessageOnMainThread(message: Message): Boolean {
        when (message.what) {
            PAGE_SAVED_EVENT_MESSAGE_WHAT -> onImageSavedOnMain(message.obj as PageSavedEvent)
            PAGES_UPDATED_EVENT_MESSAGE_WHAT -> onPagesUpdatedOnMain(message.obj as List<Page>)
            SAVE_PAGE_CROPPED_EVENT_MESSAGE_WHAT -> onSavePageCroppedOnMain(message.obj as SavePageCroppedEvent)
            PAGE_CROPPED_EVENT_MESSAGE_WHAT -> onPageCroppedOnMain(message.obj as PageCroppedEvent)
            PAGES_LOADED_EVENT_MESSAGE_WHAT -> onPagesLoadedOnMain(message.obj as PageLoadedEvent)
            SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT_MESSAGE_WHAT -> sendPagesFirstTimeToListenersOnMain(
                message.obj as SendPagesFirstTimeEvent
            )
            else -> error("Unknown main handler what")
        }
        return true
    }

    /**
     * Carries no obj; the what code alone selects initializePagesListOnBackground.
     */
    fun scheduleInitializePageListOnBackground() {
        val message = Message.obtain()
        message.what = INITIALIZE_PAGES_LIST_MESSAGE_WHAT
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleSaveOnBackground(info: SavePageInfo) {
        val message = Message.obtain()
        message.what = SAVE_PAGE_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    /**
     * The page id travels as obj and is cast back to String in handleMessageBackground. Any
     * rotation logic lives only in rotatePageOnBackground.
     */
    fun scheduleRotatePageClockwiseOnBackground(pageId: String) {
        val message = Message.obtain()
        message.what = ROTATE_PAGE_MESSAGE_WHAT
        message.obj = pageId
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleDeletePageOnBackground(pageId: String) {
        val message = Message.obtain()
        message.what = DELETE_PAGE_MESSAGE_WHAT
        message.obj = pageId
        backgroundHandler?.sendMessage(message)
    }

    /**
     * Like initialization, this message carries no payload.
     */
    fun scheduleClearPagesOnBackground() {
        val message = Message.obtain()
        message.what = CLEAR_PAGES_MESSAGE_WHAT
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleCropPageOnBackground(info: CropPageInfo) {
        val message = Message.obtain()
        message.what = CROP_PAGE_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleLoadPageOnBackground(info: LoadPageInfo) {
        val message = Message.obtain()
        message.what = LOAD_PAGE_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    fun scheduleSendPagesFirstTimeToListenersOnBackground(info: SendPagesFirstTimeInfo) {
        val message = Message.obtain()
        message.what = SEND_PAGES_FIRST_TIME_TO_LISTENERS_MESSAGE_WHAT
        message.obj = info
        backgroundHandler?.sendMessage(message)
    }

    /**
     * Runs on the handler thread's looper. Two background lambdas never overlap, and a save sent
     * before a delete is handled first.
     */
    private fun handleMessageBackground(message: Message): Boolean {
        when (message.what) {
            SAVE_PAGE_MESSAGE_WHAT -> savePageOnBackground(message.obj as SavePageInfo)
            INITIALIZE_PAGES_LIST_MESSAGE_WHAT -> initializePagesListOnBackground()
            CLEAR_PAGES_MESSAGE_WHAT -> clearPagesOnBackground()
            DELETE_PAGE_MESSAGE_WHAT -> deletePageOnBackground(message.obj as String)
            ROTATE_PAGE_MESSAGE_WHAT -> rotatePageOnBackground(message.obj as String)
            CROP_PAGE_MESSAGE_WHAT -> cropPageOnBackground(message.obj as CropPageInfo)
            LOAD_PAGE_MESSAGE_WHAT -> loadPagesOnBackground(message.obj as LoadPageInfo)
            SEND_PAGES_FIRST_TIME_TO_LISTENERS_MESSAGE_WHAT -> sendPagesFirstTimeToListenersOnBackground(
                message.obj as SendPagesFirstTimeInfo
            )
            else -> error("Unknown background handler what")
        }
        return true
    }

    /**
     * The callback is held through a WeakReference, so a queued message does not keep it
     * reachable. By the time the background work reads the reference, it may already be cleared.
     */
    class SavePageInfo(
        val retakePageId: String?,
        val index: Int,
        val image: Bitmap,
        val boundary: List<ImmutablePoint>?,
        val documentSize: ImageCaptureScenario.DocumentSize,
        val saveCallback: WeakReference<PageRepository.SaveCallback>
    ) {
        /**
         * Prints only the retake id and index, leaving out the bitmap, boundary and callback.
         */
        override fun toString(): String {
            return "{retakePageId=$retakePageId, index=$index}"
        }
    }


    /**
     * Sent to cropPageOnBackground. The result comes back on main as a PageCroppedEvent that
     * carries the same kind of weak callback.
     */
    class CropPageInfo(
        val pageId: String,
        val documentBoundaryData: DocumentBoundaryData,
        val callback: WeakReference<PageRepository.PageCroppedCallback>
    )

    /**
     * Returned to main after a save. It pairs the saved page's id with the page list and the weak
     * callback from SavePageInfo.
     */
    class PageSavedEvent(
        val pageId: String,
        val pages: List<Page>,
        val saveCallback: WeakReference<PageRepository.SaveCallback>
    )

    class SavePageCroppedEvent(val croppedImage: Bitmap, val callback: WeakReference<PageRepository.SaveCallback>)
    class PageCroppedEvent(val page: Page, val callback: WeakReference<PageRepository.PageCroppedCallback>)
    /**
     * Background request for one page by id. The result returns as a PageLoadedEvent holding the
     * same weak reference.
     */
    class LoadPageInfo(
        val pageId: String,
        val loadCallbackWeakReference: WeakReference<PageRepository.LoadPageCallback>
    )

    /**
     * page is nullable, so the main-thread callback has to handle a load that produced no page.
     */
    class PageLoadedEvent(
        val page: Page?,
        val loadCallbackWeakReference: WeakReference<PageRepository.LoadPageCallback>
    )

    /**
     * Background request whose result returns as SendPagesFirstTimeEvent. The listener is held
     * weakly in both directions.
     */
    class SendPagesFirstTimeInfo(
        val listenerWeakRef: WeakReference<PageRepository.UpdateListener>
    )

    class SendPagesFirstTimeEvent(
        val pages: List<Page>,
        val listenerWeakRef: WeakReference<PageRepository.UpdateListener>
    )

    /**
     * The what codes are numbered at class initialization. Property initializers run top to
     * bottom, so the declaration order below fixes each value. Reordering changes the numbers but
     * keeps all fourteen distinct, so no code is shared between the main and background handlers.
     */
    companion object {
        private var whatIndex = 0

        /**
         * Pre-increment makes the first code 1, not 0.
         */
        private fun getNextWhatIndex(): Int {
            return ++whatIndex
        }

        /**
         * Takes 1; PAGE_SAVED_EVENT gets 2, and so on down to
         * SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT at 14.
         */
        private val SAVE_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGE_SAVED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val INITIALIZE_PAGES_LIST_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGES_UPDATED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val CLEAR_PAGES_MESSAGE_WHAT = getNextWhatIndex()
        private val DELETE_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val ROTATE_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val SAVE_PAGE_CROPPED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val CROP_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGE_CROPPED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val LOAD_PAGE_MESSAGE_WHAT = getNextWhatIndex()
        private val PAGES_LOADED_EVENT_MESSAGE_WHAT = getNextWhatIndex()
        private val SEND_PAGES_FIRST_TIME_TO_LISTENERS_MESSAGE_WHAT = getNextWhatIndex()
        private val SEND_PAGES_FIRST_TIME_TO_LISTENERS_EVENT_MESSAGE_WHAT = getNextWhatIndex()
    }
}
