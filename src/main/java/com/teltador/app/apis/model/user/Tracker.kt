/*
 * Room entity holding open statistics for one message in a thread, owned by the signed-in user and
 * deleted along with that User row. The companion turns API tracker payloads into entities. It
 * fills in the current user id, multiplies lastOpen by 1000, and drops any payload that cannot be
 * built. Equality and hashing leave out timestamp, so two records that differ only in timestamp
 * count as the same.
 */
package com.teltador.app.apis.model.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.helpers.Logger

@Entity(tableName = "tracker", primaryKeys = ["user_id", "thread_id", "message_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)])
class Tracker(
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "thread_id") val threadId: String,
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "opens_count") val opensCount: Int,
    @ColumnInfo(name = "last_open") val lastOpen: Long,
    val timestamp: Long
    ) {

    override fun equals(other: Any?): Boolean {
        // A null or non-Tracker argument returns false; the check covers the three key columns
        // plus opensCount and lastOpen.
        val otherModel = other as? Tracker ?: return false
        return otherModel.userId == userId &&
                otherModel.threadId == threadId &&
                otherModel.messageId == messageId &&
                otherModel.opensCount == opensCount &&
                otherModel.lastOpen == lastOpen
    }

    override fun hashCode(): Int {
        // This uses the same fields as equals, so equal trackers hash alike; opensCount is added
        // as its raw Int value.
        return userId.hashCode() +
                threadId.hashCode() +
                messageId.hashCode() +
                opensCount +
                lastOpen.hashCode()
    }

    companion object {
        private const val TAG = "[Tracker]"

        fun buildFromPayload(payload : Response.Tracker) : Tracker? {

            try {

                // userId comes from the signed-in session, not from the payload; with no current
                // user, nothing is built.
                val currentUserId = Gapi.currentUserId() ?: return null

                // lastOpen is multiplied by 1000 while timestamp passes through unchanged; for
                // example, a payload lastOpen of 1700 is stored as 1700000.
                return Tracker(
                    currentUserId,
                    payload.threadId,
                    payload.messageId,
                    payload.opensCount,
                    payload.lastOpen.times(1000),
                    payload.timestamp
                )

            } catch (t: Throwable) {
                // Any throwable is logged together with the payload and turned into null.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
                return null
            }

        }

        fun buildFromPayloads(payloads : List<Response.Tracker>) : List<Tracker> {

            val results = ArrayList<Tracker>()

            for (payload in payloads) {
                // Payloads that build to null are skipped, so the list keeps only the built
                // trackers, in input order.
                val model = buildFromPayload(payload) ?: continue
                results.add(model)
            }

            return results

        }
    }
}
