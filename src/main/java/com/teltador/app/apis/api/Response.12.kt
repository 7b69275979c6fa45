package com.teltador.app.apis.api

// Nested data classes that describe live feed activity payloads (agent, short person, person and shared label).
class Response {
    data class LiveFeedActivityPayloadDataAgent(
        val browser: String?,
        val platform: String?,
        val version: String?,
    )

    /**
     * Only emailAddress is required; name may be null.
     */
    data class LiveFeedActivityPayloadDataPersonShort(
        val name: String?,
        val emailAddress: String
    )

    /**
     * Only userId may be null; email, all name parts and pictureUrl are required.
     */
    data class LiveFeedActivityPayloadDataPerson(
        val userId: String?,
        val email: String,
        val name: String,
        val firstName: String,
        val lastName: String,
        val pictureUrl: String
    )

    /**
     * owner is nullable, unlike the other fields.
     */
    data class LiveFeedActivityPayloadDataSharedLabel(
        val owner: LiveFeedActivityPayloadDataPerson?,
        val name: String,
        val shareInbox: Boolean,
        val type: String,
    )

}
