/*
 * Turns an API live-feed payload into a tracking entry and supplies the icon, icon colour, picture
 * data and localized sentence that describe it. buildFromPayload copies the payload fields,
 * setting missing coordinates to 0 and returning null when anything throws. buildText picks one of
 * two format strings depending on whether a subject is present, and takes its device wording from
 * getDeviceName. equals and hashCode both use all eight constructor fields, so clones and
 * re-parsed payloads with the same values compare equal.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.room.ColumnInfo
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.extension.isVowel
import java.util.Formatter
import java.util.Locale
import kotlin.Triple

class LiveFeedTrackingActivity(
    val subject: String?,
    @ColumnInfo(name = "agent_platform") val agentPlatform: String?,
    val city: String?,
    @ColumnInfo(name = "country_name") val countryName: String?,
    val latitude: Float,
    val longitude: Float,
    @ColumnInfo(name = "recipient_name") val recipientName: String?,
    @ColumnInfo(name = "recipient_email") val recipientEmail: String?

) : BaseLiveFeedActivity() {
    companion object {
        private const val TAG = "[LiveFeedTrackingActivity]"

        /**
         * Any Throwable raised while mapping is logged along with the payload and turned into a
         * null result, so callers must handle a missing entry.
         */
        fun buildFromPayload(
            payload: Response.LiveFeedActivityPayloadData,
        ): LiveFeedTrackingActivity? = try {
            LiveFeedTrackingActivity(
                subject = payload.subject,
                agentPlatform = payload.agent?.platform,
                city = payload.city,
                countryName = payload.countryName,
                latitude = payload.latitude?.value ?: 0f,
                longitude = payload.longitude?.value ?: 0f,
                recipientName = payload.recipient?.name,
                recipientEmail = payload.recipient?.emailAddress,
            )
        } catch (exception: Throwable) {
            Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${exception.localizedMessage}", exception)
            null
        }
    }


    @get:DrawableRes
    override val icon: Int get() =
        R.drawable.ic_done_all

    @get:ColorRes
    override val iconColor: Int get() =
        R.color.blue_light

    /**
     * The first element is never null: a missing email becomes an empty string. The name is passed
     * as is, and the third element is always null.
     */
    override val pictureUrlData: Triple<String, String?, String?> get() =
        Triple(recipientEmail ?: "", recipientName, null)

    override fun buildText(context: Context): String {
        val deviceName = getDeviceName(context = context)
        // If the device name starts with a character that isVowel accepts, the on_an string is
        // used. Otherwise, including when the name is empty, on_a is used.
        val deviceArticle = with(deviceName.firstOrNull()) {
            if (this != null && this.isVowel())
                context.getString(R.string.on_an)
            else
                context.getString(R.string.on_a)
        }
        val ext = "$deviceArticle $deviceName"
        // With a subject, the format string gets three arguments in this order: email (or empty),
        // subject, then the article plus device phrase. Without a subject, it gets only the email.
        // The default locale controls formatting.
        return Formatter(StringBuilder(), Locale.getDefault()).format(
            if (subject != null) context.getString(R.string.livefeed_tracking_open) else context.getString(R.string.livefeed_tracking_open_free),
            *(if (subject != null) listOf(recipientEmail ?: "", subject, ext) else listOf(recipientEmail ?: "")).toTypedArray()
        ).toString()
    }

    /**
     * Matching is exact and case-sensitive. Any other value, including null, falls through to the
     * desktop wording.
     */
    private fun getDeviceName(context: Context): String =
        when (agentPlatform) {
            "android" -> context.getString(R.string.livefeed_device_phone)
            "ios" -> context.getString(R.string.livefeed_device_iphone)
            "mac os" -> context.getString(R.string.livefeed_device_desktop)
            "windows" -> context.getString(R.string.livefeed_device_desktop)
            "mac" -> context.getString(R.string.livefeed_device_desktop)
            "linux" -> context.getString(R.string.livefeed_device_desktop)
            else -> context.getString(R.string.livefeed_device_desktop)
        }

    /**
     * The result equals this instance under equals, because every constructor field is copied.
     */
    fun clone(): LiveFeedTrackingActivity =
        LiveFeedTrackingActivity(
            subject = this.subject,
            city = this.city,
            countryName = this.countryName,
            latitude = this.latitude,
            longitude = this.longitude,
            agentPlatform = this.agentPlatform,
            recipientName = this.recipientName,
            recipientEmail = this.recipientEmail,
        )

    // Two activities are considered equal when all their constructor fields match
    override fun equals(other: Any?): Boolean =
        other is LiveFeedTrackingActivity &&
                subject == other.subject &&
                agentPlatform == other.agentPlatform &&
                city == other.city &&
                countryName == other.countryName &&
                latitude.equals(other.latitude) &&
                longitude.equals(other.longitude) &&
                recipientName == other.recipientName &&
                recipientEmail == other.recipientEmail

    /**
     * Each field's hash is summed. Instances that are equal get the same sum.
     */
    override fun hashCode(): Int =
        (subject?.hashCode() ?: 0) +
                (agentPlatform?.hashCode() ?: 0) +
                (city?.hashCode() ?: 0) +
                (countryName?.hashCode() ?: 0) +
                latitude.hashCode() +
                longitude.hashCode() +
                (recipientName?.hashCode() ?: 0) +
                (recipientEmail?.hashCode() ?: 0)
}
