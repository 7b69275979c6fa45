package com.teltador.app.ui.activity

import androidx.viewpager2.widget.ViewPager2

import com.teltador.app.R

/**
 * Does nothing when the pager view is not in the layout.
 */
internal fun ConversationActivity.updateTabsPager(currentTab: ConversationActivity.TabType) {
    findViewById<ViewPager2?>(R.id.vpConversation)?.currentItem =
        mConversationTabsAdapter.getPositionOfTab(getTabObject(currentTab))
}
