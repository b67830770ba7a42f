package com.mitavik.mobile.uicomponents.internal.ui

import androidx.fragment.app.Fragment

/**
 * True when the host activity is finishing or this fragment or any ancestor is being removed.
 */
internal val Fragment.isFinishing: Boolean
    get() {
        if (activity?.isFinishing == true) return true
        if (isStateSaved) {
            // isRemoving should be unreliable when state is saved.
            // Returning false because we can't tell if fragment is removing or not.
            return false
        }
        var isParentRemoving = false
        var parent: Fragment? = parentFragment
        // Walks up the parents and stops at the first one being removed.
        while (!isParentRemoving && parent != null) {
            isParentRemoving = parent.isRemoving
            parent = parent.parentFragment
        }
        return isRemoving || isParentRemoving
    }
