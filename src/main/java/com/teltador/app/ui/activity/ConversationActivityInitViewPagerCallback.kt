package com.teltador.app.ui.activity

import androidx.viewpager2.widget.ViewPager2

class ConversationActivityInitViewPagerCallback(
    private val activity: ConversationActivity
) : ViewPager2.OnPageChangeCallback() {

    /**
     * Keeps the tab layout in step with the page that is currently selected.
     */
    override fun onPageSelected(position: Int) {
        activity.updateTabsLayout()
    }
}
