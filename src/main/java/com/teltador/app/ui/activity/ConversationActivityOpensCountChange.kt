package com.teltador.app.ui.activity

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun ConversationActivity.opensCountChange(opensCount: Int?) = lifecycleScope.launch {
    // Null and zero counts are ignored, and the badge waits until the tab's data is loaded.
    if (opensCount != null && opensCount > 0) {
        val tab = mActivityStreamTab
        if (tab?.dataIsLoaded() == true) {
            mActivityStreamTab?.setCount(opensCount)
        }
    }
}
