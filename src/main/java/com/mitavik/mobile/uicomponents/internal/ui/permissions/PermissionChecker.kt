package com.mitavik.mobile.uicomponents.internal.ui.permissions

import java.lang.ref.WeakReference

/** The permission calls of the view's host. */
internal interface PermissionChecker {
    /**
     * Held weakly, so the checker alone does not keep the listener from being garbage collected.
     */
    fun setListener(listenerWeakRef: WeakReference<PermissionListener>?)
    fun checkPermission(permission: String): Int
    fun requestPermissions(permissions: Array<String>, requestCode: Int)
    fun shouldShowRequestPermissionRationale(permission: String): Boolean

    interface PermissionListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}

/** The headless fragment that asks for permissions for the view. */
internal interface PermissionFragment {
    fun setPermissionChecker(checker: ViewPermissionCheckerImpl)
    fun dispatchRequestPermissionsWhenFragmentReady(permissions: Array<String>, requestCode: Int)
}
