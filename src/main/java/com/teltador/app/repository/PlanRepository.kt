/*
 * Builds the local plan catalogue from two remote plan endpoints and serves plans back for a user.
 * fetchPlans reads both endpoints and merges meeting plans into plans of the same name. It then
 * replaces feature credits with the current user's server counts and writes the result through the
 * DAO. Any failed fetch contributes an empty list, and write errors are only logged. The single
 * shared instance resolves its DAO on first use.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.PlanDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlanRepository private constructor() {

    /**
     * Resolved on first access, so the database is not touched until a read or write needs it.
     */
    private val mPlanDao: PlanDao by lazy {
        TeltadorDatabase.instance.planDao()
    }

    suspend fun fetchPlans(awaitSignIn: Boolean = true) {
        withContext(Dispatchers.Default) {
            // Example: monolith [A, B] and meeting [B, C] give [A, B with B's meeting features
            // added, C]; a meeting plan is only appended when no name matches.
            val monolithPlans = fetchMonolithPlans(awaitSignIn).toMutableList()
            // Meeting plans with the same name as a monolith plan are merged into it
            fetchMeetingPlan(awaitSignIn).forEach { meetingPlan ->
                monolithPlans.find { it.name == meetingPlan.name }
                    ?.addPlanFeatures(meetingPlan.features)
                    ?: monolithPlans.add(meetingPlan)
            }

            // A copy is passed because the same list object comes back, and clearing monolithPlans
            // would otherwise empty it before addAll.
            val plansOverriden =  overrideCredits(monolithPlans.toList())

            monolithPlans.apply {
                clear()
                addAll(plansOverriden)
            }
            // If both fetches failed, this writes an empty list, and any database error is
            // swallowed inside insertAll.
            insertAll(monolithPlans.toList())
        }
    }

    private suspend fun fetchMonolithPlans(awaitSignIn: Boolean = true): List<Plan> {
        return withContext(Dispatchers.Default) {
            val response = Teltador.fetch(
                endpoint = Endpoints::fetchPlans,
                awaitSignIn = awaitSignIn
            )

            // A null response, a missing field or any status other than 200 all give an empty
            // list, so fetchPlans then keeps only the other endpoint's plans.
            if (response == null || !response.allFieldAreNotNull() || response.meta.status != 200) {
                return@withContext emptyList()
            }

            return@withContext Plan.buildFromPayloads(response.data)
        }
    }

    private suspend fun fetchMeetingPlan(awaitSignIn: Boolean = true): List<Plan>  {
        return withContext(Dispatchers.Default) {
            val response = Teltador.fetch(
                endpoint = Endpoints::fetchMeetingPlans,
                awaitSignIn = awaitSignIn
            )

            if (response == null || !response.allFieldAreNotNull() || response.meta.status != 200) {
                return@withContext emptyList()
            }

            return@withContext Plan.buildFromPayloads(response.data)
        }
    }

    suspend fun insert(plan: Plan) {
        withContext(Dispatchers.IO) {
            try {
                mPlanDao.insert(plan)
            } catch (e: Throwable) {
                // Every throwable is logged and not rethrown, so callers cannot tell a failed
                // insert from a successful one. Constraint and cancellation errors are logged as
                // warnings, and all others as errors.
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    suspend fun insertAll(plans: List<Plan>) {
        withContext(Dispatchers.IO) {
            try {
                mPlanDao.insertAll(plans)
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insertAll] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insertAll] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    /**
     * The default user id is read at call time; a null id returns null without querying the DAO.
     */
    suspend fun getPlanOfUser(plan: String, userId: String? = Gapi.currentUserId()): Plan? {
        return withContext(Dispatchers.IO) {
            if (userId == null) {
                return@withContext null
            }

            return@withContext mPlanDao.getPlanOfUserId(plan, userId)
        }
    }

    private suspend fun overrideCredits(plans: List<Plan>): List<Plan> {
        return withContext(Dispatchers.Default) {
            // If there is no current user, detail or credits object, the plans are returned
            // unchanged.
            val serverCredits = CurrentUserRepository.instance.getCurrentUser()?.user?.detail?.credits
            if (serverCredits != null) {
                plans.forEach { plan ->
                    plan.features.forEach { feature ->
                        if (feature.currentCredits != null) feature.currentCredits = when (feature.name) {
                            Plan.FeatureName.FOLLOWUP.key -> serverCredits.followups
                            Plan.FeatureName.NOTES.key -> serverCredits.notes
                            Plan.FeatureName.RULES.key -> serverCredits.rules
                            Plan.FeatureName.SCHEDULING.key -> serverCredits.scheduled
                            Plan.FeatureName.SNOOZING.key -> serverCredits.snoozed
                            Plan.FeatureName.TEMPLATES.key -> serverCredits.templates
                            Plan.FeatureName.KANBANS.key -> serverCredits.todos
                            else -> feature.currentCredits
                        }
                    }
                }
            }

            return@withContext plans
        }
    }
    
    companion object {
        private const val TAG = "[PlanRepository]"

        /**
         * Created on first access; the private constructor makes this the only instance.
         */
        val instance: PlanRepository by lazy {
            PlanRepository()
        }
    }
}
