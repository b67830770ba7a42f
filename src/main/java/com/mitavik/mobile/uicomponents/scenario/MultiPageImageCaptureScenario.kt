package com.mitavik.mobile.uicomponents.scenario

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.BaseCaptureScenario
import com.mitavik.mobile.uicomponents.internal.scenario.common.ImageEditor
import com.mitavik.mobile.uicomponents.internal.scenario.common.toDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.common.toPointArray
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.DefaultPageStorage
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.MultiPageImageCaptureTipSettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.MultiPageViewPresenter
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.OnPageSavedLogic
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageSettingsHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.SessionLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.TypedPageStorage
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.createCapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.isCaptureLimitReached
import com.mitavik.mobile.uicomponents.internal.ui.crop.preview.PreviewImageCropFragment
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerActions
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.internal.utils.KotlinDependencyAssert
import com.mitavik.mobile.uicomponents.internal.utils.Logger
import java.lang.ref.WeakReference

/**
 * A scenario, that allows to scan multiple pages.
 */
class MultiPageImageCaptureScenario private constructor(
    engine: Engine,
    requiredPageCount: Int,
    uiSettings: UISettings?,
    captureSettings: CaptureSettings?,
    pageStorage: PageStorage,
    startAsEditorPageId: String?,
    isShowPreviewEnabled: Boolean
) : BaseCaptureScenario() {
    companion object {
        private const val SCENARIO_SCOPE = "multi page scope"
        private const val LOG_TAG = "MultiPageImageCaptureScenario"

        /**
         * Runs once, when the class is first loaded.
         */
        init {
            KotlinDependencyAssert.assertKotlinDependency()
        }
    }

    // scenario state
    private var state: State = State.NONE
    private var isAutoCaptureEnabled: Boolean = true
    private var isShowPreviewEnabled: Boolean = isShowPreviewEnabled
    private var scenarioCallback: Callback? = null

    // image capture
    private val imageCaptureScenario: ImageCaptureScenario = ImageCaptureScenario(engine).apply {
        // Crop and manual capture are off and the scenario is stopped, so nothing is captured
        // until startImageCapture.
        setCropEnabled(false)
        stop()
        setManualCaptureEnabled(false)
    }
    /**
     * Placeholder with capture index 0. onPagesUpdated replaces it before capture starts.
     */
    private var capturePageInfo = CapturePageInfo(null, 0)
    private val imageCaptureScenarioCallback: ImageCaptureScenario.Callback = object : ImageCaptureScenario.Callback {
        override fun onImageCaptured(result: ImageCaptureScenario.Result) {
            this@MultiPageImageCaptureScenario.onImageCaptured(result)
        }

        override fun onError(exception: Exception) {
            // Each error carries a freshly built Result.
            scenarioCallback?.onError(exception, this@MultiPageImageCaptureScenario.getResult())
        }
    }

    // pages
    private val imageEditor = ImageEditor(engine)
    private val typedPageStorage = TypedPageStorage(pageStorage, imageEditor)
    private val imageLoader = ImageLoader(typedPageStorage)
    private val captureModeHolder = CaptureModeHolder(
        mode = createInitCaptureMode(requiredPageCount, uiSettings),
        startAsEditorPageId = startAsEditorPageId
    )
    private val pageRepository = PageRepository(
        pageStorage = typedPageStorage,
        imageLoader = imageLoader,
        imageEditor = imageEditor,
        isOrdered = captureModeHolder.mode.ordered
    )
    private val onPageSavedLogic = OnPageSavedLogic(captureModeHolder)
    private val pageSettingsHolder = PageSettingsHolder(uiSettings, captureSettings)

    // callbacks
    private val pagesListener: PageRepository.UpdateListener = object : PageRepository.UpdateListener {
        override fun onPagesUpdated(pages: List<Page>) {
            this@MultiPageImageCaptureScenario.onPagesUpdated(pages)
        }
    }
    private val pageSavedCallback: PageRepository.SaveCallback = object : PageRepository.SaveCallback {
        override fun onImageCropped(image: Bitmap) {
            onImageCroppedBeforeSaved(image)
        }

        override fun onPageSaved(pageId: String, pages: List<Page>) {
            this@MultiPageImageCaptureScenario.onPageSaved(pageId, pages)
        }
    }
    private val screenVisibilityListener = object : ScreenNavigator.ContainerVisibilityListener {
        override fun onContainerVisible() {
            this@MultiPageImageCaptureScenario.onCameraScreenVisible()
        }

        override fun onContainerOverlapped() {
            this@MultiPageImageCaptureScenario.onCameraScreenOverlapped()
        }
    }
    /**
     * Close from the page viewer behaves like closeView. Done stops capture and reports
     * onFinished.
     */
    private val pageViewerActions = PageViewerActions(
        onCloseCallback = { this.onScenarioUserClose() },
        onDoneCallback = { this.onScenarioUserDone() }
    )

    private var isPageViewerOnStartHandled = false

    // view
    private val viewPresenter = MultiPageViewPresenter(
        modeHolder = captureModeHolder,
        openPageViewer = { openPageViewer(captureModeHolder.startAsEditorPageId) },
        cancelCapture = { closeView() },
        isAutoCaptureEnabled = isAutoCaptureEnabled,
        setAutoCaptureEnabled = { this.setAutoCaptureEnabled(it) }
    )

    private var unused = false

    /**
     * Page count 0 means no limit. Pages are ordered only for a fixed limit with custom UI settings.
     */
    private fun createInitCaptureMode(requiredPageCount: Int, uiSettings: UISettings?): CaptureMode {
        // 0 means no limit. The Builder rejects negative counts, so any other value is 1 or
        // greater.
        val captureLimit = if (requiredPageCount == 0) {
            CaptureLimit.NoLimit
        } else {
            CaptureLimit.Fixed(requiredPageCount)
        }
        // Ordering applies only to a fixed limit with custom UI. For example, 3 pages with
        // uiSettings is ordered, 3 pages without uiSettings is not, and 0 pages is never ordered.
        val ordered = uiSettings != null && captureLimit is CaptureLimit.Fixed
        return CaptureMode(captureLimit, SessionLimit.Free, ordered)
    }

    /**
     * Launches capturing pages.
     * Must be called on the UI thread.
     */
    @MainThread
    fun start() {
        // From NONE this only records the request. Capture starts in onReadyToStart once pages are
        // loaded. From READY_TO_START it starts at once, and repeated calls change nothing.
        state = when (state) {
            State.NONE -> State.CAPTURE_REQUESTED
            State.READY_TO_START -> {
                startImageCapture()
                State.IN_PROGRESS
            }
            State.CAPTURE_REQUESTED,
            State.IN_PROGRESS -> state
        }
    }

    /**
     * Stops capturing pages. If the scenario was previously started by [start] call, capturing stops.
     * Must be called on the UI thread.
     */
    @MainThread
    fun stop() {
        state = when (state) {
            State.NONE,
            State.READY_TO_START -> state
            // A pending request is dropped without touching the capture scenario, since capture
            // never started.
            State.CAPTURE_REQUESTED -> {
                State.NONE
            }
            State.IN_PROGRESS -> {
                stopImageCapture()
                State.READY_TO_START
            }
        }
    }

    /**
     * Closes scenario's view without destroying the result. If the scenario was previously started by [start] call,
     * capturing stops and [Callback.onClose] is called.
     * Must be called on the UI thread.
     */
    @MainThread
    fun closeView() {
        // Callback.onClose is called only from CAPTURE_REQUESTED or IN_PROGRESS. In NONE or
        // READY_TO_START nothing happens and no callback fires.
        state = when (state) {
            State.NONE,
            State.READY_TO_START -> state
            State.CAPTURE_REQUESTED -> {
                cancelImageCapture()
                State.NONE
            }
            State.IN_PROGRESS -> {
                cancelImageCapture()
                State.READY_TO_START
            }
        }
    }

    /**
     * Enables or disables automatic capture. When disabled, pages are captured manually.
     * Must be called on the UI thread.
     */
    @MainThread
    fun setAutoCaptureEnabled(isEnabled: Boolean) {
        isAutoCaptureEnabled = isEnabled
        // Outside IN_PROGRESS the value is only stored. startImageCapture applies it later.
        if (state == State.IN_PROGRESS) {
            applyAutoCaptureEnabled()
        }
    }

    /**
     * Changes preview mode. Shows captured image in crop preview screen if isShowPreviewEnabled is true.
     * Must be called on the UI thread.
     */
    @MainThread
    fun setShowPreviewEnabled(isShowPreviewEnabled: Boolean) {
        this.isShowPreviewEnabled = isShowPreviewEnabled
    }

    /**
     * Sets scenario callback. Listener can be set to null, then the scenario does not
     * notify listener about anything.
     * Must be called on the UI thread.
     */
    @MainThread
    fun setCallback(callback: Callback?) {
        scenarioCallback = callback
    }

    /**
     * Returns result.
     * Must be called on the UI thread.
     */
    @MainThread
    fun getResult(): Result = Result(
        pageStorage = typedPageStorage,
        scenarioRef = WeakReference(this),
        orderedByIndex = captureModeHolder.mode.ordered
    )

    /**
     * Result.
     */
    class Result internal constructor(
        private val pageStorage: TypedPageStorage,
        private val scenarioRef: WeakReference<MultiPageImageCaptureScenario>,
        private val orderedByIndex: Boolean
    ) {
        /**
         * Returns a list of page ids sorted by page index or page order.
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun getPages(): List<String> {
            val pageIds = pageStorage.list()
            // Pages are sorted by stored index when ordered, otherwise by stored order. sortedBy
            // is stable, so equal keys keep list order. For ids [a, b, c] with keys [2, 0, 1], the
            // result is [b, c, a].
            val pageOrders = pageIds
                .map { it to if (orderedByIndex) pageStorage.loadIndex(it) else pageStorage.loadOrder(it) }
                .sortedBy { it.second }
            return pageOrders.map { it.first }
        }

        /**
         * Returns image of the page with specified id. In case something goes wrong with page storage,
         * exception is thrown. Returns null if image is not found.
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun loadImage(pageId: String): Bitmap? = pageStorage.loadImage(pageId)

        /**
         * Returns boundary of image of the page with specified id. In case something goes wrong
         * with page storage, exception is thrown.
         * Null if boundary was not detected
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun loadBoundary(pageId: String): Array<Point>? = pageStorage.loadBoundary(pageId)?.toPointArray()

        /**
         * Returns the document size of the page with specified id.
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun loadDocumentSize(pageId: String): ImageCaptureScenario.DocumentSize = pageStorage.loadDocumentSize(pageId)


        /**
         * Returns rotated original image of the page with specified id. In case something goes wrong
         * with page storage, exception is thrown.
         * Returns null if image is not found.
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun loadOriginalImage(pageId: String): Bitmap? = pageStorage.loadRotatedOriginalImage(pageId)

        /**
         * Deletes page.
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun delete(pageId: String) {
            // Storage is updated first. The repository is told only if the scenario has not been
            // collected, so a Result can outlive its scenario.
            pageStorage.delete(pageId)
            scenarioRef.get()?.pageRepository?.deletePageOnBackground(pageId)
        }

        /**
         * Deletes all stored pages.
         * Must be used on background thread.
         */
        @Throws(Exception::class)
        @WorkerThread
        fun clear() {
            pageStorage.clear()
            scenarioRef.get()?.pageRepository?.resetOnBackground()
        }
    }

    /**
     * Callback. All methods are called on main thread.
     */
    interface Callback {
        /**
         * Called when user finishes capture.
         */
        @MainThread
        fun onFinished(result: Result)

        /**
         * Calls on error during page capturing.
         */
        @MainThread
        fun onError(exception: Exception, result: Result)

        /**
         * Called when the scenario view is closed.
         */
        @MainThread
        fun onClose(result: Result)
    }

    /**
     * Page storage.
     * Methods are called on background thread.
     */
    interface PageStorage {
        /**
         * Returns a list of page ids
         */
        @WorkerThread
        @Throws(Exception::class)
        fun getPages(): List<String>

        /**
         * Creates new page with unique page id
         */
        @WorkerThread
        @Throws(Exception::class)
        fun create(): String

        /**
         * Saves data of a page with specified id and key. Data may be null.
         */
        @WorkerThread
        @Throws(Exception::class)
        fun store(pageId: String, key: String, data: ByteArray?)

        /**
         * Loads data of a page with specified id and key. May return null.
         */
        @WorkerThread
        @Throws(Exception::class)
        fun load(pageId: String, key: String): ByteArray?

        /**
         * Deletes page with specified id and its data.
         */
        @WorkerThread
        @Throws(Exception::class)
        fun delete(pageId: String)

        /**
         * Deletes all pages and its data.
         */
        @WorkerThread
        @Throws(Exception::class)
        fun clear()
    }

    /**
     * A set of supported strings.
     */
    enum class ResourceType {
        /**
         * Tip for looking for page
         */
        LOOKING_FOR_PAGE_TIP,

        /**
         * Tip for manual capture
         */
        MANUAL_CAPTURE_TIP,

        /**
         * Page title
         */
        PAGE_TITLE,

        /**
         * Tip for manual adding of page
         */
        ADD_PAGE_TIP
    }

    /**
     * Provides custom strings that will be used in scenario UI. Called before capturing of a page.
     */
    interface UISettings {
        /**
         * Returns string for required type.
         */
        @MainThread
        fun getString(type: ResourceType, pageIndex: Int): String?
    }

    /**
     * Called on each capture start. pageIndex is the index of the page about to be captured.
     */
    interface CaptureSettings {
        /**
         * Configures [settings] object. [pageIndex] is index of captured page.
         */
        @MainThread
        fun onConfigureImageCaptureSettings(settings: ImageCaptureSettings, pageIndex: Int)
    }

    /**
     * CAPTURE_REQUESTED means start was requested but pages are not loaded yet. READY_TO_START
     * means pages are loaded but start was not requested.
     */
    private enum class State {
        NONE,
        CAPTURE_REQUESTED,
        READY_TO_START,
        IN_PROGRESS
    }

    class Builder @MainThread constructor(
        private val engine: Engine,
        private var pageStorage: PageStorage
    ) {
        /**
         * @param engine current MITAVIK RTR engine
         * @param context app android context
         */
        @Throws(Exception::class)
        @MainThread
        constructor(engine: Engine, context: Context) : this(engine, DefaultPageStorage(context))

        /**
         * @param engine current MITAVIK RTR engine
         * @param path a path of cache dir
         */
        @Throws(Exception::class)
        @MainThread
        constructor(engine: Engine, path: String) : this(engine, DefaultPageStorage(path))

        private var requiredPageCount: Int = 0
        private var uiSettings: UISettings? = null
        private var captureSettings: CaptureSettings? = null
        private var startAsEditorPageId: String? = null
        private var isShowPreviewEnabled = false

        /**
         * Sets required page count. Required page count must not be negative. To make count
         * unlimited, set requiredPageCount to 0 (default). If set to 1 or greater, capture is
         * limited to requiredPageCount pages.
         * Must be called on the UI thread.
         */
        @MainThread
        fun setRequiredPageCount(requiredPageCount: Int): Builder {
            // Zero is allowed and means no limit.
            if (requiredPageCount < 0) {
                throw IllegalArgumentException("Page limit can't be negative")
            }

            this.requiredPageCount = requiredPageCount
            return this
        }

        /**
         * Sets user interface settings. If not set, default UI is used.
         * Must be called on the UI thread.
         */
        @MainThread
        fun setUISettings(uiSettings: UISettings?): Builder {
            this.uiSettings = uiSettings
            return this
        }

        /**
         * Sets capture settings.
         * Must be called on the UI thread.
         */
        @MainThread
        fun setCaptureSettings(captureSettings: CaptureSettings?): Builder {
            this.captureSettings = captureSettings
            return this
        }

        /**
         * Opens editor at page with specified id.
         * Must be called on the UI thread.
         */
        @MainThread
        fun setStartAsEditorAtPage(pageId: String?): Builder {
            this.startAsEditorPageId = pageId
            return this
        }

        /**
         * Show preview image. False by default.
         * Must be called on the UI thread.
         */
        @MainThread
        fun setShowPreviewEnabled(isShowPreviewEnabled: Boolean): Builder {
            this.isShowPreviewEnabled = isShowPreviewEnabled
            return this
        }

        /**
         * Builds new [MultiPageImageCaptureScenario] instance.
         * Must be called on the UI thread.
         */
        @MainThread
        fun build(): MultiPageImageCaptureScenario {
            return MultiPageImageCaptureScenario(
                engine,
                requiredPageCount,
                uiSettings,
                captureSettings,
                pageStorage,
                startAsEditorPageId,
                isShowPreviewEnabled
            )
        }
    }

    // region scenario commons

    override fun onCameraReady() {
        // The presenter and scope are set up before the visibility listener, so visibility
        // callbacks find the dependencies registered.
        viewPresenter.initialize(dependencies)
        openScope()
        dependencies.screenNavigator.setListener(screenVisibilityListener)
    }

    private fun onCameraScreenVisible() {
        viewPresenter.onScreenVisible()
        dependencies.camera.resume()
        // Added after the camera resumes. Its first update decides whether capture starts.
        pageRepository.addListener(pagesListener)
    }

    private fun onCameraScreenOverlapped() {
        // The state changes first, so capture stops before the camera is paused.
        changeStateOnCameraOverlapped()
        pageRepository.removeListener(pagesListener)
        dependencies.camera.pause()
        viewPresenter.onScreenOverlapped()
    }

    override fun onCameraStop() {
        // The listener is cleared before the scope closes, so no visibility callback reaches
        // released dependencies.
        dependencies.screenNavigator.setListener(null)
        closeScope()
        viewPresenter.release()
    }

    private fun openScope() {
        // Each component is initialized before it is registered in the scope.
        serviceLocator.openScope(SCENARIO_SCOPE)
        imageLoader.initialize()
        serviceLocator.addDependency(ImageLoader::class.java, imageLoader, SCENARIO_SCOPE)
        pageRepository.initialize()
        serviceLocator.addDependency(PageRepository::class.java, pageRepository, SCENARIO_SCOPE)
        serviceLocator.addDependency(CaptureModeHolder::class.java, captureModeHolder, SCENARIO_SCOPE)
        serviceLocator.addDependency(PageViewerActions::class.java, pageViewerActions, SCENARIO_SCOPE)
        serviceLocator.addDependency(PageSettingsHolder::class.java, pageSettingsHolder, SCENARIO_SCOPE)
    }

    private fun closeScope() {
        pageRepository.release()
        pageRepository.removeListener(pagesListener)
        imageLoader.release()
        serviceLocator.closeScope(SCENARIO_SCOPE)
    }

    override fun setCameraReady(dependencies: Dependencies) {
        // The inner scenario gets dependencies before this one. setCameraStop tears down in
        // reverse order.
        imageCaptureScenario.setCameraReady(dependencies)
        super.setCameraReady(dependencies)
    }

    override fun setCameraStop() {
        super.setCameraStop()
        imageCaptureScenario.setCameraStop()
    }

    private fun onPagesUpdated(pages: List<Page>) {
        // The listener is removed on the first update, so this method runs once per screen
        // visibility. onCameraScreenVisible adds it again.
        pageRepository.removeListener(pagesListener)

        // The page viewer and start-as-editor checks run only on the first page update of the
        // scenario. Later updates go straight to readying capture.
        if (!isPageViewerOnStartHandled) {
            isPageViewerOnStartHandled = true
            val startAsEditorPageId = captureModeHolder.startAsEditorPageId
            when {
                // In a free session whose page limit is already reached by the stored pages, the
                // page viewer opens instead of capture. The return skips onReadyToStart, so the
                // state does not advance.
                shouldShowPageViewerOnScreenStart(pages.size) -> {
                    openPageViewer(null)
                    return
                }
                startAsEditorPageId != null -> {
                    if (pages.any { it.pageId == startAsEditorPageId }) {
                        openPageViewer(startAsEditorPageId)
                        return
                    } else {
                        Logger.publicInfo(LOG_TAG, "Wrong start as editor page id $startAsEditorPageId")
                        // The unknown id is cleared so later page viewer openings do not target
                        // it, and capture is readied as without one.
                        captureModeHolder.startAsEditorPageId = null
                    }
                }
                else -> Unit
            }
        }

        // capturePageInfo is rebuilt from the current mode and pages before capture can start,
        // because configureImageCaptureScenario reads its captureIndex.
        capturePageInfo = createCapturePageInfo(captureModeHolder.mode, pages)
        onReadyToStart()
        viewPresenter.updatePageViewerState(pages.size)
    }

    private fun openPageViewer(startPageId: String?) {
        dependencies.screenNavigator.apply {
            fragmentManager.beginTransaction()
                .replace(containerId, PageViewerFragment.newInstance(startPageId))
                .addToBackStack(null)
                .commit()
        }
    }

    private fun shouldShowPageViewerOnScreenStart(pageCount: Int): Boolean {
        val isFreeSession = captureModeHolder.mode.sessionLimit == SessionLimit.Free
        val captureLimit = captureModeHolder.mode.captureLimit
        return isFreeSession && captureLimit.isCaptureLimitReached(pageCount)
    }

    // endregion

    // region image capture

    private fun startImageCapture() {
        // Order matters. Settings are applied first because they depend on captureIndex. The
        // callback is set before applyAutoCaptureEnabled so that auto captures reach
        // onImageCaptured. Manual capture is enabled in both auto and manual modes.
        configureImageCaptureScenario()
        imageCaptureScenario.setCallback(imageCaptureScenarioCallback)
        applyAutoCaptureEnabled()
        imageCaptureScenario.setManualCaptureEnabled(true)
    }

    private fun configureImageCaptureScenario() {
        val pageIndex = capturePageInfo.captureIndex

        pageSettingsHolder.captureSettings?.onConfigureImageCaptureSettings(imageCaptureScenario, pageIndex)
        // The document size is read after the client's capture settings are applied, so it
        // reflects them.
        capturePageInfo.documentSize = imageCaptureScenario.documentSize

        // When uiSettings is null, tipSettings is set to null rather than left unchanged.
        pageSettingsHolder.uiSettings
            ?.let { MultiPageImageCaptureTipSettings(pageIndex, it, dependencies.uiSettings.xmlUISettings) }
            .let { imageCaptureScenario.setTipSettings(it) }
    }

    private fun stopImageCapture() {
        // The callback is cleared before stopping, so no result is delivered while capture is
        // stopping.
        imageCaptureScenario.setCallback(null)
        imageCaptureScenario.stop()
        imageCaptureScenario.setManualCaptureEnabled(false)
    }

    private fun cancelImageCapture() {
        stopImageCapture()
        // onClose is called after capture has stopped.
        scenarioCallback?.onClose(getResult())
    }

    private fun applyAutoCaptureEnabled() {
        if (isAutoCaptureEnabled) {
            imageCaptureScenario.start()
        } else {
            imageCaptureScenario.stop()
            // In manual mode, the presenter is told which page index the manual capture tips are
            // for.
            viewPresenter.onManualCaptureEnabled(pageSettingsHolder.uiSettings, capturePageInfo.captureIndex)
        }
    }

    private fun onReadyToStart() {
        // Only NONE and CAPTURE_REQUESTED advance. In READY_TO_START or IN_PROGRESS the call is
        // logged and the state is kept.
        state = when (state) {
            State.NONE -> State.READY_TO_START
            State.CAPTURE_REQUESTED -> {
                startImageCapture()
                State.IN_PROGRESS
            }
            else -> {
                Logger.w(LOG_TAG, "onReadyToStart call when state is $state")
                state
            }
        }
    }

    /**
     * Leaving the camera screen while capturing moves back to CAPTURE_REQUESTED, so capture
     * resumes by itself when the next page update calls onReadyToStart. READY_TO_START drops to
     * NONE, because pages are reloaded when the screen is visible again.
     */
    private fun changeStateOnCameraOverlapped() {
        state = when (state) {
            State.IN_PROGRESS -> {
                stopImageCapture()
                State.CAPTURE_REQUESTED
            }
            State.CAPTURE_REQUESTED -> State.CAPTURE_REQUESTED
            State.READY_TO_START,
            State.NONE -> State.NONE
        }
    }

    private fun onScenarioUserClose() {
        closeView()
    }

    private fun onScenarioUserDone() {
        // Capture is stopped and the session limit reset to Free before onFinished, so the result
        // reflects the final mode.
        stop()
        resetMode()
        scenarioCallback?.onFinished(getResult())
    }

    private fun resetMode() {
        captureModeHolder.mode = captureModeHolder.mode.copy(sessionLimit = SessionLimit.Free)
    }

    // endregion

    // region add page

    fun onImageCaptured(result: ImageCaptureScenario.Result) {
        // Captures that arrive outside IN_PROGRESS are ignored.
        if (state != State.IN_PROGRESS) {
            return
        }

        if (isShowPreviewEnabled) {
            openCropPreviewScreen(result)
        } else {
            savePage(result)
        }
    }


    private fun openCropPreviewScreen(result: ImageCaptureScenario.Result) {
        dependencies.screenNavigator.apply {
            // add keeps the current fragment in the container, unlike openPageViewer, which
            // replaces it.
            fragmentManager.beginTransaction()
                .add(containerId, PreviewImageCropFragment.newInstanceForImage(
                    result.bitmap,
                    result.documentBoundary?.toDocumentBoundary(),
                    capturePageInfo
                ))
                .addToBackStack(null)
                .commit()
        }
    }

    private fun savePage(result: ImageCaptureScenario.Result) {
        // Capture is stopped first so no second capture starts while the page is saved.
        // onPageSaved restarts it or opens the page viewer.
        stopImageCapture()
        viewPresenter.showProgressView(true)
        pageRepository.save(
            capturePageInfo,
            result.bitmap,
            result.documentBoundary?.toDocumentBoundary(),
            saveCallback = WeakReference(pageSavedCallback)
        )
    }

    private fun onImageCroppedBeforeSaved(croppedImage: Bitmap) {
        viewPresenter.showPreviewAnimation(croppedImage)
    }

    private fun onPageSaved(pageId: String, pages: List<Page>) {
        viewPresenter.showProgressView(false)
        val pagesCount = pages.size
        viewPresenter.updatePageViewerState(pagesCount)
        // The saved page becomes the start page, so the presenter's new-page action opens the
        // viewer at the last saved page.
        captureModeHolder.startAsEditorPageId = pageId

        if (onPageSavedLogic.shouldShowPageViewerAfterSave(pagesCount)) {
            openPageViewer(pageId)
        } else {
            // The state stays IN_PROGRESS. Only the page info is recomputed for the next capture,
            // and capture restarts.
            capturePageInfo = createCapturePageInfo(captureModeHolder.mode, pages)
            startImageCapture()
        }
    }

    // endregion
}
