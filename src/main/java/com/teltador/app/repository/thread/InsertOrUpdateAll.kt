package com.teltador.app.repository.thread

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Writes the threads and all their messages in one DAO call, which updates the stored threads and
 * inserts the new ones. Failures are logged and never reach the caller.
 */
internal suspend fun ThreadRepository.insertOrUpdateAll(
    initializeThreads: Boolean,
    threads: List<Thread>
) {
    try {
        if (initializeThreads) threads.forEach { it.initialize(false) }
        withContext(Dispatchers.IO) {
            mThreadDao.insertOrUpdateAll(threads)
        }
    } catch (e: Throwable) {
        // Constraint and cancellation failures log as warnings, anything else as an error.
        when (e) {
            is SQLiteConstraintException -> {
                Logger.warn(
                    "[ThreadRepository]",
                    "[:insertOrUpdateAll] SQLiteConstraintException: ${e.localizedMessage}",
                    e
                )
            }
            is CancellationException -> {
                Logger.warn(
                    "[ThreadRepository]",
                    "[:insertOrUpdateAll] CancellationException: ${e.localizedMessage}",
                    e
                )
            }
            else -> {
                Logger.error("[ThreadRepository]", "[:insertOrUpdateAll] Exception: ${e.localizedMessage}", e)
            }
        }
    }
}
