package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject

object Response {
    data class MetaStatus(
        val status: Int
    ) : BaseObject()

    data class MetaCode(
        val code: Int
    ) : BaseObject()

    /**
     * Here code is a String, unlike the Int code in MetaCode.
     */
    data class MetaStatusCode(
        val status: Int,
        val code: String
    ) : BaseObject()

    /**
     * Every field is nullable, so a missing url must be checked twice: on data and on Url.url.
     */
    data class Thumbnail(
        val data: Url?,
        val result_code: Int?,
        val status_code: String?
    ) : BaseObject()

    data class Url(
        val url: String?
    ) : BaseObject()

    data class AllSchedule(
        val data: MutableMap<String, Schedule>
    ) : BaseObject()

    data class Schedule(
        val id: String,
        val threadId: String
    ) : BaseObject()


    data class UserDetailResult(
        val data: UserDetail
    ) : BaseObject()

    /**
     * Unlike the wrappers above, this and Alias do not extend BaseObject; only aliases is declared
     * nullable.
     */
    data class UserDetail(
        val admin: String,
        val aliases: List<Alias>?,
        val credits: Credits,
        val email: String,
        val firstName: String,
        val id: String,
        val lastName: String,
        val name: String,
        val picture: String,
        val plan: String,
        val userId: String
    )

    data class Alias(
        val emailAddress: String,
        val signature: String?,
        val name: String?,
        val treatAsAlias: Boolean?,
        val verificationStatus: String?
    )

}
