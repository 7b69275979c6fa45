/*
 * Returns a thread in full format, using a cheap MINIMAL API fetch only to read the current
 * historyId. The database copy is reused when it is already FULL and its historyId is at least
 * that value. Otherwise the thread is fetched as FULL, initialized, given back its stored query
 * and saved.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.Thread.ThreadFormat

suspend fun ThreadRepository.fetchFullThread(
    gapi: Gapi,
    threadId: String?,
    initForConversation: Boolean
): Thread? {
    val userId = gapi.userId
    if (threadId == null || userId == null) return null

    var threadDB = getById(threadId, userId)
    // The stored query is read now because the full fetch below replaces threadDB and would
    // otherwise drop it.
    val query = threadDB?.query

    // Apèl a API per obtenir l'historyId
    val threadAPI = fetchThread(threadId, ThreadFormat.MINIMAL, gapi) ?: return null
    // Si la versió dissponible és la da base de dades ja és suficicient retornem
    if (
        threadDB?.format == ThreadFormat.FULL.format &&
        (threadDB?.historyId ?: 0) >= threadAPI.historyId
    ) {
        if (initForConversation) threadDB?.updateImageUrl()
        return threadDB
    }
    threadDB = fetchThread(threadId, ThreadFormat.FULL, gapi) ?: return null
    threadDB.initialize(initForConversation, userId)
    threadDB.format = ThreadFormat.FULL.format
    threadDB.query = query
    insertOrUpdateAll(listOf(threadDB), false)
    if (initForConversation) threadDB.updateImageUrl()
    return threadDB
}
