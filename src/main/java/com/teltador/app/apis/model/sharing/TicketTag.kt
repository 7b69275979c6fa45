/*
 * Stores a ticket tag that belongs to the signed-in user as a Room row, removed when that user row
 * is deleted. Server payloads become tags only while a current user id exists and the tag is not
 * archived. Numeric ids are re-encoded and colors are normalized to a leading "#". Rendering
 * helpers derive background and text colors, and a non-persisted selection flag is carried through
 * copy and equality.
 */
package com.teltador.app.apis.model.sharing

import android.graphics.Color
import android.util.Base64
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.extension.addPrefix

/**
 * The tag is keyed per user, so the same tag_id can exist once for each user. The index on user_id
 * backs the foreign-key lookup against User.email.
 */
@Entity(tableName = "ticket_tag", primaryKeys = ["tag_id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_ticket_tag_fk")])
class TicketTag(@ColumnInfo(name = "user_id") val userId: String,
                @ColumnInfo(name = "tag_id") val tagId: String,
                val name: String,
                val color: String) : BaseListItem() {

    companion object {
        private const val TAG = "[TicketTag]"
        /**
         * Appends the fixed suffix to the decimal id and Base64-encodes the bytes with NO_WRAP, so
         * the result has no trailing newline. For example, 7 is encoded from the bytes of
         * "7teltador".
         */
        private fun buildId(tagId: Int): String {
            val bytes = (tagId.toString() + "teltador").toByteArray()
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        fun buildFromPayload(payload: Response.TicketTagResponse): TicketTag? {
            return try {
                val currentUserId = Gapi.currentUserId()

                // An archived value of null counts as not archived. Without a current user, no tag
                // is built.
                if (currentUserId != null && payload.archived?.value != true) {
                    // id takes precedence over tagId. A numeric value is encoded, other text is
                    // kept as it is, and when both are null the tag id becomes "".
                    val payloadId = payload.id ?: payload.tagId
                    TicketTag(
                        userId = currentUserId,
                        // Numeric ids are converted to their encoded form
                        tagId = payloadId?.toIntOrNull()?.run { buildId(this) } ?: payloadId ?: "",
                        name = payload.name,
                        color = payload.color.removePrefix("#").addPrefix("#")
                    )
                } else {
                    null
                }
            } catch (error: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${error.localizedMessage}", error)
                null
            }
        }

        fun buildFromPayloads(payloads: List<Response.TicketTagResponse>): List<TicketTag> {
            val items = mutableListOf<TicketTag>()
            payloads.forEach { payload ->
                buildFromPayload(payload)?.run {
                    items.add(this)
                }
            }
            return items
        }
    }

    /**
     * Built only from userId and tagId, so it stays stable when name, color or selection change.
     * Transient keeps the lazy holder out of the row and out of the tags JSON.
     */
    @delegate:Transient
    override val identifier by lazy {
        (userId + tagId).hashCode()
    }

    @Ignore var isSelected = false

    /**
     * An empty color or one without "#" falls back to the fixed literal. A value that starts with
     * "#" but is malformed still makes parseColor throw IllegalArgumentException.
     */
    fun buildBackgroundColor() = Color.parseColor(if(color.isNotEmpty() && color.startsWith("#")) color else "#2196F3")

    fun buildTextColor() = Helper.computeContrastedForegroundColor(buildBackgroundColor())

    override fun toString(): String {
        return name
    }

    /**
     * The constructor has no selection parameter, so isSelected has to be copied separately.
     */
    override fun copy(): BaseListItem {
        val item = TicketTag(userId = userId,
                             tagId = tagId,
                             name = name,
                             color = color)
        item.isSelected = isSelected
        return item
    }

    /**
     * Two tags are equal when the sum of their five field hashes matches, and that sum includes
     * isSelected, so toggling selection changes equality.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? TicketTag)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return userId.hashCode() +
                tagId.hashCode() +
                name.hashCode() +
                color.hashCode() +
                isSelected.hashCode()
    }
}
