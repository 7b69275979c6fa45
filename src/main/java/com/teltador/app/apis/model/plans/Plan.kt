/*
 * Stores a user's subscription plan as a Room row keyed by plan name and user id, and answers
 * whether the current or a given user may use a feature. Feature checks in the companion first get
 * the user's plan name from findPlanOfCurrentUser, then load the matching Plan through
 * findPlanOfUser, then look up a PlanFeature by its key. Both lookups keep a cached user and plan
 * in companion fields shared by every call, so repeated checks can skip the repositories. Plans
 * built from a server payload are tied to the signed-in user id and written through save.
 */
package com.teltador.app.apis.model.plans

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.PlanRepository
import com.teltador.app.repository.UserRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deleting a User row also deletes its plans, because user_id refers to User.email with cascade
 * delete; one user may hold several plans under distinct names.
 */
@Entity(tableName = "plan", primaryKeys = ["name", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_plan_fk")])
class Plan(val name: String,
           @ColumnInfo(name = "user_id") val userId: String,
           var features: List<PlanFeature>) {

    /**
     * Each constant's key must equal a PlanFeature name exactly, since findPlanFeature matches on
     * key.
     */
    enum class FeatureName(val key: String) {
        ASSIGNMENT("assignment"),
        CAMPAIGNS("campains"),
        CONTACTS_LIST("contactsList"),
        CONTACTS_LIST_ENRICHMENT("contactsListEnrichment"),
        FOLLOWUP("followup"),
        GROUPS("groups"),
        KANBANS("kanbans"),
        LINK_TRACKING("linkTracking"),
        MEETING_TYPE("meetingType"),
        MULTISTAGE_CAMPAIGNS("multistageCampaigns"),
        NOTES("notes"),
        RULES("rules"),
        SCHEDULING("scheduling"),
        SEQUENCES("sequences"),
        SHARED_INBOX("sharedInbox"),
        SHARED_EMAILS("sharedEmails"),
        SHARED_KANBANS("sharedKanbans"),
        SHARED_LABELS("sharedLabels"),
        SHARED_NOTES("sharedNotes"),
        SHARED_SEQUENCES("sharedSequences"),
        SHARED_TEMPLATES("sharedTemplates"),
        SMTP_TRACKING("smtpTracking"),
        SNOOZING("snoozing"),
        STAMPING("stamping"),
        TEMPLATES("templates"),
        TRACKING("tracking"),
        TRACKING_STATISTICS("trackingStatistics"),
        TRACKING_TEAM_STATISTICS("trackingTeamStatistics")
    }

    companion object {
        private val TAG = "[Plan]"

        /**
         * Takes one credit from the feature and schedules the save, returning that Job; the let
         * chain yields null when no plan or feature is found.
         */
        suspend fun removeCreditForFeature(feature: Plan.FeatureName): Job? = withContext(Dispatchers.Default) {
            val planOfCurrentUser = findPlanOfCurrentUser()

            findPlanOfUser(planOfCurrentUser)?.let { userPlan ->
                userPlan.findPlanFeature(feature)?.let {
                    it.removeCredit()
                    userPlan.save()
                }
            }
        }

        /**
         * Runs the same check as canUserFeature with credits ignored, so only presence of the
         * feature and hasAccess count.
         */
        suspend fun featureEnable(feature: FeatureName, userEmail: String? = null): Boolean {
            return withContext(Dispatchers.Default) {
                canUserFeature(feature, checkCredits = false, userEmail = userEmail)
            }
        }

        /**
         * A feature with access but canBeUsed false passes featureEnable yet fails here while
         * checkCredits is true.
         */
        suspend fun canUserFeature(feature: FeatureName, checkCredits: Boolean = true, userEmail: String? = null): Boolean {
            return withContext(Dispatchers.Default) {
                val plan = findPlanOfCurrentUser(userEmail).lowercase()

                if (plan == "free") {
                    return@withContext false
                }

                val currentPlanFeature = findFeature(plan, feature, userEmail)

                if (currentPlanFeature == null) {
                    return@withContext false
                }

                return@withContext (!checkCredits || currentPlanFeature.canBeUsed()) && currentPlanFeature.hasAccess
            }
        }

        /**
         * An unknown plan or missing feature counts as not limited.
         */
        suspend fun isFeatureLimited(feature: FeatureName): Boolean {
            return withContext(Dispatchers.Default) {
                val planName = findPlanOfCurrentUser()
                val currentPlanFeature = findFeature(planName, feature)
                return@withContext currentPlanFeature?.isFeatureLimited() ?: false
            }
        }

        /**
         * Cached user shared by all checks; replaced whenever findPlanOfCurrentUser reloads.
         */
        internal var previousUser: User? = null

        internal suspend fun findPlanOfCurrentUser(userEmail:String? = null): String {
            return withContext(Dispatchers.Default) {
                var currentUser = previousUser

                // Reload the user unless the cached one has a plan and matches the requested account
                if (currentUser?.detail?.plan == null || previousUser?.email != Gapi.instance.getUserId() || (userEmail != null && (previousUser?.email != userEmail))) {
                    // An explicit email is looked up by email, otherwise the current user is used;
                    // a null result is cached too, and the plan then falls back to "free".
                    if (userEmail != null) {
                        currentUser = UserRepository.instance.getByEmail(userEmail)
                    } else {
                        val fullUser = CurrentUserRepository.instance.getCurrentUser()
                        currentUser = fullUser?.user
                    }
                    previousUser = currentUser
                }

                // Callers compare against this lowercase name, with "free" meaning no known plan.
                previousUser?.detail?.plan?.lowercase(Locale.getDefault()) ?: "free"
            }
        }

        /**
         * Cached plan shared by all lookups; reused only while its userId matches the requested
         * user.
         */
        internal var previousPlan: Plan? = null

        internal suspend fun findPlanOfUser(plan: String, userEmail:String? = null): Plan? {
            return withContext(Dispatchers.Default) {
                val userId = userEmail ?: Gapi.instance.getUserId()

                // Without a user id nothing is loaded and whatever plan is cached is returned
                // unchanged.
                if (userId != null) {
                    val planKey = plan

                    // The cache is keyed by user id alone; the plan name is only used on a miss.
                    if (previousPlan != null && previousPlan?.userId == userId) {
                        return@withContext previousPlan
                    }

                    // A repository miss stores null, so the next call for that user queries again.
                    previousPlan = PlanRepository.instance.getPlanOfUser(planKey, userId)
                }

                previousPlan
            }
        }

        internal suspend fun findFeature(plan: String, feature: FeatureName, userEmail:String? = null): PlanFeature? {
            return withContext(Dispatchers.Default) {
                findPlanOfUser(plan, userEmail)?.findPlanFeature(feature)
            }
        }

        /**
         * Lowercases the name to match the lowercase plan name from findPlanOfCurrentUser; returns
         * null when no user is signed in or when building throws, after logging the payload.
         */
        fun buildFromPayload(payload: Response.PlanResponse): Plan? {
            var plan: Plan? = null

            try {
                val userId = Gapi.currentUserId()

                if (userId != null) {
                    plan = Plan(payload.name.lowercase(Locale.getDefault()), userId, PlanFeature.buildFromPayloads(payload.features))
                }
            } catch (error: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${error.localizedMessage}", error)
            }

            return plan
        }

        fun buildFromPayloads(payloads: List<Response.PlanResponse>): List<Plan> {
            val plans = mutableListOf<Plan>()

            for (payload in payloads) {
                // Payloads that fail to build are skipped, so the list can be shorter than the
                // input.
                plans += buildFromPayload(payload) ?: continue
            }

            return plans
        }
    }

    /**
     * Returns the first feature whose name equals the enum key, or null if none does.
     */
    fun findPlanFeature(feature: FeatureName): PlanFeature? {
        return features.firstOrNull { it.name == feature.key }
    }

    /**
     * The insert runs in GlobalScope apart from the caller, so a caller that needs the row written
     * must join the returned Job.
     */
    fun save(): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            PlanRepository.instance.insert(this@Plan)
        }
    }

    fun addPlanFeatures(features:List<PlanFeature>) {
        val mergedFeatures = this.features.toMutableList()
        mergedFeatures.addAll(features)
        // distinctBy keeps the first occurrence, so existing features win; existing notes plus
        // incoming notes and rules yields the existing notes and the new rules.
        this.features = mergedFeatures.distinctBy { it.name }
    }
}
