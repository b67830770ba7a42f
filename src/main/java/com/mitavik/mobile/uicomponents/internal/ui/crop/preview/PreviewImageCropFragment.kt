/*
 * Lets the user adjust the boundary of a new capture before it is stored. The factory puts the
 * image, the optional boundary and the capture info straight into fields, not into arguments.
 * onViewCreated shows the image with that boundary, or with a boundary over the whole image, and
 * hides the auto button. When dependencies arrive, it sets the title and keeps the page
 * repository. Accept saves the page with the edited boundary and closes at once, without waiting
 * for a result.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop.preview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.scenario.common.toFullDocumentBoundary
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CapturePageInfo
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.Page
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.PageRepository
import com.mitavik.mobile.uicomponents.internal.ui.crop.CropScreenFragment
import com.mitavik.mobile.uicomponents.internal.ui.setVisible
import com.mitavik.mobile.uicomponents.internal.utils.ImmutablePoint
import com.mitavik.mobile.uicomponents.internal.utils.ImmutableSize
import java.lang.ref.WeakReference

/**
 * A fresh capture with its boundary to edit before it is saved. Accept saves the page and goes
 * back, cancel only goes back. The image and the page info are held in memory, so a fragment that
 * is recreated without them just closes.
 */
internal class PreviewImageCropFragment : CropScreenFragment(setOf(PageRepository::class.java)) {

    private var image: Bitmap? = null
    private var boundary: List<ImmutablePoint>? = null
    private var capturePageInfo: CapturePageInfo? = null
    private var pageRepository: PageRepository? = null

    /**
     * Both callbacks do nothing. The field keeps the object reachable for the weak reference
     * handed to save while the fragment is alive.
     */
    private val saveCallback = object : PageRepository.SaveCallback {
        override fun onImageCropped(image: Bitmap) {}

        override fun onPageSaved(pageId: String, pages: List<Page>) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local copy, so the null check holds for the rest of the method.
        val image = image
        if (image == null) {
            close()
            return
        }
        cropView?.setImageBitmap(image)
        // With no boundary given, toFullDocumentBoundary builds one from the image size; the
        // image's own size is the coordinate space.
        cropView?.setBoundary(boundary ?: ImmutableSize(image.width, image.height).toFullDocumentBoundary(), image.width, image.height)
        // Hidden because this screen has no stored original boundary to restore.
        view.findViewById<View>(R.id.uic_crop_auto_button).setVisible(false)
    }

    override fun onCropDependenciesAvailable(dependencyInstances: DependencyInstances, texts: XmlUISettings.MultiPageImage) {
        view?.apply {
            findViewById<TextView>(R.id.uic_crop_title).text = texts.previewTitle
        }
        pageRepository = dependencyInstances.getInstance(PageRepository::class.java)
    }

    override fun onCropDependenciesReleased() {
        pageRepository = null
    }

    /**
     * If any of the image, the capture info or the repository is missing, accept does nothing and
     * the screen stays open.
     */
    override fun accept() {
        val image = image ?: return
        val info = capturePageInfo ?: return
        val repository = pageRepository ?: return
        // Passes null as the boundary when the crop view is gone.
        repository.save(info, image, cropView?.boundary, WeakReference(saveCallback))
        // Closes straight after handing the page to save; the save result never changes what this
        // screen does.
        close()
    }

    companion object {
        fun newInstanceForImage(image: Bitmap, boundary: List<ImmutablePoint>?, capturePageInfo: CapturePageInfo): Fragment =
            PreviewImageCropFragment().apply {
                this.image = image
                this.boundary = boundary
                this.capturePageInfo = capturePageInfo
            }
    }
}
