package com.teltador.app.repository.thread

import com.teltador.app.apis.model.thread.Thread

internal suspend fun ThreadRepository.getById(threadId: String?, userId: String?): Thread? {
    // A null threadId returns null without querying. A null userId drops the user filter.
    return if (threadId == null) {
        null
    } else {
        if (userId != null) {
            mThreadDao.getByIdAndUserId(threadId, userId)
        } else {
            mThreadDao.getById(threadId)
        }
    }
}
