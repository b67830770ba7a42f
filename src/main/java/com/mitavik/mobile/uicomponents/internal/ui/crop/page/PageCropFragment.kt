/*
 * Edits the boundary of a page that is already stored. When dependencies arrive, it asks the
 * repository for the page by the id in its arguments. A loaded page is kept and its original image
 * is requested from the image loader. When the image arrives, it is shown with the page's current
 * boundary. Accept sends the edited boundary to cropPage and closes only in onPageCropped. A
 * missing page or a failed image load closes the screen.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.page

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.scenario.common.DocumentBoundaryData
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.ui.crop.CropScreenFragment
import java.lang.ref.WeakReference

/**
 * Crop editor of a stored page: the original image with the page's boundary to drag. Auto puts
 * back the detected boundary, accept crops the page again and goes back, cancel only goes back.
 */
internal class PageCropFragment : CropScreenFragment(setOf(PageRepository::class.java, ImageLoader::class.java)),
    PageRepository.LoadPageCallback, ImageLoader.Callback, PageRepository.PageCroppedCallback {

    private var pageRepository: PageRepository? = null
    private var imageLoader: ImageLoader? = null
    private var page: Page? = null

    /**
     * Throws when the argument is missing; newInstance is what puts it there.
     */
    private val pageId: String
        get() = requireArguments().getString(ARG_PAGE_ID) ?: error("No page id")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.uic_crop_auto_button).setOnClickListener {
            // Before the page has loaded this does nothing; afterwards it restores the detected
            // boundary rather than the current one.
            page?.let { showBoundary(it.originalDocumentBoundaryData) }
        }
    }

    override fun onCropDependenciesAvailable(dependencyInstances: DependencyInstances, texts: XmlUISettings.MultiPageImage) {
        view?.apply {
            findViewById<TextView>(R.id.uic_crop_title).text = texts.cropScreenTitle
            findViewById<Button>(R.id.uic_crop_auto_button).text = texts.cropAutoCropButton
        }
        // Set before loadPage, because onPageLoaded uses imageLoader and would skip the image if
        // the repository answered at once with it still null.
        imageLoader = dependencyInstances.getInstance(ImageLoader::class.java)
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java).also {
            // Runs on each delivery of dependencies, so the page and its image are loaded again
            // after every restart.
            it.loadPage(pageId, WeakReference(this))
        }
    }

    override fun onCropDependenciesReleased() {
        // Callbacks that arrive after release find these null and skip their repository or loader
        // calls.
        imageLoader = null
        pageRepository = null
    }

    override fun onPageLoaded(page: Page?) {
        if (page == null) {
            close()
            return
        }
        this.page = page
        // Requests the image by the loaded page's id and passes this fragment only as a weak
        // reference.
        imageLoader?.loadOriginal(page.pageId, WeakReference(this))
    }

    override fun onLoaded(pageId: String, image: Bitmap) {
        // An image that arrives without a stored page is ignored.
        val page = page ?: return
        cropView?.setImageBitmap(image)
        // Shows the page's current boundary, which may already be a user crop, not the detected
        // one.
        showBoundary(page.documentBoundaryData)
    }

    override fun onLoadFailed(pageId: String) {
        close()
    }

    private fun showBoundary(boundaryData: DocumentBoundaryData) {
        // The boundary's stored size is passed as the image size, so its points stay in the
        // coordinate space they were stored in.
        cropView?.setBoundary(boundaryData.documentBoundary, boundaryData.size.width, boundaryData.size.height)
    }

    override fun accept() {
        val page = page ?: return
        val boundary = cropView?.boundary ?: return
        // Keeps the size from the current boundary data, so only the points change; nothing
        // happens if the repository has been released.
        pageRepository?.cropPage(page.pageId, DocumentBoundaryData(boundary, page.documentBoundaryData.size), WeakReference(this))
    }

    override fun onPageCropped() {
        // The screen closes only once the repository reports the crop, not when accept is pressed.
        close()
    }

    companion object {
        private const val ARG_PAGE_ID = "page_id"

        /**
         * The page id goes in the arguments, so it is still there when the fragment is recreated.
         */
        fun newInstance(pageId: String): Fragment = PageCropFragment().apply {
            arguments = Bundle().apply { putString(ARG_PAGE_ID, pageId) }
        }
    }
}
