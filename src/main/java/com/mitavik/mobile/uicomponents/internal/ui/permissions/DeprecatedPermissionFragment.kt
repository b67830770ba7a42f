/*
 * Requests runtime permissions through a framework Fragment and hands the results to a
 * ViewPermissionCheckerImpl. All logic lives in the shared delegate, which this class supplies
 * with its own request function and attachment check. Attaching replays any request that was made
 * before the fragment was added.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.app.Fragment
import android.content.Context

import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils

/**
 * Permission fragment based on the framework [Fragment]. Permissions are requested
 * only on Android Marshmallow and later.
 */
internal class DeprecatedPermissionFragment : Fragment(), PermissionFragment {

    /**
     * It passes the version-gated request function, so the delegate never calls the framework
     * requestPermissions before Marshmallow.
     */
    private val delegate = DispatchedFragmentPermissionDelegate(::dispatchRequestPermissions, ::isAdded)

    override fun setPermissionChecker(checker: ViewPermissionCheckerImpl) {
        delegate.setChecker(checker)
    }

    override fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int) {
        delegate.dispatchRequestPermissionsWhenReady(permissions, requestCode)
    }

    /**
     * This is the framework overload that takes a nullable Context. Calling the delegate after
     * super lets a pending request run now that the fragment is attached.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        delegate.onAttach()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Below Marshmallow no request is made, so this fragment receives no result to forward to the
     * checker.
     */
    private fun dispatchRequestPermissions(permissions: Array<String>, requestCode: Int) {
        if (SdkVersionUtils.hasMarshmallow()) {
            requestPermissions(permissions, requestCode)
        }
    }
}

internal fun createDeprecatedPermissionFragment() = DeprecatedPermissionFragment()
