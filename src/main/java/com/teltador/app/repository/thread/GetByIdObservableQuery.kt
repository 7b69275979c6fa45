/*
 * Forwards the DAO's observable thread into the LiveData scope. A null id emits nothing.
 */
package com.teltador.app.repository.thread

import androidx.lifecycle.LiveDataScope
import com.teltador.app.apis.model.thread.Thread

internal suspend fun ThreadRepository.getByIdObservable(
    threadId: String?,
    liveDataScope: LiveDataScope<Thread>
) {
    threadId?.let { mThreadDao.getByIdObservable(it) }?.run { liveDataScope.emitSource(this) }
}
