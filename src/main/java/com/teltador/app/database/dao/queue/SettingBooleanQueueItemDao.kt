/*
 * Room access to queued boolean setting changes: a read by uuid, every item for one setting name,
 * replace-on-conflict inserts and deletes by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.SettingBooleanQueueItem

@Dao
interface SettingBooleanQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM setting_boolean_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): SettingBooleanQueueItem?

    @Query("SELECT * FROM setting_boolean_queue_item WHERE setting_name = :settingName")
    suspend fun getAllFromSettingName(settingName: String): List<SettingBooleanQueueItem>

    /**
     * A stored row with the same primary key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: SettingBooleanQueueItem)

    /**
     * Rows are matched by primary key.
     */
    @Delete
    suspend fun delete(item: SettingBooleanQueueItem)
}
