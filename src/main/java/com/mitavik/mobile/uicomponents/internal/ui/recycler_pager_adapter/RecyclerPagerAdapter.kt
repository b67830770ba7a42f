/*
 * Recycles page views for a ViewPager. instantiateItem takes a holder from a free queue, or
 * creates one, then attaches and binds it. destroyItem detaches and unbinds the holder and queues
 * it again. The holder itself is the page object, and it is matched to its view by identity.
 */
package com.mitavik.mobile.uicomponents.internal.ui.recycler_pager_adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import java.util.LinkedList
import java.util.Queue

internal abstract class RecyclerPagerAdapter<ViewType : View, ViewHolderType : RecyclerPagerAdapter.ViewHolder<ViewType>> : PagerAdapter() {
    private val freeItems: Queue<ViewHolderType> = LinkedList()

    abstract class ViewHolder<ViewType : View>(val itemView: ViewType)

    abstract fun onCreateViewHolder(parent: ViewGroup): ViewHolderType
    abstract fun onBindViewHolder(viewHolder: ViewHolderType, position: Int)
    abstract fun onUnbindViewHolder(viewHolder: ViewHolderType, position: Int)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A released holder is reused before a new one is created, so the queue shrinks by one for
        // each reused page.
        val viewHolder = freeItems.poll() ?: onCreateViewHolder(container)
        container.addView(viewHolder.itemView)
        onBindViewHolder(viewHolder, position)
        return viewHolder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        item as ViewHolderType
        container.removeView(item.itemView)
        onUnbindViewHolder(item, position)
        // The holder is queued only after it is unbound, so any holder that instantiateItem polls
        // has already been unbound.
        freeItems.add(item)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return (item as ViewHolder<*>).itemView === view
    }
}
