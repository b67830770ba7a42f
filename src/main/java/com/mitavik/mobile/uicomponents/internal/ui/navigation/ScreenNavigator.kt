/*
 * Reports when a container view becomes covered by a fragment, or visible again, by watching the
 * hosting activity's fragment back stack. The fragment manager is found lazily from the
 * container's context, and that first lookup registers the back-stack listener. Each back-stack
 * change recomputes visibility and compares it with the last stored value, so listeners hear only
 * real transitions. A newly set listener is told the current state at once. The host must be a
 * FragmentActivity, or the lookup throws.
 */
package com.mitavik.mobile.uicomponents.internal.ui.navigation

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.ui.tryGetActivityFromViewContext

internal class ScreenNavigator(private val container: ViewGroup) {

    /**
     * Keeps a single function reference, so the same listener object is the one registered with
     * the fragment manager.
     */
    private val onBackStackChangeListener = ::onBackStackChanged

    /**
     * Holds the visibility seen at the last check; it is first set when the fragment manager is
     * looked up.
     */
    private var previousIsContainerVisible: Boolean = false

    private var listener: ContainerVisibilityListener? = null

    /**
     * The first access finds the activity, stores the starting visibility and registers the
     * back-stack listener; it throws IllegalStateException when the host is not a
     * FragmentActivity.
     */
    val fragmentManager: FragmentManager by lazy {
        getAccessToFragmentManager()
    }

    val containerId: Int
        get() = container.id

    /**
     * findFragmentById needs a real id, so a container without one gets a fallback id.
     */
    init {
        if (container.id == View.NO_ID) {
            container.id = R.id.uic_screen_navigator_container
        }
    }

    /**
     * Passing null only clears the listener. A non-null listener forces the lazy fragment-manager
     * lookup and then gets one immediate callback with the current state.
     */
    fun setListener(listener: ContainerVisibilityListener?) {
        this.listener = listener
        if (listener != null) {
            if (isContainerVisible(fragmentManager)) {
                listener.onContainerVisible()
            } else {
                listener.onContainerOverlapped()
            }
        }
    }


    private fun getAccessToFragmentManager(): FragmentManager {
        val activity: Activity? = container.context.tryGetActivityFromViewContext()

        if (activity is FragmentActivity) {
            val fragmentManager = activity.supportFragmentManager
            previousIsContainerVisible = isContainerVisible(fragmentManager)
            fragmentManager.addOnBackStackChangedListener(onBackStackChangeListener)

            return fragmentManager
        }

        throw IllegalStateException("Current scenario works only on FragmentActivity")
    }

    /**
     * For example, if the stored value is true and a fragment is now in the container, this calls
     * onContainerOverlapped and stores false. A further change that leaves the container still
     * covered calls nothing.
     */
    private fun onBackStackChanged() {
        val containerVisible = isContainerVisible(fragmentManager)

        if (containerVisible != previousIsContainerVisible) {
            if (containerVisible) {
                listener?.onContainerVisible()
            } else {
                listener?.onContainerOverlapped()
            }
        }

        previousIsContainerVisible = containerVisible
    }

    // The container is visible while no fragment is shown in it
    private fun isContainerVisible(fragmentManager: FragmentManager): Boolean {
        return fragmentManager.findFragmentById(containerId) == null
    }

    interface ContainerVisibilityListener {

        fun onContainerVisible()


        fun onContainerOverlapped()
    }
}
