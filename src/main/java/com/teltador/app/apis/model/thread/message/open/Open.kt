/*
 * Describes one open event, stored as a Room row keyed by thread id, message id and timestamp. The
 * companion builds rows from TrackOpens payloads, filling in defaults and dropping any payload
 * whose construction throws. The identifier sums the hashes of the key fields only, while equality
 * compares a hash summed over every column plus the base hash.
 */
package com.teltador.app.apis.model.thread.message.open

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.helpers.Avatar
import com.teltador.app.helpers.Logger

@Entity(tableName = "opens", primaryKeys = ["thread_id", "message_id", "timestamp"])
class Open(
        @ColumnInfo(name = "thread_id") val threadId: String,
        @ColumnInfo(name = "message_id") val messageId: String,
        val timestamp: Long,
        val email: String,
        val name: String,
        @ColumnInfo(name = "agent_platform") val agentPlatform: String?,
        @ColumnInfo(name = "country_code") val countryCode: String?,
        @ColumnInfo(name = "country_name") val countryName: String?,
        val city: String?,
        val latitude: Float?,
        val longitude: Float?,
        val url: String?,
        val mute: Boolean? = null
) : BaseListItem() {
    companion object {
        private const val TAG = "[Open]"

        /**
         * Email falls back to emailAddress and then a placeholder, name falls back to "Someone",
         * and mute defaults to false; any Throwable is logged with the payload and turned into
         * null.
         */
        fun buildFromPayload(payload: Response.TrackOpens): Open? {
            try {
                return Open(
                        payload.threadId,
                        payload.messageId,
                        payload.timestamp,
                        payload.email ?: payload.emailAddress ?: "someone@unknown.com",
                        payload.name ?: "Someone",
                        payload.agentPlatform,
                        payload.country_code,
                        payload.country_name,
                        payload.city,
                        payload.latitude?.value,
                        payload.longitude?.value,
                        payload.url,
                        payload.mute?.value ?: false
                )
            } catch (e: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, " +
                        "Error: ${e.localizedMessage}", e)
            }

            return null
        }

        /**
         * Payloads that fail to build are skipped, so the result keeps input order but can be
         * shorter; empty input gives an empty list.
         */
        fun buildFromPayloads(payloads: List<Response.TrackOpens>): List<Open> {
            val opens = mutableListOf<Open>()

            for (pl in payloads)
                buildFromPayload(pl)?.let { opens.add(it) }

            return opens
        }
    }

    /**
     * This is not a constructor parameter, so copy has to set it separately.
     */
    @ColumnInfo(name = "image_url") var imageUrl: String? = null

    /**
     * Computed once from the three primary-key columns and kept out of the table.
     */
    @Ignore override val identifier = threadId.hashCode() +
            messageId.hashCode() +
            timestamp.hashCode()

    /**
     * Starts true only for a non-null, non-empty url; copy recomputes it from url instead of
     * copying the current value.
     */
    @Ignore var isLinkTracking = !url.isNullOrEmpty()

    /**
     * Builds a new Avatar on every access.
     */
    val imageBitmap get() = Avatar(email, name).build()

    override fun copy(): Open {
        return Open(
                threadId,
                messageId,
                timestamp,
                email,
                name,
                agentPlatform,
                countryCode,
                countryName,
                city,
                latitude,
                longitude,
                url,
                mute
        ).apply {
            imageUrl = this@Open.imageUrl
        }
    }

    /**
     * Equality compares summed hashes, so isLinkTracking is ignored.
     */
    override fun equals(other: Any?) = (other as? Open)?.hashCode() == hashCode()
    override fun hashCode() = super.hashCode() +
            threadId.hashCode() +
            messageId.hashCode() +
            timestamp.hashCode() +
            email.hashCode() +
            name.hashCode() +
            (agentPlatform?.hashCode() ?: 0) +
            (countryCode?.hashCode() ?: 0) +
            (countryName?.hashCode() ?: 0) +
            (city?.hashCode() ?: 0) +
            (latitude?.hashCode() ?: 0) +
            (longitude?.hashCode() ?: 0) +
            (url?.hashCode() ?: 0) +
            (mute?.hashCode() ?: 0) +
            (imageUrl?.hashCode() ?: 0)
}
