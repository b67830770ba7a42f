package com.mitavik.mobile.uicomponents.internal.ui.gallery

import android.net.Uri
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference

internal class SystemGalleryOpener(
    private val fragmentManager: FragmentManager,
    private val onImagePickedListener: (Uri) -> Unit,
) {
    companion object {
        private const val FRAGMENT_TAG = "SYSTEM_GALLERY_FRAGMENT_TAG"
    }

    /**
     * Kept in a field so the weakly referenced callback lives as long as this opener; a fresh
     * lambda could be collected before the result arrives.
     */
    private val onImagePickedCallback = this::onImagePicked

    init {
        val systemGalleryFragment =
            (fragmentManager.findFragmentByTag(FRAGMENT_TAG) as? SystemGalleryFragment)
        if (systemGalleryFragment != null) {
            // if the fragment has been recreated while the gallery was opened from it before
            // + the result of picking an image was retrieved later when the recreated fragment has been created
            val pendingResult = systemGalleryFragment.pendingImageUri
            if (pendingResult != null) {
                // The fragment is removed before delivering, so the pending uri is handed over
                // only once.
                closeFragment()
                onImagePickedListener(pendingResult)
            } else {
                // No result yet, so the surviving fragment gets this opener's callback in place of
                // the lost one.
                systemGalleryFragment.setListener(WeakReference(onImagePickedCallback))
            }
        }
    }

    fun openGalleryForImage() {
        // this prevents starting the gallery multiple times from the same fragment
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) {
            return
        }
        val systemGalleryFragment = SystemGalleryFragment.newInstance()
        systemGalleryFragment.setListener(WeakReference(onImagePickedCallback))
        fragmentManager.beginTransaction().add(systemGalleryFragment, FRAGMENT_TAG).commit()
    }

    private fun onImagePicked(imageUri: Uri) {
        onImagePickedListener(imageUri)
        closeFragment()
    }

    private fun closeFragment() {
        val systemGalleryFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (systemGalleryFragment != null) {
            // When nothing is found by the tag, there is nothing to remove.
            fragmentManager.beginTransaction().remove(systemGalleryFragment).commit()
        }
    }
}
