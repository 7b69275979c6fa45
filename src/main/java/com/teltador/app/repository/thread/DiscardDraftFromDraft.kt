package com.teltador.app.repository.thread

import com.teltador.app.apis.model.compose.Draft

internal suspend fun discardDraftFromDraft(
    draft: Draft,
    repository: ThreadRepository
) {
    // Without a draft id nothing is discarded, not even the local message.
    val draftId = draft.draftId ?: return

    repository.discardDraftFromDraftId(draftId)

    // Also remove the local message tied to the draft, when known
    val threadId = draft.threadId ?: return
    val messageId = draft.messageId ?: return
    MessageRepository.getInstance().deleteMessage(
        threadId,
        messageId
    )
}
