package com.teltador.app.ui.activity

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun ConversationActivity.notesCountChange(notesCount: Int?) = lifecycleScope.launch {
    // A null count leaves the current badge as it is.
    if (notesCount != null) {
        mNotesTab?.setCount(notesCount)
    }
}
