/*
 * Base for queued actions: each instance gets a random uuid when created, subclasses supply the
 * type, storage and processing, and validation accepts everything unless a subclass overrides it.
 */
package com.teltador.app.helpers.queue.items

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import java.util.UUID

typealias QueueType = QueueItem.QueueType

abstract class ActionQueueItem {
    var uuid: String = UUID.randomUUID().toString()

    abstract val queueType: QueueItem.QueueType
    abstract suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?)
    abstract suspend fun deleteInDb()
    abstract suspend fun insertInDb()

    fun buildQueueItem(): QueueItem? {
        val userId = Gapi.currentUserId() ?: return null
        // The QueueItem reuses this item's uuid and keeps a reference back to this item.
        return QueueItem(uuid, userId, queueType).also { it.actionQueueItem = this }
    }

    open suspend fun validation(userId: String): Boolean {
        return true
    }
}
