package com.mitavik.mobile.uicomponents.internal.ui.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * Opens system gallery application for picking an image and returns this result to the caller.
 * If the caller's listener is gone when the result arrives, the picked image uri is kept
 * until the recreated caller reads it.
 */
internal class SystemGalleryFragment : Fragment() {

    // listener that is called after an image is picked
    // can be null if the listener fragment has been re-created
    private var onImagePickedListenerWeakRef: WeakReference<((Uri) -> Unit)?>? = null

    // stores picked image uri when the listener is no longer available,
    // so that the re-created caller can read it later
    var pendingImageUri: Uri? = null

    fun setListener(onImagePickedWeakRef: WeakReference<((Uri) -> Unit)?>) {
        this.onImagePickedListenerWeakRef = onImagePickedWeakRef
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null state means the fragment was recreated after the picker was already started,
        // so starting it again would open a second picker.
        if (savedInstanceState == null) {
            openGalleryForResult()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This marks the gallery as already opened, so onCreate after recreation skips launching;
        // the key itself is never read.
        outState.putBoolean("is gallery opened", true)
    }

    private fun openGalleryForResult() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            // Cancelling, or a result without a uri, removes this fragment without calling the
            // listener.
            val imageUri = data?.data
            if (resultCode == Activity.RESULT_OK && imageUri != null) {
                onImagePicked(imageUri)
            } else {
                closeSelf()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onImagePicked(imageUri: Uri) {
        val listener = onImagePickedListenerWeakRef?.get()
        // The fragment stays added so the recreated opener can find it by tag and read the uri.
        if (listener == null) {
            // if the listener fragment requiring this result has been recreated
            this.pendingImageUri = imageUri
        } else {
            listener(imageUri)
            closeSelf()
        }
    }

    private fun closeSelf() {
        requireFragmentManager().beginTransaction().remove(this).commit()
    }

    companion object {

        private const val REQUEST_CODE = 0

        fun newInstance(): SystemGalleryFragment {
            return SystemGalleryFragment()
        }
    }
}
