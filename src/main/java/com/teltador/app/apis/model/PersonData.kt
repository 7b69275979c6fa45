/*
 * Holds a person's name, email, first and last name and picture URL, and gives a display name that
 * becomes the localized "you" string when the email equals the current user id. buildFromPayload
 * turns a nullable live-feed payload into an instance. It returns null for a null payload, or when
 * building throws, in which case it logs the error. equals and hashCode both cover all five
 * fields.
 */
package com.teltador.app.apis.model

import android.content.Context
import androidx.room.ColumnInfo

import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.helpers.Logger

class PersonData(val name: String,
                 val email: String,
                 @ColumnInfo(name = "first_name") val firstName: String,
                 @ColumnInfo(name = "last_name") val lastName: String,
                 @ColumnInfo(name = "picture_url") val pictureUrl: String) {

    fun getDisplayName(context: Context): String {
        return if (Gapi.currentUserId() == email) {
            context.getString(R.string.you)
        } else {
            name
        }
    }

    fun clone() = PersonData(name, email, firstName, lastName, pictureUrl)

    override fun equals(other: Any?): Boolean {
        val otherPersonData = other as? PersonData
        // Equality compares each of the five fields that hashCode sums.
        return otherPersonData != null && otherPersonData.name == name && otherPersonData.email == email &&
                otherPersonData.firstName == firstName && otherPersonData.lastName == lastName &&
                otherPersonData.pictureUrl == pictureUrl
    }

    override fun hashCode(): Int {
        // Summing the five field hashes keeps equal objects at equal hashes; values swapped
        // between fields give the same sum, but equals still tells them apart.
        return name.hashCode() + email.hashCode() + firstName.hashCode() + lastName.hashCode() + pictureUrl.hashCode()
    }

    companion object {
        private const val TAG = "[PersonData]"

        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadDataPerson?): PersonData? {
            // Any Throwable raised while reading the payload is logged and ends in the final null,
            // so callers only need a null check.
            try {
                if (payload != null) {
                    return PersonData(payload.name, payload.email, payload.firstName, payload.lastName, payload.pictureUrl)
                }
            } catch (t: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
            }
            return null
        }
    }
}
