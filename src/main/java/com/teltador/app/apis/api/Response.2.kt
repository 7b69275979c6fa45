package com.teltador.app.apis.api

import com.teltador.app.apis.model.settings.firebase.FirebaseSettings
import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseInt
import com.teltador.app.helpers.gson.FirebaseLong

class Response {

    data class FetchPlansResponse(
            val meta: MetaStatus,
            val data: List<PlanResponse>
    ): BaseObject()

    data class Settings(
            val meta: MetaStatus,
            val data: FirebaseSettings
    ): BaseObject()

    data class Avatars(
            val data: List<String>
    ): BaseObject()

    /**
     * Expiry stays a String; nothing here parses it.
     */
    data class TeltadorToken(
            val firebaseToken: String,
            val accessToken: String,
            val refreshToken: String,
            val expires: String,
            val created: Boolean
    ): BaseObject()

    data class RefreshTokenResult(
            val token: String,
            val expires: String
    ): BaseObject()

    data class TeamMember(
            val displayName: String,
            val email: String,
            val photoURL: String,
            val role: String
    ): BaseObject()

    data class TeamDetailsResult(
            val meta: MetaCode,
            val data: List<TeamMember>
    ): BaseObject()

    /**
     * Unlike the other types here, this does not extend BaseObject; its counters are FirebaseInt
     * and its timestamp FirebaseLong rather than plain numbers.
     */
    data class Credits(
            val _timestamp: FirebaseLong,
            val followups: FirebaseInt,
            val notes: FirebaseInt,
            val rules: FirebaseInt,
            val scheduled: FirebaseInt,
            val snoozed: FirebaseInt,
            val templates: FirebaseInt,
            val todos: FirebaseInt
    )

    /**
     * Read from a "code" field; only TeamDetailsResult uses it, while the other wrapped responses
     * carry MetaStatus with "status".
     */
    data class MetaCode(
            val code: Int
    ): BaseObject()

    data class MetaStatus(
            val status: Int
    ): BaseObject()

}
