/*
 * Room converters that store the offline queue's item type and status as enum constant names and
 * turn them back with valueOf; a null column reads back as null.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.QueueItem.QueueType

class QueueTypeConverters
{

    @TypeConverter
    fun queueTypeToString(queueType: QueueType): String
    {
        return queueType.name
    }

    @TypeConverter
    fun stringToQueueType(string: String?): QueueType?
    {
        // valueOf throws for any name with no matching constant, so the stored names must match
        // the enum's current constants.
        return string?.let { QueueType.valueOf(it) }
    }

    @TypeConverter
    fun queueStatusToString(queueStatus: OfflineActionQueue.QueueStatus): String
    {
        return queueStatus.name
    }

    @TypeConverter
    fun stringToQueueStatus(string: String?): OfflineActionQueue.QueueStatus?
    {
        return string?.let { OfflineActionQueue.QueueStatus.valueOf(it) }
    }
}
