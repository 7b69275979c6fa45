package com.teltador.app.ui.activity

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import com.teltador.app.R

internal fun ConversationActivity.updateTabsLayout(
    tabLayoutMediator: TabLayoutMediator?, tabLayoutVisibility: Int, tabLayoutMode: Int
) {
    // Visibility and mode are applied even when the mediator is not attached.
    findViewById<TabLayout?>(R.id.tlConversation)?.let { tabLayout ->
        tabLayout.visibility = tabLayoutVisibility
        tabLayout.tabMode = tabLayoutMode
    }
    // The mediator can only be attached once the pager has an adapter
    findViewById<ViewPager2?>(R.id.vpConversation)?.let { viewPager ->
        if (viewPager.adapter != null && tabLayoutMediator != null) {
            // TabLayoutMediator.attach throws if this mediator is already attached, so it must
            // reach here only once.
            tabLayoutMediator.attach()
        }
    }
}
