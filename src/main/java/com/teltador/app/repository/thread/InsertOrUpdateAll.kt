package com.teltador.app.repository.thread

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Splits threads into inserts and updates by whether their id is already stored, then writes both
 * lists and all their messages in one DAO call. Failures are logged and never reach the caller.
 */
internal suspend fun ThreadRepository.insertOrUpdateAll(
    initializeThreads: Boolean,
    threads: List<Thread>
) {
    try {
        if (initializeThreads) threads.forEach { it.initialize(false) }
        val messages = threads.flatMap { it.messages }
        // A null id list counts as empty, so every thread is inserted.
        val threadIds = getAllThreadIds() ?: emptyList()
        val insertThreads = mutableListOf<Thread>()
        val updateThreads = mutableListOf<Thread>()
        threads.forEach { thread ->
            if (threadIds.contains(thread.id)) updateThreads.add(thread)
            else insertThreads.add(thread)
        }
        withContext(Dispatchers.IO) {
            mThreadDao.insertOrUpdateAll(insertThreads, updateThreads, messages)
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
