/*
 * Schedule is a Room row linking a user to a thread, one row per pair, deleted with its user.
 * Equality and hashing use both keys, so duplicates collapse in sets.
 */
package com.teltador.app.apis.model.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(tableName = "schedule", primaryKeys = ["user_id", "thread_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)])
class Schedule(
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "thread_id") val threadId: String
) {

    /**
     * Two schedules are equal when their userId and threadId values match.
     */
    override fun equals(other: Any?): Boolean {
        val o = other as? Schedule ?: return false
        return o.userId == userId && o.threadId == threadId
    }

    /**
     * Uses the same two fields as equals, so equal schedules hash alike.
     */
    override fun hashCode(): Int {
        return userId.hashCode() + threadId.hashCode()
    }
}
