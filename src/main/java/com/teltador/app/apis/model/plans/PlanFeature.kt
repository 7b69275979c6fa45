/*
 * Maps plan feature payloads into features and tracks how many credits a limited feature has left.
 * buildFromPayloads uses buildFromPayload on each payload and drops any that fail. A feature
 * counts as limited only when both limitation and currentCredits are set. removeCredit changes
 * only limited features, and canBeUsed treats missing credits as available.
 */
package com.teltador.app.apis.model.plans

import com.teltador.app.apis.api.Response
import com.teltador.app.helpers.Logger

class PlanFeature(
    val name: String,
    val hasAccess: Boolean,
    val limitation: Int? = null,
    var currentCredits: Int? = null
) {
    companion object {
        private const val TAG = "[PlanFeature]"

        fun buildFromPayload(
            payload: Response.PlanFeatureResponse,
        ): PlanFeature? = try {
            PlanFeature(
                name = payload.name,
                hasAccess = payload.hasAccess,
                limitation = payload.limitation?.toInt(),
                currentCredits = payload.currentCredits?.value,
            )
        } catch (exception: Throwable) {
            Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${exception.localizedMessage}", exception)
            null
        }

        fun buildFromPayloads(
            payloads: List<Response.PlanFeatureResponse>,
        ): List<PlanFeature> = mutableListOf<PlanFeature>().apply {
            // Payloads that fail conversion are logged and skipped, so the output can be shorter
            // than the input.
            payloads.forEach { payload ->
                val feature = buildFromPayload(payload = payload) ?: return@forEach
                add(feature)
            }
        }
    }

    fun removeCredit() {
        // Credits never drop below zero. Starting at 1 they go to 0, and further calls leave them
        // at 0.
        if (limitation != null && currentCredits != null && currentCredits!! > 0)
            currentCredits = currentCredits?.minus(1)
    }

    fun canBeUsed(): Boolean =
        hasAccess && (currentCredits ?: 1) > 0

    fun isFeatureLimited(): Boolean =
        limitation != null && currentCredits != null
}
