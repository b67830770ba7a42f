/*
 * Supplies a pager with one page view per PageViewModel, choosing a layout for captured pages,
 * not-yet-captured placeholders or an add-pages entry. setPageViewModels replaces the model array,
 * and getItemPosition maps existing holders to their model's new index. Captured pages fetch their
 * bitmap through imageLoader with a weakly held callback that drops results for pages the holder
 * no longer shows. Every created holder also listens for selection changes, so
 * onPageSelectionChanged resets zoom on all of them.
 */
package com.mitavik.mobile.uicomponents.internal.ui.multipage

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.ImageLoader
import com.mitavik.mobile.uicomponents.internal.ui.ZoomImageView
import com.mitavik.mobile.uicomponents.internal.ui.recycler_pager_adapter.RecyclerPagerAdapter
import com.mitavik.mobile.uicomponents.internal.ui.setVisible

import java.lang.ref.WeakReference

internal class PagesAdapter : RecyclerPagerAdapter<View, PagesAdapter.ViewHolder>() {
    /**
     * When null, captured pages never request their bitmap.
     */
    var imageLoader: ImageLoader? = null
    /**
     * Invoked when a placeholder image (not-captured or add-pages) is tapped; captured images get
     * no click listener.
     */
    var onPageClicked: (() -> Unit)? = null

    /**
     * Each holder from onCreateViewHolder is appended here to receive selection changes.
     */
    private val selectionListenerList = mutableListOf<PageSelectionChangedListener>()
    private var pageViewModels = arrayOf<PageViewModel>()
    private var xmlUISettings: XmlUISettings? = null

    /**
     * The settings supply the deleted-page text shown when a bitmap fails to load.
     */
    fun setPageViewModels(models: Array<PageViewModel>, xmlUISettings: XmlUISettings) {
        this.pageViewModels = models
        this.xmlUISettings = xmlUISettings
        notifyDataSetChanged()
    }

    fun onPageSelectionChanged() {
        selectionListenerList.forEach {
            it.onPageSelectionChanged()
        }
    }

    override fun getCount(): Int {
        return pageViewModels.size
    }

    /**
     * indexOf compares with equals: a holder whose model moved from index 2 to 0 reports 0, while
     * a removed model or an unbound holder (null model) yields -1 and so POSITION_NONE.
     */
    override fun getItemPosition(item: Any): Int {
        val reviewPageViewModel = (item as ViewHolder).pageViewModel
        val newPosition = pageViewModels.indexOf(reviewPageViewModel)
        return if (newPosition < 0) {
            POSITION_NONE
        } else {
            newPosition
        }
    }


    /**
     * With a null root the inflated view gets no parent layout params; the lint warning for that
     * is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.uic_list_item_page, null, false)

        return ViewHolder(view).also {
            selectionListenerList.add(it)
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(pageViewModels[position])
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.unbind()
    }

    /**
     * Reads onPageClicked at tap time, so a later reassignment also applies to views that are
     * already bound.
     */
    private val imageClickListener = View.OnClickListener {
        onPageClicked?.invoke()
    }

    internal interface PageSelectionChangedListener {
        fun onPageSelectionChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerPagerAdapter.ViewHolder<View>(itemView), PageSelectionChangedListener {
        private val imageView: ZoomImageView = itemView.findViewById(R.id.uic_page_image_view)
        private val placeholderTextView: TextView = itemView.findViewById(R.id.uic_page_placeholder_text_view)
        private val nameTextView: TextView = itemView.findViewById(R.id.uic_page_name_text_view)

        var pageViewModel: PageViewModel? = null

        /**
         * Held as a field so the WeakReference passed to the loader stays reachable for as long as
         * this holder lives.
         */
        private val callback = object : ImageLoader.Callback {
            override fun onLoaded(pageId: String, image: Bitmap) {
                val model = pageViewModel
                // Example: a holder showing page A is rebound to page B before A loads; onLoaded
                // for A fails the id check and is ignored.
                if (model is PageViewModel.Captured && pageId == model.pageId) {
                    imageView.setImageBitmap(image)
                }
            }

            override fun onLoadFailed(pageId: String) {
                val model = pageViewModel

                if (model is PageViewModel.Captured && pageId == model.pageId) {
                    imageView.setImageResource(R.drawable.uic_dead_page)
                    // The text is null when no settings or no multi-page image settings were
                    // given.
                    placeholderTextView.text = xmlUISettings?.multiPageImage?.editorPageDeleted
                    setVisible(placeholderTextView, true)
                }
            }
        }

        override fun onPageSelectionChanged() {
            val handler = imageView.handler
            // Without a handler the view is not attached, so zoom is reset at once instead of
            // being posted.
            if (handler == null) {
                imageView.discardZoom()
                return
            }
            // Otherwise the reset runs 300 ms later on the view's thread.
            handler.postDelayed({ imageView.discardZoom() }, DISCARD_IMAGE_ANIMATION_DELAY)
        }

        fun bind(newPageViewModel: PageViewModel) {
            pageViewModel = newPageViewModel

            // Any other PageViewModel subtype leaves the views as they were from the previous
            // bind.
            if (newPageViewModel is PageViewModel.Captured) {
                setupCaptured(newPageViewModel)
            } else if (newPageViewModel is PageViewModel.NotCaptured) {
                setupNotCaptured(newPageViewModel)
            } else if (newPageViewModel is PageViewModel.AddPages) {
                setupAddPages(newPageViewModel.title)
            }
        }

        private fun setupAddPages(title: String) {
            imageView.apply {
                setImageResource(R.drawable.uic_page_placeholder)
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_width)
                layoutParams.height = resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_height)

                setOnClickListener(imageClickListener)
            }

            setVisible(nameTextView, false)

            placeholderTextView.text = title

            setVisible(placeholderTextView, true)
        }

        private fun setupNotCaptured(newPageViewModel: PageViewModel.NotCaptured) {
            imageView.apply {
                setImageResource(R.drawable.uic_page_placeholder)
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_width)
                layoutParams.height = resources.getDimensionPixelSize(R.dimen.uic_page_placeholder_height)

                setOnClickListener(imageClickListener)
            }

            setVisible(nameTextView, false)

            placeholderTextView.text = newPageViewModel.placeholder

            setVisible(placeholderTextView, true)
        }

        private fun setupCaptured(newPageViewModel: PageViewModel.Captured) {
            // Loading starts before the view is resized; the callback applies the bitmap only if
            // this holder still shows pageId.
            imageLoader?.load(newPageViewModel.pageId, WeakReference(callback))

            imageView.apply {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                setOnClickListener(null)
            }

            setVisible(placeholderTextView, false)

            nameTextView.text = newPageViewModel.name

            setVisible(nameTextView, true)
        }

        fun unbind() {
            // Clearing the model makes late loader callbacks for the old page do nothing.
            imageView.setImageBitmap(null)
            pageViewModel = null
        }
    }

    companion object {
        private const val DISCARD_IMAGE_ANIMATION_DELAY = 300L
    }
}
