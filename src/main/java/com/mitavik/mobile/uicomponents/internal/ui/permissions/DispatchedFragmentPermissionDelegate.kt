/*
 * Holds a permission request until its fragment is attached, then forwards it, and passes results
 * on to the checker. The owning fragment supplies the request and attachment functions. It must
 * call onAttach from its own attach callback so that a deferred request gets sent.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

internal class DispatchedFragmentPermissionDelegate(
    private val requestPermissions: (Array<String>, Int) -> Unit,
    private val isAdded: () -> Boolean
) {

    private var checker: ViewPermissionCheckerImpl? = null

    /**
     * These three fields describe at most one pending request. A second call made before
     * attachment overwrites the first.
     */
    private var hasDispatchedPermissionRequest: Boolean = false
    private var permissions: Array<String> = emptyArray()
    private var requestCode: Int = 0

    fun setChecker(checker: ViewPermissionCheckerImpl) {
        this.checker = checker
    }

    fun dispatchRequestPermissionsWhenReady(permissions: Array<String>, requestCode: Int) {
        if (isAdded()) {
            // Fragment was already connected to activity
            requestPermissions(permissions, requestCode)
        } else {
            // We should dispatch request permissions when fragment attaches
            hasDispatchedPermissionRequest = true
            this.permissions = permissions
            this.requestCode = requestCode
        }
    }

    /**
     * The flag is cleared before the request is sent, so a later reattach does not repeat it.
     */
    fun onAttach() {
        if (hasDispatchedPermissionRequest) {
            hasDispatchedPermissionRequest = false
            requestPermissions(permissions, requestCode)
        }
    }

    /**
     * If setChecker was never called, the result is dropped.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        checker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
