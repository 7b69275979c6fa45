/*
 * Deletes a draft message locally, then discards any repository draft found for its message ID,
 * running on the IO dispatcher.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.model.thread.message.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Discards the draft.
 */
internal suspend fun discardDraftFromMessage(draft: Message, repository: ThreadRepository) = withContext(Dispatchers.IO) {
    if (draft.isDraft()) {
        MessageRepository.getInstance().deleteMessage(draft.threadId, draft.id)
        // When messageId is null or findDraftId finds nothing, only the local deletion happens.
        draft.messageId?.let { messageId ->
            repository.findDraftId(messageId)?.let { repository.discardDraftFromDraftId(it) }
        }
    }
}
