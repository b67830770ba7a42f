/*
 * Answers permission checks and requests for a View by resolving the Activity behind the view's
 * context. A request uses the support or platform fragment manager, depending on whether that
 * Activity is a FragmentActivity. It then reuses or adds a tagged permission fragment, registers
 * this checker on it and dispatches the request through it. Results reach a weakly held listener.
 * With no reachable Activity, the request is answered at once with every permission denied.
 */
package com.mitavik.mobile.uicomponents.internal.ui.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.mitavik.mobile.uicomponents.internal.ui.tryGetActivityFromViewContext
import java.lang.ref.WeakReference

internal class ViewPermissionCheckerImpl(
    private val view: View
) : PermissionChecker {

    /**
     * Weak, so the checker never keeps the listener alive; once the listener is collected, results
     * are reported as unhandled.
     */
    private var listenerWeakRef: WeakReference<PermissionChecker.PermissionListener>? = null

    override fun setListener(listenerWeakRef: WeakReference<PermissionChecker.PermissionListener>?) {
        this.listenerWeakRef = listenerWeakRef
    }

    override fun checkPermission(permission: String): Int {
        // Needs only the view's context, not an Activity, so it works where requestPermissions
        // would fall back to denial.
        return ContextCompat.checkSelfPermission(context, permission)
    }

    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        val baseActivity = view.context.tryGetActivityFromViewContext()
        if (baseActivity == null) {
            // No Activity can host a fragment, so the listener gets an all-denied result
            // synchronously.
            sendDeniedRequestResult(permissions, requestCode)
            return
        }

        when (baseActivity) {
            is FragmentActivity -> requestPermissionsForSupportFragmentActivity(permissions, requestCode, baseActivity)
            else -> requestPermissionForDeprecatedActivity(permissions, requestCode, baseActivity)
        }
    }

    private fun sendDeniedRequestResult(permissions: Array<String>, requestCode: Int) {
        // Two permissions, for example, give [PERMISSION_DENIED, PERMISSION_DENIED], matching the
        // request order.
        val deniedPermissions = IntArray(permissions.size) { PackageManager.PERMISSION_DENIED }
        onRequestPermissionsResult(requestCode, permissions, deniedPermissions)
    }

    private fun requestPermissionsForSupportFragmentActivity(
        permissions: Array<String>,
        requestCode: Int,
        activity: FragmentActivity
    ) {
        val fragmentManager = activity.supportFragmentManager
        requestPermissionFromAnyActivity(
            permissions,
            requestCode,
            findFragmentByTag = {
                fragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG) as? SupportPermissionFragment
            },
            createFragment = { createSupportPermissionFragment() },
            addFragmentToActivityAllowingStateLoss = { fragment, tag ->
                fragmentManager.beginTransaction()
                    .add(fragment, tag)
                    .commitAllowingStateLoss()
            }
        )
    }

    private fun requestPermissionForDeprecatedActivity(
        permissions: Array<String>,
        requestCode: Int,
        activity: Activity
    ) {
        requestPermissionFromAnyActivity(
            permissions,
            requestCode,
            findFragmentByTag = {
                activity.fragmentManager.findFragmentByTag(PERMISSION_FRAGMENT_TAG) as? DeprecatedPermissionFragment
            },
            createFragment = { createDeprecatedPermissionFragment() },
            addFragmentToActivityAllowingStateLoss = { fragment, tag ->
                activity.fragmentManager.beginTransaction()
                    .add(fragment, tag)
                    .commitAllowingStateLoss()
            }
        )
    }

    /**
     * Looks up the fragment by the shared tag first, so repeated requests in one Activity reuse
     * it; only a miss creates and adds one, committed even after state has been saved.
     */
    private fun <FragmentType : PermissionFragment> requestPermissionFromAnyActivity(
        permissions: Array<String>,
        requestCode: Int,
        findFragmentByTag: (tag: String) -> FragmentType?,
        createFragment: () -> FragmentType,
        addFragmentToActivityAllowingStateLoss: (fragment: FragmentType, tag: String) -> Unit
    ) {
        (findFragmentByTag(PERMISSION_FRAGMENT_TAG) ?: createFragment().also {
            addFragmentToActivityAllowingStateLoss(it, PERMISSION_FRAGMENT_TAG)
        }).run {
            // Set on every call, so a reused fragment points at the checker that made the latest
            // request.
            setPermissionChecker(this@ViewPermissionCheckerImpl)
            dispatchRequestPermissionsWhenFragmentReady(permissions, requestCode)
        }
    }

    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        // No Activity means no rationale is shown.
        val activity = view.context.tryGetActivityFromViewContext() ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // False when no listener was set or it has been collected; otherwise the listener's own
        // answer.
        return listenerWeakRef?.get()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
            ?: false
    }

    /**
     * Throws IllegalStateException when the view yields no context.
     */
    private val context: Context
        get() = view.context ?: error("View is not attached to context")

    companion object {
        // Shared by both fragment paths; a fragment of another type under this tag fails the safe
        // cast and counts as absent.
        private const val PERMISSION_FRAGMENT_TAG = "VIEW_PERMISSION_CHECKER_FRAGMENT_TAG"
    }
}
