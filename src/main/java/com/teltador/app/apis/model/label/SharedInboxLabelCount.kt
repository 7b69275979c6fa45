/*
 * A Room entity that stores a thread total for a shared label and user. It is keyed by the
 * assigned, assigned-to-me and pending flags, so each flag combination gets its own row, and rows
 * are removed when the referenced user row is deleted. The companion turns API count payloads into
 * rows for the current user and maps ticketing label names onto flag combinations. increaseCount
 * and decreaseCount adjust the stored total.
 */
package com.teltador.app.apis.model.label

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.label.Label.TeltadorLabel
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger

@Entity(tableName = "shared_inbox_label_count", primaryKeys = ["shared_label_id", "user_id", "is_assigned", "is_assigned_to_me", "is_pending"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_shared_inbox_label_count_fk")])
class SharedInboxLabelCount (@ColumnInfo(name = "shared_label_id") val sharedLabelId: String, @ColumnInfo(name = "user_id") val userId: String,
                             @ColumnInfo(name = "is_assigned") val isAssigned: Boolean, @ColumnInfo(name = "is_assigned_to_me") val isAssignedToMe: Boolean,
                             @ColumnInfo(name = "is_pending") val isPending: Boolean, @ColumnInfo(name = "threads_total") var threadsTotal: Int) {

    companion object {
        private const val TAG = "[SharedInboxLabelCount]"

        fun buildFromPayload(payload: Response.LabelCount): SharedInboxLabelCount? {
            try {
                return payload.let {
                    // Without a current user id this gives null, so buildFromPayloads skips that
                    // payload.
                    val me = Gapi.currentUserId() ?: return@let null
                    SharedInboxLabelCount(it.id, me, it.isAssigned, it.isAssignedToMe, it.isPending, it.threadsTotal)
                }
            } catch (e: Throwable) { Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e) }
            // Reached only after a caught error, which has already been logged.
            return null
        }

        fun buildFromPayloads(payloads: List<Response.LabelCount>): List<SharedInboxLabelCount> {
            return payloads.mapNotNull { buildFromPayload(it) }
        }

        /**
         * CLOSED and any other name give null, and when several rows match a combination the first
         * one in the list wins. For example, UNASSIGNED matches only a row with all three flags
         * false.
         */
        fun findLabelCountFromLabelName(labelsCount: List<SharedInboxLabelCount>, labelName: String): SharedInboxLabelCount? {
            if (labelName == TeltadorLabel.UNASSIGNED.labelName) {
                return labelsCount.find { !it.isAssigned && !it.isAssignedToMe && !it.isPending }
            } else if (labelName == TeltadorLabel.MINE.labelName) {
                return labelsCount.find { it.isAssigned && it.isAssignedToMe && !it.isPending }
            } else if (labelName == TeltadorLabel.ASSIGNED.labelName) {
                return labelsCount.find { it.isAssigned && !it.isAssignedToMe && !it.isPending }
            } else if (labelName == TeltadorLabel.PENDING.labelName) {
                return labelsCount.find { !it.isAssigned && !it.isAssignedToMe && it.isPending }
            }

            return null
        }
    }

    fun increaseCount() {
        threadsTotal += 1
    }

    fun decreaseCount() {
        // Clamps at zero: a total of 0 becomes -1 and is then reset to 0.
        threadsTotal -= 1
        if (threadsTotal < 0) threadsTotal = 0
    }

}
