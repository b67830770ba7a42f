/*
 * Drives a multi-page image viewer: it waits for its collaborators from the service locator, then
 * turns page lists from the repository into a view-model array plus a selected index and pushes
 * both to the view. Between onStart and onStop it is a locator listener, and the locator calls
 * onDependenciesAvailable once all eight types are present. onDependenciesMustBeReleased later
 * undoes that wiring. User actions either change the shared capture mode's session limit and close
 * the view, or ask the repository to delete, rotate or clear pages. In the second case a progress
 * view stays up until the next onPagesUpdated call rebuilds everything.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureModeHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageSettingsHolder
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.SessionLimit
import com.mitavik.mobile.uicomponents.internal.ui.crop.page.PageCropFragment
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener
import com.mitavik.mobile.uicomponents.internal.ui.navigation.ScreenNavigator
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * startPageId and selectedPageIndex are mutable state, not just inputs. startPageId is used by the
 * first page update only, and the index is then kept or recomputed by later updates.
 */
internal class PageViewerPresenter(
    private val view: PageViewerView,
    private var startPageId: String?,
    private var selectedPageIndex: Int
) : LifecycleServiceLocator.Listener,
    PageRepository.UpdateListener,
    BackHandler {
    /**
     * Rebuilt by every onPagesUpdated call, and the index space for selectedPageIndex. It can hold
     * Captured, NotCaptured and AddPages entries, so its size is not the captured page count.
     */
    private var pageViewModels: Array<PageViewModel> = emptyArray()

    /**
     * True only under a Fixed capture limit once the captured entries reach its page count. It
     * decides the capture buttons and whether back presses are consumed.
     */
    private var isCaptureLimitReached: Boolean = false

    /**
     * This and the following dependency fields are null before dependencies arrive and after
     * release, so every use goes through a safe call and silently does nothing in those phases.
     */
    private var screenNavigator: ScreenNavigator? = null

    private var modeHolder: CaptureModeHolder? = null

    private var actions: PageViewerActions? = null

    private var pageSettingsHolder: PageSettingsHolder? = null

    private var pageRepository: PageRepository? = null

    private var uiSettings: UISettings? = null

    private var backListener: BackListener? = null

    fun onStart() {
        serviceLocator.registerListener(
            listener = this,
            requiredDependencies = setOf(
                PageRepository::class.java,
                ScreenNavigator::class.java,
                ImageLoader::class.java,
                CaptureModeHolder::class.java,
                PageViewerActions::class.java,
                PageSettingsHolder::class.java,
                BackListener::class.java,
                UISettings::class.java
            )
        )
    }

    fun onStop() {
        serviceLocator.unregisterListener(this)
    }

    /**
     * Called when the view changes page, so the page label and the enabled actions follow the new
     * selection.
     */
    fun onPageSelected(index: Int) {
        selectedPageIndex = index
        showPageNumber()
        updateActionState()
    }

    private fun updateActionState() {
        // Without a mode holder, no button or action state is pushed at all.
        modeHolder?.mode?.let { mode ->
            val canCapture = mode.captureLimit is CaptureLimit.Fixed
            // Under a Fixed limit the two flags are opposites, so exactly one capture button is
            // enabled. With Fixed(3) and 2 captured pages the first is enabled; with 3 captured
            // pages the second is.
            if (canCapture) {
                val canAdd = !isCaptureLimitReached
                val canRetake = isCaptureLimitReached
                view.updateCaptureButtons(canAdd, canRetake)
            } else {
                view.updateCaptureButtons(addPageButtonEnabled = true, doneButtonEnabled = true)
            }

            // Placeholders count too: one captured page plus an AddPages tile gives size 2, so the
            // all-pages action is visible.
            val hasPages = pageViewModels.size > 1
            view.updateActions(
                isPerPageActionEnabled = isPerPageActionsEnabled(),
                isAllPagesActionVisible = hasPages
            )
        }
    }

    private fun isPerPageActionsEnabled(): Boolean {
        val pageCount = pageViewModels.size
        // An index outside the array, such as NO_INDEX after release or before the first update,
        // disables per-page actions instead of throwing.
        return if (selectedPageIndex !in 0 until pageCount) {
            false
        } else {
            when (pageViewModels[selectedPageIndex]) {
                is PageViewModel.Captured -> true
                is PageViewModel.AddPages -> false
                is PageViewModel.NotCaptured -> false
            }
        }
    }

    private fun isAllPageActionsEnabled(): Boolean {
        return pageViewModels.any { it is PageViewModel.Captured }
    }

    private fun showPageNumber() {
        // Nothing is shown until both the capture limit and the XML settings are available.
        modeHolder?.mode?.captureLimit?.let { captureLimit ->
            uiSettings?.xmlUISettings?.let { xmlUISettings ->
                val pageCount = if (captureLimit is CaptureLimit.Fixed) {
                    captureLimit.pageCount
                } else {
                    pageViewModels.size
                }
                view.showPageNumber(xmlUISettings, selectedPageIndex, pageCount)
            }
        }
    }

    fun onAddClick() {
        // Before closing, the session limit is set to Free so the next capture is not tied to any
        // page.
        modeHolder?.let {
            it.mode = it.mode.copy(sessionLimit = SessionLimit.Free)
            view.close()
        }
    }

    fun onDoneClick() {
        actions?.onDoneCallback?.invoke()
    }

    /**
     * The enable flags are computed at click time, so they reflect the current selection and page
     * list.
     */
    fun onActionsPopupMenuClick() {
        uiSettings?.xmlUISettings?.let {
            view.showActionsPopupMenu(
                isPerPageActionsEnabled = isPerPageActionsEnabled(),
                isAllPagesActionsEnabled = isAllPageActionsEnabled(),
                xmlUISettings = it
            )
        }
    }

    fun onDeletePageClick() {
        uiSettings?.xmlUISettings?.let {
            view.showDeletePageConfirmationDialog(it)
        }
    }

    fun onDeletePageConfirmed() {
        // Only a captured page at the selected index is deleted. The progress view is hidden again
        // by the next onPagesUpdated.
        checkSelectedPage { pageId ->
            pageRepository?.deletePage(pageId)
            view.showProgressView(true)
        }
    }

    fun onDeleteAllClick() {
        uiSettings?.xmlUISettings?.let {
            view.showDeleteAllConfirmationDialog(it)
        }
    }

    fun onDeleteAllConfirmed() {
        // The session limit goes back to Free before clearing. After clearing, an unordered
        // session closes the viewer on the empty update, and an ordered one shows only
        // placeholders.
        modeHolder?.let {
            it.mode = it.mode.copy(sessionLimit = SessionLimit.Free)
            pageRepository?.clear()
            view.showProgressView(true)
        }
    }

    /**
     * Only a captured page can be retaken. Placeholders, the AddPages tile and out-of-range
     * indexes are ignored.
     */
    fun onRetakeClick() {
        val pageCount = pageViewModels.size
        if (selectedPageIndex in 0 until pageCount) {
            val pageViewModel = pageViewModels[selectedPageIndex]
            if (pageViewModel is PageViewModel.Captured) {
                val pageId = pageViewModel.pageId
                modeHolder?.let { holder ->
                    holder.mode = holder.mode.copy(
                        sessionLimit = createSessionLimitForRetake(pageId, holder.mode)
                    )
                    // The retaken page's id is stored on the shared holder next to the new session
                    // limit, before the view closes.
                    holder.startAsEditorPageId = pageId
                    view.close()
                }
            }
        }
    }

    private fun createSessionLimitForRetake(pageId: String, mode: CaptureMode): SessionLimit {
        // An ordered mode records the slot index as well as the id, and findPage later uses that
        // index directly. An unordered mode records only the id, which findPage looks up again.
        return if (mode.ordered) {
            SessionLimit.RetakeOrdered(pageId, selectedPageIndex)
        } else {
            SessionLimit.RetakeUnordered(pageId)
        }
    }

    fun onPagePlaceholderClick() {
        // For an ordered mode the placeholder's slot index goes into the limit. Otherwise the
        // limit is Free. The editor page id is cleared either way.
        modeHolder?.let { holder ->
            holder.mode = holder.mode.copy(
                sessionLimit = createSessionLimitForPlaceholderClick(holder.mode)
            )
            holder.startAsEditorPageId = null
            view.close()
        }
    }

    private fun createSessionLimitForPlaceholderClick(mode: CaptureMode): SessionLimit {
        return if (mode.ordered) {
            SessionLimit.TakeOrdered(selectedPageIndex)
        } else {
            SessionLimit.Free
        }
    }

    fun onRotateClick() {
        checkSelectedPage { pageId ->
            pageRepository?.rotatePageClockwise(pageId)
            view.showProgressView(true)
        }
    }

    fun onCropClick() {
        checkSelectedPage { pageId ->
            openCropScreen(pageId)
        }
    }

    private fun openCropScreen(pageId: String) {
        // The crop screen replaces the navigator's container and is added to the back stack.
        // Without a navigator nothing happens.
        screenNavigator?.run {
            fragmentManager
                .beginTransaction()
                .replace(containerId, PageCropFragment.newInstance(pageId))
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Runs the action with the id of the selected page only when the index is in range and the
     * entry is Captured. Otherwise it does nothing.
     */
    private fun checkSelectedPage(action: (String) -> Unit) {
        val pageCount = pageViewModels.size
        if (selectedPageIndex in 0 until pageCount) {
            val pageViewModel = pageViewModels[selectedPageIndex]
            if (pageViewModel is PageViewModel.Captured) {
                action.invoke(pageViewModel.pageId)
            }
        }
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        screenNavigator = dependencyInstances.getInstance(ScreenNavigator::class.java)
        // The session limit is reset to Free whenever dependencies arrive, so a limit set before
        // the viewer closed is not kept into this session.
        val modeHolder = dependencyInstances.getInstance(CaptureModeHolder::class.java).also {
            it.mode = it.mode.copy(sessionLimit = SessionLimit.Free)
        }
        this.modeHolder = modeHolder
        val actions = dependencyInstances.getInstance(PageViewerActions::class.java)
        this.actions = actions
        pageSettingsHolder = dependencyInstances.getInstance(PageSettingsHolder::class.java)
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java)
        val imageLoader = dependencyInstances.getInstance(ImageLoader::class.java)
        // The pager adapter gets the image loader before any pages are shown.
        view.initPagerAdapter(imageLoader)
        val uiSettings = dependencyInstances.getInstance(UISettings::class.java).also {
            applyWindowInsets(it)
        }
        this.uiSettings = uiSettings
        view.showMode(uiSettings.xmlUISettings, modeHolder.mode)

        // The subscription comes after modeHolder, uiSettings and pageSettingsHolder are assigned,
        // because onPagesUpdated and the view-model builders read all three.
        pageRepository?.addListener(this)

        view.applyStringsFromXmlSettings(uiSettings.xmlUISettings)

        val backListener = dependencyInstances.getInstance(BackListener::class.java)
        // Registers this presenter as the back handler. Release removes it from the same listener.
        backListener.set(this)
        this.backListener = backListener
    }

    private fun applyWindowInsets(uiSettings: UISettings) {
        uiSettings.windowInsets?.let { view.applyWindowInsets(it) }
    }

    /**
     * While the capture limit is reached, a back press runs the close callback and is consumed.
     * Otherwise false leaves the press to other handling.
     */
    override fun backHandled(): Boolean {
        return if (isCaptureLimitReached) {
            actions?.onCloseCallback?.invoke()

            // Back press is consumed while the capture limit is reached
            true
        } else {
            false
        }
    }

    override fun onPagesUpdated(pages: List<Page>) {
        val modeHolder = this.modeHolder
        val uiSettings = this.uiSettings?.xmlUISettings
        // Updates are ignored until both the mode holder and the XML settings are present.
        if (modeHolder != null && uiSettings != null) {
            val imageCaptureMode = modeHolder.mode
            // An empty list closes an unordered viewer. An ordered one goes on and shows one
            // placeholder per required slot.
            if (pages.isEmpty() && !imageCaptureMode.ordered) {
                view.close()
                return
            }

            val captureLimit = imageCaptureMode.captureLimit
            val sessionLimit = imageCaptureMode.sessionLimit
            pageViewModels = createViewModels(captureLimit, imageCaptureMode, pages)
            // The selection is settled before counting and display, so the view and the page label
            // get the same index.
            findSelectedPage(sessionLimit)

            val capturedPageCount = pageViewModels.count { it is PageViewModel.Captured }
            // With Fixed(3) and entries [Captured, NotCaptured, Captured], the count is 2, so the
            // limit is not reached.
            isCaptureLimitReached = (captureLimit is CaptureLimit.Fixed) && (capturedPageCount >= captureLimit.pageCount)

            // Ends the progress shown by delete, rotate or clear.
            view.showProgressView(false)
            view.showPages(pageViewModels, selectedPageIndex, uiSettings)
            showPageNumber()
            updateActionState()
        }
    }

    /**
     * Order of precedence: a pending startPageId (nulled so later updates don't jump back to it),
     * then the current index unless it is NO_INDEX, then the session limit, and finally 0.
     */
    private fun findSelectedPage(sessionLimit: SessionLimit) {
        startPageId?.let {
            selectedPageIndex = indexOfPageIdInPageViewModels(pageViewModels, it)
            startPageId = null
        }

        if (selectedPageIndex == NO_INDEX) {
            selectedPageIndex = findPage(sessionLimit, pageViewModels)
            if (selectedPageIndex == NO_INDEX) {
                selectedPageIndex = 0
            }
        }
    }

    private fun indexOfPageIdInPageViewModels(pageViewModels: Array<PageViewModel>, pageId: String): Int {
        // A missing id maps to 0, not -1. As a result, a startPageId never leaves the index at
        // NO_INDEX.
        val index = pageViewModels.indexOfFirst { it is PageViewModel.Captured && it.pageId == pageId }
        return if (index in pageViewModels.indices) {
            index
        } else {
            0
        }
    }

    private fun createViewModels(
        captureLimit: CaptureLimit,
        mode: CaptureMode,
        pages: List<Page>
    ): Array<PageViewModel> {
        // Fixed and ordered gives exactly pageCount slots placed by page index. Fixed and
        // unordered gives the pages plus an AddPages tile while below the limit. Otherwise the
        // list holds the pages alone.
        if (captureLimit is CaptureLimit.Fixed) {
            return if (mode.ordered) {
                fillInPlaceholders(pages, captureLimit.pageCount)
            } else {
                addPagesPlaceholder(pages, captureLimit.pageCount)
            }
        } else {
            return pages.map(::toViewModel).toTypedArray()
        }
    }

    private fun findPage(sessionLimit: SessionLimit, viewModels: Array<PageViewModel>): Int =
        when (sessionLimit) {
            // Free returns NO_INDEX, so the caller falls back to 0. The ordered limits return
            // their stored index without checking it against the array.
            SessionLimit.Free -> NO_INDEX
            is SessionLimit.RetakeUnordered -> {
                indexOfPageIdInPageViewModels(viewModels, sessionLimit.pageId)
            }
            is SessionLimit.RetakeOrdered -> sessionLimit.index
            is SessionLimit.TakeOrdered -> sessionLimit.index
        }

    /**
     * Each page fills the slot at its own index, so every page.index must lie in 0 until
     * requiredPageCount. With required 3 and pages at 0 and 2, the result is [Captured,
     * NotCaptured, Captured].
     */
    private fun fillInPlaceholders(pageEntries: List<Page>, requiredPageCount: Int): Array<PageViewModel> {
        val viewModels = arrayOfNulls<PageViewModel>(requiredPageCount)
        pageEntries.forEach { page ->
            viewModels[page.index] = toViewModel(page)
        }

        val uiSettings = pageSettingsHolder?.uiSettings
        for (i in 0 until requiredPageCount) {
            // Without the page settings holder's settings, empty slots stay null, and
            // requireNoNulls then throws IllegalArgumentException.
            if (viewModels[i] == null && uiSettings != null) {
                val unrecognizablePageText = uiSettings.getString(
                    MultiPageImageCaptureScenario.ResourceType.ADD_PAGE_TIP, i
                ).orEmpty()
                viewModels[i] = PageViewModel.NotCaptured(unrecognizablePageText)
            }
        }

        return viewModels.requireNoNulls()
    }

    private fun addPagesPlaceholder(pages: List<Page>, pageCount: Int): Array<PageViewModel> {
        return uiSettings?.xmlUISettings?.let {
            // With limit 4 and 2 pages the result has 3 entries, the last being the AddPages tile.
            // With 4 pages it has the 4 pages only. Missing settings throw IllegalStateException.
            if (pages.size < pageCount) {
                val viewModels = pages.map(::toViewModel).toMutableList<PageViewModel>()
                viewModels += PageViewModel.AddPages(it.multiPageImage.editorAddMorePages)
                return viewModels.toTypedArray()
            } else {
                return pages.map(::toViewModel).toTypedArray()
            }
        } ?: error("UISettings not set")
    }

    private fun toViewModel(page: Page): PageViewModel.Captured {
        // The title is null when the page settings holder or its settings are absent.
        val pageTitle = pageSettingsHolder?.uiSettings?.getString(
            MultiPageImageCaptureScenario.ResourceType.PAGE_TITLE, page.index
        )
        return PageViewModel.Captured(page.pageId, pageTitle)
    }

    override fun onDependenciesMustBeReleased() {
        // Unsubscribes from the repository and the back listener, and drops every dependency. The
        // selection goes back to NO_INDEX, so the next first update recomputes it.
        uiSettings = null
        pageRepository?.removeListener(this)
        pageRepository = null
        pageSettingsHolder = null
        actions = null
        selectedPageIndex = NO_INDEX
        pageViewModels = emptyArray()
        modeHolder = null
        screenNavigator = null
        backListener?.remove(this)
        backListener = null
    }

    companion object {
        /**
         * Sentinel for "no page selected". Valid indexes are never negative.
         */
        const val NO_INDEX = -1
    }
}
