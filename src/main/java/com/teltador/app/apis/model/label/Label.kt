/*
 * Stores one mail label per user as a Room row and derives everything the app shows for it. The
 * companion builders turn an API label payload into a Label by the payload's type. Each builder
 * gives the label a display group, kept as a LabelType ordinal in type, and a position within that
 * group in order. A builder returns null when there is no user id or the id is one it does not
 * handle. The instance members then read labelId, name, type and the two shared flags to pick the
 * display name, icon, color, empty-state text and enabled state. initForAdapter caches the name,
 * icon and color into @Ignore fields that are never persisted.
 */
package com.teltador.app.apis.model.label

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import com.teltador.app.ui.activity.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The composite primary key lets the same label id, such as INBOX, exist once for each user.
 * Deleting the User row whose email equals user_id also deletes that user's labels through the
 * cascade. The (user_id, name) index serves lookups of a user's label by name.
 */
@Entity(tableName = "label", primaryKeys = ["label_id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_label_fk"), Index(value = ["user_id", "name"], name = "idx_label_user_id_name")])
class Label(
    @ColumnInfo(name = "label_id") var labelId: String,
    val name: String,
    @ColumnInfo(name = "user_id") val userId: String
) : BaseListItem() {

    /**
     * The builders run on Dispatchers.Default. Their userId parameter defaults to
     * Gapi.currentUserId(), which is evaluated on each call, so a signed-out state gives null from
     * every builder.
     */
    companion object {
        private const val TAG = "[Label]"
        /**
         * Accepts only the nine Gmail-style system ids listed below. Any other system id, for
         * example LabelSystem.UNREAD's "UNREAD", returns null, so that label is never created.
         */
        internal suspend fun buildSystemLabel(payload: Response.Label, userId: String? = Gapi.currentUserId()): Label? = withContext(Dispatchers.Default) {
            if (userId == null) return@withContext null

            val label = Label(labelId = payload.id, name = payload.name, userId = userId)
            // Order values restart in each group. INBOX, SOCIAL and SPAM all get 0, so order ranks
            // a label only against others with the same type.
            when (label.labelId) {
                LabelSystem.INBOX.id -> {
                    label.order = 0
                    label.type = LabelType.OTHER.ordinal
                }
                LabelSystem.DRAFT.id -> {
                    label.order = 3
                    label.type = LabelType.OTHER.ordinal
                }
                LabelSystem.SENT.id -> {
                    label.order = 4
                    label.type = LabelType.OTHER.ordinal
                }

                LabelSystem.SOCIAL.id -> {
                    label.order = 0
                    label.type = LabelType.SYSTEM.ordinal
                }
                LabelSystem.UPDATES.id -> {
                    label.order = 1
                    label.type = LabelType.SYSTEM.ordinal
                }
                LabelSystem.FORUMS.id -> {
                    label.order = 2
                    label.type = LabelType.SYSTEM.ordinal
                }
                LabelSystem.PROMOTIONS.id -> {
                    label.order = 3
                    label.type = LabelType.SYSTEM.ordinal
                }

                LabelSystem.SPAM.id -> {
                    label.order = 0
                    label.type = LabelType.LESS_IMPORTANT.ordinal
                }
                LabelSystem.TRASH.id -> {
                    label.order = 1
                    label.type = LabelType.LESS_IMPORTANT.ordinal
                }
                else -> return@withContext null
            }
            return@withContext label
        }

        /**
         * For a user label, only a missing user id yields null. Unmatched names still come back,
         * typed USER or left at NONE.
         */
        internal suspend fun buildUserLabel(payload: Response.Label, userId: String? = Gapi.currentUserId()): Label? = withContext(Dispatchers.Default) {
            if (userId == null) return@withContext null

            val label = Label(labelId = payload.id, name = payload.name, userId = userId)

            // Only the payload's backgroundColor is copied, and the string is stored as given.
            // Without it the label keeps DEFAULT_COLOR. initForAdapter later parses this string.
            payload.color?.let {
                it.backgroundColor?.let {
                    label.color = it
                }
            }

            // Each Teltador name is promoted only when its plan feature is on. Otherwise it falls
            // through to the later branches. For example, "-Snoozed" with SNOOZING off does not
            // start with "Teltador", so it becomes a plain USER label. "Teltador/Shared/Mine" with
            // ASSIGNMENT off keeps type NONE through the Teltador branch below.
            if (label.name == TeltadorLabel.FOLLOW_UP.labelName && Plan.featureEnable(Plan.FeatureName.FOLLOWUP)) {
                label.order = 2
                label.type = LabelType.AUTOMATION.ordinal
            }
            else if (label.name == TeltadorLabel.SNOOZE.labelName && Plan.featureEnable(Plan.FeatureName.SNOOZING)) {
                label.order = 3
                label.type = LabelType.AUTOMATION.ordinal
            }
            else if (label.name == TeltadorLabel.UNASSIGNED.labelName && Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
                label.order = 0
                label.type = LabelType.TICKETING.ordinal
            }
            else if (label.name == TeltadorLabel.MINE.labelName && Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
                label.order = 1
                // MINE is the only label that gets an image. It uses the current user's picture
                // URL, which stays null when HomeActivity has no current user.
                label.imageUrl = HomeActivity.mCurrentUser?.user?.getPictureUrl()
                label.type = LabelType.TICKETING.ordinal
            }
            else if (label.name == TeltadorLabel.ASSIGNED.labelName && Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
                label.order = 2
                label.type = LabelType.TICKETING.ordinal
            }
            else if (label.name == TeltadorLabel.PENDING.labelName && Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
                label.order = 3
                label.type = LabelType.TICKETING.ordinal
            }
            else if (label.name == TeltadorLabel.CLOSED.labelName && Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
                label.order = 4
                label.type = LabelType.TICKETING.ordinal
            }
            // Label is shared
            else if (label.name.startsWith("Teltador/SharedLabel/") && Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
                label.isSharedLabel = true
                label.type = LabelType.SHARED_LABELS.ordinal
            }
            // Teltador labels keep their default type
            else if (label.name == "Teltador" || label.name.startsWith("Teltador/")) {}
            else {
                label.type = LabelType.USER.ordinal
            }
            return@withContext label
        }

        /**
         * Builds only ALL_MAIL, TRACKED and SCHEDULE. SETTINGS and SIGN_OUT are not built here and
         * return null like any other id.
         */
        internal suspend fun buildCustomLabel(payload: Response.Label, userId: String? = Gapi.currentUserId()): Label? = withContext(Dispatchers.Default) {
            if (userId == null) return@withContext null

            val label = Label(labelId = payload.id, name = payload.name, userId = userId)
            when (label.labelId) {
                ALL_MAIL -> {
                    label.order = 1
                    label.type = LabelType.OTHER.ordinal
                }
                TRACKED -> {
                    label.order = 1
                    label.type = LabelType.AUTOMATION.ordinal
                }
                SCHEDULE -> {
                    label.order = 0
                    label.type = LabelType.AUTOMATION.ordinal
                }
                else -> return@withContext null
            }
            return@withContext label
        }

        /**
         * Dispatches on the payload's type string. An unknown type leaves label null. Anything
         * thrown by a builder, including from the Plan checks, is logged with the payload and
         * turned into a null result rather than propagated.
         */
        suspend fun buildFromPayload(payload: Response.Label, userId: String? = Gapi.currentUserId()): Label? = withContext(Dispatchers.Default) {
            var label: Label? = null
            try {
                when (payload.type) {
                    "user" -> {
                        label = buildUserLabel(payload = payload, userId = userId)
                    }
                    "system" -> {
                        label = buildSystemLabel(payload = payload, userId = userId)
                    }
                    "custom" -> {
                        label = buildCustomLabel(payload = payload, userId = userId)
                    }
                    else -> {}
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "[;buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
            }
            return@withContext label
        }

        /**
         * Only these three ids count as custom. SETTINGS and SIGN_OUT are excluded even though
         * they are defined alongside them.
         */
        fun isCustomLabelId(labelId: String) = listOf(
            ALL_MAIL,
            SCHEDULE,
            TRACKED
        ).contains(labelId)

        const val ALL_MAIL = "ALL_MAIL"
        const val SCHEDULE = "SCHEDULE"
        const val TRACKED = "TRACKED"
        /**
         * SETTINGS and SIGN_OUT are matched as labelIds in getDisplayName and icon, but no builder
         * here produces them.
         */
        const val SETTINGS = "SETTINGS"
        const val SIGN_OUT = "SIGN_OUT"
        const val DEFAULT_COLOR = "#757575"
    }

    @Ignore override val identifier: Int = labelId.hashCode() + userId.hashCode()

    var color = DEFAULT_COLOR
    @ColumnInfo(name = "unread_count") var unreadCount: Int = 0
    /**
     * The enum ordinal is what gets stored. Reordering or inserting LabelType constants therefore
     * changes the meaning of rows already saved.
     */
    var type: Int = LabelType.NONE.ordinal
    /**
     * A label keeps 1 when no builder branch sets an order, which covers shared labels and USER
     * labels.
     */
    var order: Int = 1
    @ColumnInfo(name = "image_url") var imageUrl: String? = null
    /**
     * Both flags are nullable. Every check uses == true, so null behaves like false.
     */
    @ColumnInfo(name = "is_shared_label") var isSharedLabel: Boolean? = false
    @ColumnInfo(name = "is_shared_inbox") var isSharedInbox: Boolean? = false
    @ColumnInfo(name = "shared_label_id") var sharedLabelId: String? = null
    @ColumnInfo(name = "is_expanded") var isExpanded = false
    @Ignore var isCurrentLabel = false
    @Ignore var labels: List<Label> = listOf()
    @Ignore var isNested = false
    @Ignore var computedName: String? = null
    @Ignore var computedIcon: Drawable? = null
    @Ignore var computedIconColor: Int? = null

    /**
     * Each automation label maps to one settings toggle. TRACKED and SCHEDULE are matched by id,
     * the Teltador labels by exact name. A null settings object or any null step in the chain
     * counts as enabled, as do all other labels.
     */
    fun isEnabled(settings: Settings?): Boolean {
        return when {
            labelId == TRACKED -> settings?.firebaseSettings?.receipts?.enabled?.value ?: true
            labelId == SCHEDULE -> settings?.firebaseSettings?.schedule?.enabled?.value ?: true
            name == TeltadorLabel.SNOOZE.labelName -> settings?.firebaseSettings?.snooze?.enabled?.value ?: true
            name == TeltadorLabel.FOLLOW_UP.labelName -> settings?.firebaseSettings?.followup?.enabled?.value ?: true
            name == TeltadorLabel.SHARED.labelName -> settings?.firebaseSettings?.assignEmail?.enabled?.value ?: true
            else -> true
        }
    }

    /**
     * The computed fields must be filled here before anything reads them. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, so a malformed color from the payload
     * makes this call throw.
     */
    fun initForAdapter(context: Context) {
        this.computedName = getDisplayName(context = context)
        this.computedIcon = ContextCompat.getDrawable(context, icon)
        this.computedIconColor = getFormattedColor()
    }

    val isCustomLabel: Boolean get() = isCustomLabelId(labelId)

    /**
     * Parsing the stored string, e.g. DEFAULT_COLOR "#757575", gives an opaque ARGB Int.
     */
    private fun getFormattedColor() = Color.parseColor(color)

    fun getDisplayName(context: Context): String {
        return when {
            // Checked before the type so shared entries show the short name:
            // "Teltador/SharedLabel/Support" becomes "Support". A name without that prefix is
            // returned unchanged.
            isSharedInbox == true || isSharedLabel == true -> this.name.removePrefix("Teltador/SharedLabel/")
            // User labels show their raw name even if it matches a system id or Teltador name
            // below.
            type == LabelType.USER.ordinal -> this.name
            else -> {
                // System and custom ids are tried before Teltador names. A NONE-typed name with no
                // match, such as a Teltador label whose feature was off, shows its raw name.
                when {
                    this.labelId == LabelSystem.INBOX.id -> context.getString(R.string.inbox)
                    this.labelId == LabelSystem.DRAFT.id -> context.getString(R.string.drafts)
                    this.labelId == LabelSystem.SENT.id -> context.getString(R.string.sent)
                    this.labelId == LabelSystem.SOCIAL.id -> context.getString(R.string.social)
                    this.labelId == LabelSystem.UPDATES.id -> context.getString(R.string.updates)
                    this.labelId == LabelSystem.FORUMS.id -> context.getString(R.string.forums)
                    this.labelId == LabelSystem.PROMOTIONS.id -> context.getString(R.string.promotions)
                    this.labelId == LabelSystem.SPAM.id -> context.getString(R.string.spam)
                    this.labelId == LabelSystem.TRASH.id -> context.getString(R.string.bin)
                    this.labelId == ALL_MAIL -> context.getString(R.string.all_mail)
                    this.labelId == SCHEDULE -> context.getString(R.string.scheduled)
                    this.labelId == TRACKED -> context.getString(R.string.tracked)
                    this.labelId == Label.SETTINGS -> context.getString(R.string.settings)
                    this.labelId == Label.SIGN_OUT -> context.getString(R.string.sign_out)
                    this.name == TeltadorLabel.SHARED.labelName -> context.getString(R.string.shared)
                    this.name == TeltadorLabel.FOLLOW_UP.labelName -> context.getString(R.string.followup)
                    this.name == TeltadorLabel.SNOOZE.labelName -> context.getString(R.string.snoozed)
                    this.name == TeltadorLabel.UNASSIGNED.labelName -> context.getString(R.string.unassigned)
                    this.name == TeltadorLabel.MINE.labelName -> context.getString(R.string.mine)
                    this.name == TeltadorLabel.ASSIGNED.labelName -> context.getString(R.string.assigned)
                    this.name == TeltadorLabel.PENDING.labelName -> context.getString(R.string.pending)
                    this.name == TeltadorLabel.CLOSED.labelName -> context.getString(R.string.closed)
                    else -> this.name
                }
            }
        }
    }

    /**
     * isSharedLabel is checked before isSharedInbox, so a label with both flags set gets the
     * shared-label icon. The type and id/name checks follow the same order as getDisplayName, and
     * anything unmatched falls back to the plain label outline.
     */
    @get:DrawableRes val icon: Int get() {
        return when {
            isSharedLabel == true -> R.drawable.ic_shared_label
            isSharedInbox == true -> R.drawable.ic_shared_inbox
            type == LabelType.USER.ordinal -> R.drawable.ic_outline_label
            else -> {
                when {
                    this.labelId == LabelSystem.INBOX.id -> R.drawable.ic_inbox_black
                    this.labelId == LabelSystem.DRAFT.id -> R.drawable.ic_outline_insert_drive_file
                    this.labelId == LabelSystem.SENT.id -> R.drawable.ic_outline_send
                    this.labelId == LabelSystem.SOCIAL.id -> R.drawable.ic_group
                    this.labelId == LabelSystem.UPDATES.id -> R.drawable.ic_outline_outlined_flag
                    this.labelId == LabelSystem.FORUMS.id -> R.drawable.ic_outline_forum
                    this.labelId == LabelSystem.PROMOTIONS.id -> R.drawable.ic_outline_local_offer
                    this.labelId == LabelSystem.SPAM.id -> R.drawable.ic_alert_octagon_outline
                    this.labelId == LabelSystem.TRASH.id -> R.drawable.ic_trash_can_outline
                    this.labelId == ALL_MAIL -> R.drawable.ic_mail_outline
                    this.labelId == SCHEDULE -> R.drawable.ic_send_clock_outline
                    this.labelId == TRACKED -> R.drawable.ic_done_all
                    this.labelId == Label.SETTINGS -> R.drawable.ic_outline_settings
                    this.labelId == Label.SIGN_OUT -> R.drawable.ic_exit_to_app_black_o54_24dp
                    this.name == TeltadorLabel.SHARED.labelName -> R.drawable.ic_shared
                    this.name == TeltadorLabel.FOLLOW_UP.labelName -> R.drawable.ic_outline_notifications
                    this.name == TeltadorLabel.SNOOZE.labelName -> R.drawable.ic_snooze
                    this.name == TeltadorLabel.UNASSIGNED.labelName -> R.drawable.ic_unassigned
                    this.name == TeltadorLabel.MINE.labelName -> R.drawable.ic_small_notification
                    this.name == TeltadorLabel.ASSIGNED.labelName -> R.drawable.ic_outline_assignment_ind
                    this.name == TeltadorLabel.PENDING.labelName -> R.drawable.ic_outline_assignment_late
                    this.name == TeltadorLabel.CLOSED.labelName -> R.drawable.ic_outline_assignment_turned_in
                    else -> R.drawable.ic_outline_label
                }
            }
        }
    }

    /**
     * Only Follow-up, Mine and Scheduled have their own text. Every other label gets the generic
     * string followed by its display name, e.g. the nothing_in_label text plus " Inbox".
     */
    fun getThreadListEmptyStateText(context: Context): String {
        return when {
            name == TeltadorLabel.FOLLOW_UP.labelName -> context.getString(R.string.nothing_in_follow_up)
            name == TeltadorLabel.MINE.labelName -> context.getString(R.string.nothing_in_mine)
            labelId == SCHEDULE -> context.getString(R.string.nothing_in_scheduled)
            else -> "${context.getString(R.string.nothing_in_label)} ${getDisplayName(context = context)}"
        }
    }

    /**
     * Dedicated art exists only for the same three labels as the empty-state text. Null means
     * there is no label-specific image.
     */
    @get:DrawableRes val threadListEmptyStateIcon: Int? get() {
        return when {
            name == TeltadorLabel.FOLLOW_UP.labelName -> R.drawable.empty_followup
            name == TeltadorLabel.MINE.labelName -> R.drawable.empty_mine
            labelId == SCHEDULE -> R.drawable.empty_schedule
            else -> null
        }
    }

    /**
     * Names are compared exactly against a label's name. FOLLOW_UP sits under SNOOZE's path but
     * never matches the SNOOZE comparison.
     */
    enum class TeltadorLabel(val labelName: String) {
        SHARED("Teltador/Shared"),
        FOLLOW_UP("-Snoozed/Follow-up"),
        SNOOZE("-Snoozed"),
        UNASSIGNED("Teltador/Shared/Unassigned"),
        MINE("Teltador/Shared/Mine"),
        ASSIGNED("Teltador/Shared/Assigned"),
        PENDING("Teltador/Shared/Pending"),
        CLOSED("Teltador/Shared/Closed")
    }

    /**
     * Only the ordinal of each constant is persisted and compared, never the constant's name.
     */
    enum class LabelType {
        NONE,
        OTHER,
        AUTOMATION,
        TICKETING,
        SYSTEM,
        SHARED_LABELS,
        WORKSPACES,
        USER,
        LESS_IMPORTANT,
        ACTION,
        SHARED_INBOX
    }

    /**
     * UNREAD has no branch in buildSystemLabel, getDisplayName or icon.
     */
    enum class LabelSystem(val id: String) {
        INBOX("INBOX"),
        DRAFT("DRAFT"),
        SENT("SENT"),
        SOCIAL("CATEGORY_SOCIAL"),
        UPDATES("CATEGORY_UPDATES"),
        FORUMS("CATEGORY_FORUMS"),
        PROMOTIONS("CATEGORY_PROMOTIONS"),
        SPAM("SPAM"),
        TRASH("TRASH"),
        UNREAD("UNREAD")
    }

    /**
     * The labels list and computedIcon are assigned by reference, so the copy shares the same list
     * and Drawable objects as the original.
     */
    override fun copy(): Label {
        val label = Label(labelId = labelId, name = name, userId = userId)
        label.color = color
        label.unreadCount = unreadCount
        label.type = type
        label.order = order
        label.imageUrl = imageUrl
        label.isSharedLabel = isSharedLabel
        label.isSharedInbox = isSharedInbox
        label.sharedLabelId = sharedLabelId
        label.isCurrentLabel = isCurrentLabel
        label.labels = labels
        label.isNested = isNested
        label.computedName = computedName
        label.computedIcon = computedIcon
        label.computedIconColor = computedIconColor
        return label
    }

    /**
     * Equality compares the fields summed in the hash below, so two labels become unequal when unreadCount,
     * type, isCurrentLabel or isExpanded differ. Color, order, imageUrl and the computed fields
     * never take part.
     */
    override fun equals(other: Any?) = other is Label && other.name == name && other.userId == userId && other.labelId == labelId && other.unreadCount == unreadCount && other.type == type && other.isCurrentLabel == isCurrentLabel && other.isExpanded == isExpanded
    /**
     * Hashes the same seven fields that equals compares, by summing their hashes, so equal labels
     * always produce equal hashes.
     */
    override fun hashCode(): Int {
        return name.hashCode() + userId.hashCode() + labelId.hashCode() +
                unreadCount.hashCode() + type.hashCode() + isCurrentLabel.hashCode() +
                isExpanded.hashCode()
    }
}
