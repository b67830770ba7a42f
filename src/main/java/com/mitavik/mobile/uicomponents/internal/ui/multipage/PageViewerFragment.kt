/*
 * Shows the captured pages in a swipeable pager with per-page and all-pages actions, acting as the
 * passive view that PageViewerPresenter drives. onCreate builds the presenter from the start page
 * id in the arguments and any restored selected index. onViewCreated binds the views and only then
 * starts the presenter, which pushes state back through the PageViewerView methods. Button clicks,
 * pager selection and popup menu items are forwarded to the presenter. View references are cleared
 * after presenter.onStop in onDestroyView, and confirmation dialogs are dismissed in onDestroy.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureMode
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.setEnabledState
import com.mitavik.mobile.uicomponents.internal.ui.setVisible

internal class PageViewerFragment : Fragment(), View.OnClickListener, PageViewerView,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Assigned in onCreate, so any access before onCreate throws; one presenter serves the
     * fragment across view recreations.
     */
    private lateinit var presenter: PageViewerPresenter

    /**
     * Outlives the views: it is reattached to each new pager and keeps its imageLoader and
     * onPageClicked between view recreations.
     */
    private val pagesAdapter = PagesAdapter()

    /**
     * Every view field is nullable because onDestroyView clears it; presenter callbacks that
     * arrive with no view are dropped by the safe calls.
     */
    private var pagesViewPager: MultiPageViewPager? = null

    private var doneBtn: Button? = null

    private var addPageBtn: Button? = null

    private var deletePageBtn: ImageButton? = null

    private var rotatePageBtn: ImageButton? = null

    private var cropPageBtn: ImageButton? = null

    private var actionsPopupMenuBtn: ImageButton? = null

    private var pageNumberText: TextView? = null

    private var progressView: ProgressBar? = null

    /**
     * -1 means nothing selected yet; it is updated on every pager selection and saved so a
     * recreated fragment can reopen the same page.
     */
    private var selectedPageIndex = -1

    /**
     * Every confirmation dialog shown is appended and never removed, so onDestroy can dismiss
     * whichever are still open.
     */
    private val dialogList: MutableList<Dialog> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val startPageId = arguments?.getString(START_PAGE_ID_KEY)
        // Removed after reading because the arguments bundle is kept across recreation; after that
        // the saved selected index decides the page, not the start id.
        arguments?.remove(START_PAGE_ID_KEY)

        // A first launch has no saved state, so the index falls back to -1.
        selectedPageIndex = savedInstanceState?.getInt(SELECTED_INDEX_KEY, -1) ?: -1
        presenter = PageViewerPresenter(this, startPageId, selectedPageIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uic_scenario_multi_page_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        // Must follow setupViews: onStart makes the presenter call view methods, and with unbound
        // fields the safe calls would silently skip those updates.
        presenter.onStart()
    }

    private fun setupViews(view: View) {
        initPagesPreview(view)

        doneBtn = view.findViewById<Button>(R.id.uic_multipage_image_capture_done_btn)?.apply {
            setOnClickListener(this@PageViewerFragment)
        }
        // Unlike the other buttons, no click listener is attached here; showMode attaches it.
        addPageBtn = view.findViewById(R.id.uic_multipage_image_capture_add_page_btn)
        deletePageBtn = view.findViewById<ImageButton>(R.id.uic_multipage_image_capture_delete_page_btn)?.apply {
            setOnClickListener(this@PageViewerFragment)
        }
        rotatePageBtn = view.findViewById<ImageButton>(R.id.uic_multipage_image_capture_rotate_page_btn)?.apply {
            setOnClickListener(this@PageViewerFragment)
        }
        cropPageBtn = view.findViewById<ImageButton>(R.id.uic_multipage_image_capture_crop_page_btn)?.apply {
            setOnClickListener(this@PageViewerFragment)
        }
        actionsPopupMenuBtn =
                view.findViewById<ImageButton>(R.id.uic_multipage_image_capture_actions_popup_menu_btn)?.apply {
                    setOnClickListener(this@PageViewerFragment)
                }
        pageNumberText = view.findViewById(R.id.uic_page_text)
        progressView = view.findViewById(R.id.uic_multipage_viewer_progress_bar)
    }

    /**
     * The label depends on mode.ordered: ordered capture shows the next-document text, otherwise
     * the add-page text.
     */
    override fun showMode(xmlUISettings: XmlUISettings, mode: CaptureMode) {
        addPageBtn?.apply {
            setOnClickListener(this@PageViewerFragment)
            text = if (mode.ordered) {
                xmlUISettings.multiPageImage.editorNextDocumentButton
            } else {
                xmlUISettings.multiPageImage.editorAddPageButton
            }
        }
    }

    private fun initPagesPreview(view: View) {
        pagesViewPager = view.findViewById<MultiPageViewPager>(R.id.uic_multipage_image_capture_pages)?.apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // The index is stored before the presenter and the adapter are notified, so
                    // onSaveInstanceState always holds the latest selection.
                    selectedPageIndex = position
                    presenter.onPageSelected(position)
                    pagesAdapter.onPageSelectionChanged()
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            adapter = pagesAdapter
        }

        // Clicks on a page placeholder go straight to this presenter instance through a bound
        // method reference.
        pagesAdapter.onPageClicked = presenter::onPagePlaceholderClick
    }

    override fun onDestroyView() {
        // The presenter is stopped while the views still exist, so any callback it makes during
        // onStop still reaches them.
        presenter.onStop()
        doneBtn = null
        addPageBtn = null
        deletePageBtn = null
        rotatePageBtn = null
        cropPageBtn = null
        actionsPopupMenuBtn = null
        pagesViewPager = null
        pageNumberText = null
        progressView = null
        super.onDestroyView()
    }

    /**
     * Only the six buttons registered in setupViews and showMode use this listener, so any other
     * id throws.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.uic_multipage_image_capture_add_page_btn -> presenter.onAddClick()
            R.id.uic_multipage_image_capture_done_btn -> presenter.onDoneClick()
            R.id.uic_multipage_image_capture_delete_page_btn -> presenter.onDeletePageClick()
            R.id.uic_multipage_image_capture_rotate_page_btn -> presenter.onRotateClick()
            R.id.uic_multipage_image_capture_crop_page_btn -> presenter.onCropClick()
            R.id.uic_multipage_image_capture_actions_popup_menu_btn -> presenter.onActionsPopupMenuClick()
            else -> throw IllegalStateException("Unknown button click")
        }
    }

    override fun showPageNumber(xmlUISettings: XmlUISettings, number: Int, count: Int) {
        // number is zero-based and shown one-based: number 0 with count 3 formats as 1 and 3; an
        // empty list or number -1 blanks the text.
        pageNumberText?.text = if (count > 0 && number >= 0) {
            // Text is only displayed if there is at least one document.
            resources.getString(
                xmlUISettings.multiPageImage.editorCurrentDocumentIndexRes, number + 1, count)
        } else {
            ""
        }
    }

    override fun updateCaptureButtons(addPageButtonEnabled: Boolean, doneButtonEnabled: Boolean) {
        addPageBtn?.setEnabledState(addPageButtonEnabled)
        doneBtn?.setEnabledState(doneButtonEnabled)
    }

    /**
     * When all-pages actions are visible, the standalone delete button is hidden and the popup
     * button appears in its place.
     */
    override fun updateActions(isPerPageActionEnabled: Boolean, isAllPagesActionVisible: Boolean) {
        cropPageBtn?.setEnabledState(isPerPageActionEnabled)
        rotatePageBtn?.setEnabledState(isPerPageActionEnabled)
        deletePageBtn?.setEnabledState(isPerPageActionEnabled)
        deletePageBtn?.setVisible(!isAllPagesActionVisible)
        actionsPopupMenuBtn?.setVisible(isAllPagesActionVisible)
    }

    override fun initPagerAdapter(imageLoader: ImageLoader) {
        pagesAdapter.imageLoader = imageLoader
    }

    override fun showProgressView(showProgress: Boolean) {
        // Showing progress disables five buttons and swiping; the popup menu button is left as it
        // is.
        if (showProgress) {
            progressView?.setVisible(true)
            cropPageBtn?.setEnabledState(false)
            rotatePageBtn?.setEnabledState(false)
            deletePageBtn?.setEnabledState(false)
            addPageBtn?.setEnabledState(false)
            doneBtn?.setEnabledState(false)
            pagesViewPager?.setPagingEnabled(false)
        } else {
            // Hiding progress re-enables only paging; the buttons stay disabled until
            // updateCaptureButtons or updateActions runs again.
            progressView?.setVisible(false)
            pagesViewPager?.setPagingEnabled(true)
        }
    }

    override fun showPages(pageViewModels: Array<PageViewModel>, currentPageIndex: Int, xmlUISettings: XmlUISettings) {
        // The models are set before currentItem, so the pager resolves the index against the new
        // page list.
        pagesAdapter.setPageViewModels(pageViewModels, xmlUISettings)
        pagesViewPager?.currentItem = currentPageIndex
    }

    override fun applyStringsFromXmlSettings(settings: XmlUISettings) {
        doneBtn?.text = settings.multiPageImage.editorDoneButton
    }

    override fun showDeleteAllConfirmationDialog(xmlUISettings: XmlUISettings) {
        // Confirming calls the presenter; cancelling only closes the dialog.
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(xmlUISettings.multiPageImage.editorDeleteAllWarningTitle)
                .setMessage(xmlUISettings.multiPageImage.editorDeleteAllWarningMessage)
                .setPositiveButton(xmlUISettings.multiPageImage.editorDeleteAllWarningPositiveButton) { _, _ ->
                    presenter.onDeleteAllConfirmed()
                }
                .setNegativeButton(xmlUISettings.multiPageImage.editorDeleteAllWarningNegativeButton) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()

        dialogList.add(dialog)
    }

    override fun showDeletePageConfirmationDialog(xmlUISettings: XmlUISettings) {
        val dialog = AlertDialog.Builder(requireContext())
                .setTitle(xmlUISettings.multiPageImage.editorDeletePageWarningTitle)
                .setMessage(xmlUISettings.multiPageImage.editorDeletePageWarningMessage)
                .setPositiveButton(xmlUISettings.multiPageImage.editorDeletePageWarningPositiveButton) { _, _ ->
                    presenter.onDeletePageConfirmed()
                }
                .setNegativeButton(xmlUISettings.multiPageImage.editorDeletePageWarningNegativeButton) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()

        dialogList.add(dialog)
    }

    override fun applyWindowInsets(insets: WindowInsets) {
        view?.onApplyWindowInsets(insets)
    }

    override fun close() {
        // Leaves the viewer by popping the back stack; requireFragmentManager throws if the
        // fragment is not attached.
        requireFragmentManager().popBackStack()
    }

    override fun showActionsPopupMenu(
            isPerPageActionsEnabled: Boolean,
            isAllPagesActionsEnabled: Boolean,
            xmlUISettings: XmlUISettings
    ) {
        // Wraps the context in the popup theme so the menu is styled by
        // MultiPageEditorPopupMenuTheme.
        val context = ContextThemeWrapper(context, R.style.MultiPageEditorPopupMenuTheme)
        // A fresh menu is inflated on every call, so items start with the states declared in the
        // menu resource.
        val popupMenu = PopupMenu(context, actionsPopupMenuBtn).apply {
            inflate(R.menu.uic_multipage_page_viewer_popup_menu)
        }

        // Order matters: highlighting reads the title that setPopupMenuTitles sets, so running it
        // earlier would color a title that is then overwritten.
        setPopupMenuItemsEnabled(popupMenu.menu, isPerPageActionsEnabled, isAllPagesActionsEnabled)
        setPopupMenuTitles(popupMenu.menu, xmlUISettings)
        highlightDeleteAllPopupItem(popupMenu.menu, isAllPagesActionsEnabled)
        popupMenu.setOnMenuItemClickListener(this@PageViewerFragment)
        popupMenu.show()
    }

    private fun setPopupMenuItemsEnabled(
            menu: Menu,
            isPerPageActionsEnabled: Boolean,
            isAllPagesActionsEnabled: Boolean) {
        // Items are only ever disabled here; enabled flags leave the resource defaults in place.
        if (!isPerPageActionsEnabled) {
            menu.findItem(R.id.uic_multipage_image_capture_retake_page_btn).isEnabled = false
            menu.findItem(R.id.uic_multipage_image_capture_delete_page_btn).isEnabled = false
        }
        if (!isAllPagesActionsEnabled) {
            menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn).isEnabled = false
        }
    }

    private fun setPopupMenuTitles(menu: Menu, xmlUISettings: XmlUISettings) {
        menu.findItem(R.id.uic_multipage_image_capture_retake_page_btn).title =
                xmlUISettings.multiPageImage.editorRetake
        menu.findItem(R.id.uic_multipage_image_capture_delete_page_btn).title =
                xmlUISettings.multiPageImage.editorDeletePage
        menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn).title =
                xmlUISettings.multiPageImage.editorDeleteAll
    }

    private fun highlightDeleteAllPopupItem(menu: Menu, isAllPagesActionsEnabled: Boolean) {
        // Only an enabled delete-all item is colored, so a disabled one keeps the default disabled
        // look.
        if (isAllPagesActionsEnabled) {
            val item = menu.findItem(R.id.uic_multipage_image_capture_delete_all_pages_btn)
            val title = item.title
            val text = SpannableString(title)
            val color = ContextCompat.getColor(
                    requireContext(), R.color.uic_editor_delete_all_color)
            // The span covers the whole title: for a title of 10 characters it runs from 0 to 10.
            text.setSpan(ForegroundColorSpan(color), 0, title.length, 0)
            item.title = text
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.uic_multipage_image_capture_retake_page_btn -> presenter.onRetakeClick()
            R.id.uic_multipage_image_capture_delete_page_btn -> presenter.onDeletePageClick()
            R.id.uic_multipage_image_capture_delete_all_pages_btn -> presenter.onDeleteAllClick()
            else -> throw IllegalStateException("Unknown menu item click")
        }

        // Returning true marks every handled item as consumed; unknown ids have already thrown.
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate and passed to the presenter as the page to restore.
        outState.putInt(SELECTED_INDEX_KEY, selectedPageIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Dialogs built from this fragment's context are closed here so none outlives the
        // fragment.
        for (dialog in dialogList) {
            dialog.dismiss()
        }
        super.onDestroy()
    }

    companion object {

        /**
         * Argument key for the start page id; onCreate removes it once it has been read.
         */
        private const val START_PAGE_ID_KEY = "START_PAGE_ID_KEY"
        /**
         * Saved-state key for selectedPageIndex.
         */
        private const val SELECTED_INDEX_KEY = "SELECTED_INDEX_KEY"

        /**
         * A null startPageId is stored as a null argument, and onCreate then passes null to the
         * presenter.
         */
        fun newInstance(startPageId: String?): Fragment {
            return PageViewerFragment().apply {
                arguments = Bundle().apply { putString(START_PAGE_ID_KEY, startPageId) }
            }
        }
    }
}
