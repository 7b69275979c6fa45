package com.teltador.app.helpers.queue.items

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.QueueItemRepository
import com.teltador.app.repository.queue.SettingIntQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingIntQueueItem(
    val settingName: String,
    val value: Int
): ActionQueueItem() {

    override val queueType = QueueItem.QueueType.SETTING_INT

    /**
     * Drops every earlier queued item for the same setting name, from both its own table and the
     * general queue, so only the newest value is sent. Always returns true.
     */
    override suspend fun validation(userId: String?): Boolean {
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
