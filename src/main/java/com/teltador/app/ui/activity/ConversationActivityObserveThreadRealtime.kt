package com.teltador.app.ui.activity

import androidx.lifecycle.Observer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This runs on Main because LiveData.observe must be called from the main thread.
 */
suspend fun ConversationActivity.observeThreadRealtime(threadId: String) = withContext(Dispatchers.Main) {

    mConversationViewModel.setThreadId(threadId)
    mConversationViewModel.threadLiveData.observe(this@observeThreadRealtime, Observer {
        threadChange(it)
    })
    mConversationViewModel.startSharedThreadIdRealtime(threadId)
}
