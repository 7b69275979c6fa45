/*
 * Writes a sync batch in order: it inserts new threads, updates changed ones, then stores new
 * messages through the shared MessageRepository instance.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message

internal suspend fun ThreadRepository.insertOrUpdateAll(
    threadsToInsert: List<Thread>,
    threadsToUpdate: List<Thread>,
    newMessages: List<Message>,
) {
    mThreadDao.insertAll(threadsToInsert)
    mThreadDao.updateAll(threadsToUpdate)
    MessageRepository.getInstance().insertAll(newMessages)
}
