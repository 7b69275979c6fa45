/*
 * Stores a queued change to one named boolean setting and later sends it through a Teltador
 * instance. The row shares its uuid with a parent QueueItem row, and deleting that parent also
 * deletes this row. Validation removes older queued rows for the same setting name. Storing,
 * sending and deleting go through SettingBooleanQueueItemRepository on Dispatchers.Default.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.QueueItemRepository
import com.teltador.app.repository.queue.SettingBooleanQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "setting_boolean_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_setting_boolean_queue_item_fx")])
class SettingBooleanQueueItem(
    @ColumnInfo(name = "setting_name") val settingName: String,
    val value: Boolean
) : ActionQueueItem() {
    @Ignore override val queueType = QueueType.SETTING_BOOLEAN

    // Drops any queued items for the same setting so only the newest value is kept
    override suspend fun validation(userId: String): Boolean {
        // Rows are matched on settingName alone; userId is not read, so matching rows are removed
        // whatever user queued them.
        val newItemsInDb = SettingBooleanQueueItemRepository.instance.getAllFromSettingName(settingName)
        newItemsInDb.forEach {
            SettingBooleanQueueItemRepository.instance.delete(it)
            // For each match, both the setting row and its parent QueueItem row are deleted.
            QueueItemRepository.instance.deleteFromUuid(it.uuid)
        }
        // Always true, so the new item is never rejected, even when no older rows were found.
        return true
    }

    override suspend fun insertInDb(): Unit = withContext(Dispatchers.Default) {
        SettingBooleanQueueItemRepository.instance.insert(this@SettingBooleanQueueItem)
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?): Unit = withContext(Dispatchers.Default) {
        // Needs a Teltador instance; with null, the setting is not sent and no error is raised.
        teltadorInstance?.let {
            SettingBooleanQueueItemRepository.instance.updateSettingInFirebase(this@SettingBooleanQueueItem, teltadorInstance)
        }
    }

    override suspend fun deleteInDb(): Unit = withContext(Dispatchers.Default) {
        SettingBooleanQueueItemRepository.instance.delete(this@SettingBooleanQueueItem)
    }
}
