/*
 * Supplies tab fragments to a ViewPager2 from an immutable list that is replaced whole on every
 * change. Both mutators switch to the main thread with withContext before swapping the list and
 * notifying. Each tab's title, parsed as a Long, is its stable item id, and containsItem checks
 * the same value so the adapter can match saved fragments.
 */
package com.teltador.app.ui.adapter.conversation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.teltador.app.ui.fragment.conversation.TabFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConversationTabsAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    private var mTabs = listOf<TabFragment>()

    suspend fun updateTabs(newTabs: Array<TabFragment?>) {
        withContext(Dispatchers.Main) {
            mTabs = newTabs.filterNotNull()
            notifyDataSetChanged()
        }
    }

    /**
     * position must lie in 0..size or add throws; building a fresh list means the previous list
     * object is never modified.
     */
    suspend fun addTabAt(position: Int, tab: TabFragment) {
        withContext(Dispatchers.Main) {
            val list = mTabs.toMutableList()
            list.add(position, tab)
            mTabs = list.toList()
            notifyItemInserted(position)
        }
    }

    fun getTabAtPosition(position: Int): TabFragment? = mTabs.getOrNull(position)
    fun getPositionOfTab(tab: TabFragment?): Int = mTabs.indexOf(tab)

    override fun createFragment(position: Int): Fragment = mTabs[position]

    override fun getItemCount(): Int = mTabs.count()

    override fun getItemId(position: Int): Long {
        val item: TabFragment = getTabAtPosition(position)
            ?: return RecyclerView.NO_ID
        // title must be numeric or toLong throws NumberFormatException; two tabs with the same
        // title would share an id.
        return item.title.toLong()
    }

    override fun containsItem(itemId: Long): Boolean =
        mTabs.any { it.title.toLong() == itemId }

    companion object {
        private const val TAG = "[ConversationTabsAdapter]"
    }
}
