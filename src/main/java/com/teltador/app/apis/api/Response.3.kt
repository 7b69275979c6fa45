package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.helpers.gson.FirebaseInt

// Nested response and model types for status and code metadata, plans, shared email users,
// and activity.
class Response {

    data class MetaStatus(val status: Int) : BaseObject()
    data class MetaCode(val code: Int) : BaseObject()

    data class PlanResponse(
        val name: String,
        val features: List<PlanFeatureResponse>
    ) : BaseObject()

    /**
     * Not a BaseObject; limitation and currentCredits are both optional.
     */
    data class PlanFeatureResponse(
        val name: String,
        val hasAccess: Boolean,
        val limitation: Float?,
        val currentCredits: FirebaseInt?
    )

    /**
     * Unlike the other responses, this one carries its metadata as a code rather than a status,
     * and its data list may be null.
     */
    data class SharedEmailUsersResult(
        val meta: MetaCode,
        val data: List<SharedEmailUser>?
    ) : BaseObject()

    data class SharedEmailUser(
        val userEmail: String,
        val userId: String,
        val isOwner: FirebaseBoolean
    ) : BaseObject()

    data class ConvertSharedEmailIdResponse(
        val meta: MetaStatus,
        val data: List<List<String>>
    ) : BaseObject()

    data class GetActivityResponse(
        val meta: MetaStatus,
        val data: List<Activity>
    ) : BaseObject()

    /**
     * Although named as ids, triggerByUserId and impactedUserId hold full person objects; only the
     * impacted person may be absent.
     */
    data class Activity(
        val created: Long,
        val type: String,
        val triggerByUserId: ActivityPerson,
        val impactedUserId: ActivityPerson?
    )

    data class ActivityPerson(
        val email: String,
        val firstName: String,
        val lastName: String,
        val pictureUrl: String
    ) : BaseObject()

    data class ConvertThreadId(
        val meta: MetaStatus,
        val data: String
    ) : BaseObject()

}
