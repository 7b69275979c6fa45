/*
 * Represents a queued request to create a label by name. Each row sits in its own Room table and
 * shares its uuid with a parent QueueItem row. validation rejects a name the repository already
 * holds for the user. insertInDb and deleteInDb store and remove the row, and process passes the
 * name and a Gapi instance to the repository. Every database and network step runs on
 * Dispatchers.Default.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.CreateLabelQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deleting the parent QueueItem row cascades to this row, so the parent row must exist before this
 * one is inserted.
 */
@Entity(tableName = "create_label_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_create_label_queue_item_fx")])
class CreateLabelQueueItem(@ColumnInfo(name = "label_name") val labelName: String): ActionQueueItem() {

    companion object {
        const val DEFAULT_CREATED_LABEL_ID = "defaultCreatedLabelId"

        /**
         * Prefixes the name with the constant, so "Work" gives "defaultCreatedLabelIdWork".
         */
        fun buildDefaultLabelId(labelName: String) : String {
            return DEFAULT_CREATED_LABEL_ID + labelName;
        }
    }

    @Ignore override val queueType: QueueType = QueueType.CREATE_LABEL

    override suspend fun validation(userId: String): Boolean {
        val labelInDb = CreateLabelQueueItemRepository.instance.getFromUserIdAndLabelName(
            userId, labelName
        );

        // return true only if no label in DB
        return labelInDb == null;
    }

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            CreateLabelQueueItemRepository.instance.insert(this@CreateLabelQueueItem);
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // With a null Gapi, process finishes without creating anything.
            gapiInstance?.let {
                CreateLabelQueueItemRepository.instance.createLabel(labelName, gapiInstance)
            }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            CreateLabelQueueItemRepository.instance.delete(this@CreateLabelQueueItem);
        }
    }


}
