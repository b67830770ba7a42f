/*
 * Requests permissions through an AndroidX Fragment and forwards the results to the checker. It
 * uses the same delegate, which defers any request made before the fragment is attached.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.content.Context

import androidx.fragment.app.Fragment

/**
 * Permission fragment based on the support library [Fragment].
 */
internal class SupportPermissionFragment : Fragment(), PermissionFragment {

    /**
     * The fragment's own requestPermissions is passed directly, with no SDK-version check as in
     * the framework variant.
     */
    private val delegate = DispatchedFragmentPermissionDelegate(::requestPermissions, ::isAdded)

    override fun setPermissionChecker(checker: ViewPermissionCheckerImpl) {
        delegate.setChecker(checker)
    }

    override fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int) {
        delegate.dispatchRequestPermissionsWhenReady(permissions, requestCode)
    }

    /**
     * Attachment is where a request made earlier is finally sent.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        delegate.onAttach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

/**
 * Creates a new fragment each time; a checker must still be set with setPermissionChecker.
 */
internal fun createSupportPermissionFragment() = SupportPermissionFragment()
