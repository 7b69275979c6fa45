/*
 * Copies the draft, thread and message ids from a returned draft into the view model's draft; null
 * input changes nothing.
 */
package com.teltador.app.ui.activity.compose

import com.teltador.app.apis.model.compose.Draft

fun ComposeActivity.updateDraftIds(newDraft: Draft?) {
    newDraft?.let {
        with(mComposeViewModel.draft) {
            draftId = newDraft.draftId
            threadId = newDraft.threadId
            messageId = newDraft.messageId
        }
    }
}
