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
     * Two schedules are equal when the sums of their userId and threadId hash codes match.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Schedule)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return userId.hashCode() + threadId.hashCode()
    }
}
