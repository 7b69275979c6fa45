package com.teltador.app.ui.activity

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun ConversationActivity.loadOpensCount() = lifecycleScope.launch {
    // Does nothing when there is no thread id or no tracker count.
    mThreadId?.let { threadId ->
        mConversationViewModel.getOpensCountFromTracker(threadId)?.let { count ->
            mActivityStreamTab?.setCount(count)
        }
    }
}
