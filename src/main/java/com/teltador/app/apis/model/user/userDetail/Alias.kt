/*
 * Holds one sending address of the user, with optional signature, display name and flags, built
 * from Response.Alias payloads and sorted for display. buildFromPayloads turns a list of payloads
 * into aliases through buildFromPayload. When there are no payloads it falls back to the Gapi
 * current user id. sort then puts that same id first. equals and hashCode compare all five fields,
 * so two aliases with the same address but different names are not equal.
 */
package com.teltador.app.apis.model.user.userDetail

import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.helpers.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Alias(
    val emailAddress: String,

    val signature: String? = null,
    val name: String? = null,
    val treatAsAlias: Boolean? = null,
    val verificationStatus: String? = null
) {
    companion object {
        private const val TAG = "[Alias]"

        /**
         * Any Throwable thrown while building is logged with the payload and turned into null, so
         * callers get null instead of an exception.
         */
        fun buildFromPayload(payload: Response.Alias): Alias? {
            return try {
                Alias(
                    payload.emailAddress,
                    payload.signature,
                    payload.name,
                    payload.treatAsAlias,
                    payload.verificationStatus
                )
            } catch (e: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
                null
            }
        }

        fun buildFromPayloads(payloads: List<Response.Alias>?): List<Alias> {
            // Without any payload, fall back to the current user's own address
            return if (payloads.isNullOrEmpty()) {
                // If currentUserId() returns null the result is an empty list; otherwise it is a
                // single alias whose optional fields are all null.
                listOfNotNull(Gapi.currentUserId()?.let { Alias(it) })
            } else {
                // Payloads that fail to build are dropped, so a non-empty input can still give an
                // empty list, and the fallback above is not used then.
                payloads.mapNotNull { buildFromPayload(it) }
            }
        }

        /**
         * Runs on Dispatchers.Default. sortedBy is stable and compares strings case-sensitively,
         * so "B@x" sorts before "a@x".
         */
        suspend fun sort(aliases: List<Alias>): List<Alias> {
            return withContext(Dispatchers.Default) {
                // The current user's address always comes first
                aliases.sortedBy { if (it.emailAddress == Gapi.currentUserId()) "0" else it.emailAddress }
            }
        }
    }

    /**
     * Uses the address as the display name when name is null, so Alias("a@b").toPerson() gets
     * "a@b" twice.
     */
    fun toPerson(): Person = Person(name ?: emailAddress, emailAddress, false)

    override fun equals(other: Any?) = other is Alias && other.emailAddress == emailAddress &&
        other.signature == signature && other.name == name &&
        other.treatAsAlias == treatAsAlias && other.verificationStatus == verificationStatus

    /**
     * A null field adds 0 to the sum, so aliases that equals treats as equal always get the same
     * hash.
     */
    override fun hashCode() =
        emailAddress.hashCode() +
        (signature?.hashCode() ?: 0) +
        (name?.hashCode() ?: 0) +
        (treatAsAlias?.hashCode() ?: 0) +
        (verificationStatus?.hashCode() ?: 0)
}
