/*
 * Queues a change of one named integer setting. Each row shares its uuid with a parent QueueItem
 * row and is removed by cascade when that parent is deleted. validation clears older pending items
 * for the same setting name, insertInDb stores this one, process sends it through the repository
 * to Firebase, and deleteInDb removes the child row.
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
import com.teltador.app.repository.queue.SettingIntQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "setting_int_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_setting_int_queue_item_fx")])
class SettingIntQueueItem(
    @ColumnInfo(name = "setting_name") val settingName: String,
    val value: Int
): ActionQueueItem() {

    @Ignore override val queueType = QueueItem.QueueType.SETTING_INT

    /**
     * Always returns true. It deletes every stored item with the same setting name, both the child
     * row and its parent QueueItem row, so only the newest value stays pending. Because it matches
     * by name alone, running it after insertInDb would delete this item too.
     */
    override suspend fun validation(userId: String): Boolean {
        for (settingIntQueueItem in SettingIntQueueItemRepository.instance.getAllFromSettingName(this.settingName)) {
            SettingIntQueueItemRepository.instance.delete(settingIntQueueItem)
            QueueItemRepository.instance.deleteFromUuid(settingIntQueueItem.uuid)
        }
        return true
    }

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            SettingIntQueueItemRepository.instance.insert(this@SettingIntQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // With no Teltador instance nothing is sent and no error is raised.
            teltadorInstance?.let { SettingIntQueueItemRepository.instance.updateSettingInFirebase(this@SettingIntQueueItem, it) }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            SettingIntQueueItemRepository.instance.delete(this@SettingIntQueueItem)
        }
    }
}
