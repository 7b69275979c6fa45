/*
 * Models one live feed entry about a shared label or a shared inbox, either its creation or a
 * change in its approval, and stores it as columns with the acting person and the label owner
 * embedded under separate prefixes. buildFromPayload turns an API payload into an instance, or
 * null when a required part is missing or reading it throws. buildText picks a format string from
 * the event type, inbox versus label, whether the current user is the acting person and the share
 * count, then fills it with Formatter in the default locale. pictureUrlData, equals, hashCode and
 * clone all read the same constructor fields.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.PersonData
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.LiveFeedRepository
import java.util.Formatter
import java.util.Locale

class LiveFeedSharedLabelActivity(
    @ColumnInfo(name = "event_type") val eventType: String,
    @Embedded(prefix = "person_") val person: PersonData,
    @Embedded(prefix = "owner_") val owner: PersonData?,
    @ColumnInfo(name = "shared_label_name") val sharedLabelName: String,
    @ColumnInfo(name = "is_shared_inbox") val isSharedInbox: Boolean,
    @ColumnInfo(name = "shared_with_users_length") val sharedWithUsersLength: Int,
    val approval: String?
) : BaseLiveFeedActivity() {

    /**
     * The avatar follows the event type: the creator for a created event, the label owner for an
     * approval, and null for any other type. Null leaves pictureUrlData with an empty email and a
     * null name and picture.
     */
    private val personForAvatar: PersonData?
        get() = when (eventType) {
            LiveFeedRepository.LiveFeedActivityEventType.SHARED_LABEL_CREATED.type -> person
            LiveFeedRepository.LiveFeedActivityEventType.SHARED_LABEL_APPROVAL.type -> owner
            else -> null
        }

    /**
     * The triple holds email, name and picture URL in that order. Email falls back to "" so the
     * first element is never null, even when no person applies.
     */
    override val pictureUrlData: Triple<String?, String?, String?> get() {
        return personForAvatar.let {
            Triple(
                it?.email ?: "",
                it?.name,
                it?.pictureUrl
            )
        }
    }

    override fun buildText(context: Context): String {
        var text = ""
        var args: List<String?> = emptyList()

        // If eventType matches neither branch, text and args stay empty and buildText returns an
        // empty string.
        when {
            // SharedLabelCreated
            eventType == LiveFeedRepository.LiveFeedActivityEventType.SHARED_LABEL_CREATED.type -> {
                when {
                    isSharedInbox -> {
                        when {
                            // You shared the inbox
                            Gapi.currentUserId() == person.email -> {
                                when {
                                    // Only counts above 2 use the plural string, which gets the
                                    // count minus one. For example, sharedWithUsersLength 4 passes
                                    // "3". Counts 0, 1 and 2 use the singular string, which has no
                                    // number.
                                    sharedWithUsersLength > 2 -> {
                                        text = context.getString(R.string.livefeed_shared_inbox_created_you_plural)
                                        // The inbox plural passes the count before the label name,
                                        // while the label plural passes it after. The order of
                                        // args must match each resource string's placeholders, so
                                        // reordering one means editing the other.
                                        args = listOf((sharedWithUsersLength - 1).toString(), sharedLabelName)
                                    }
                                    else -> {
                                        text = context.getString(R.string.livefeed_shared_inbox_created_you)
                                        args = listOf(sharedLabelName)
                                    }
                                }
                            }
                            // Someone else shared the inbox
                            else -> {
                                when {
                                    sharedWithUsersLength > 2 -> {
                                        text = context.getString(R.string.livefeed_shared_inbox_created_other_plural)
                                        args = listOf(person.name, (sharedWithUsersLength - 1).toString(), sharedLabelName)
                                    }
                                    else -> {
                                        text = context.getString(R.string.livefeed_shared_inbox_created_other)
                                        args = listOf(person.name, sharedLabelName)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        when {
                            // You shared the label
                            Gapi.currentUserId() == person.email -> {
                                when {
                                    sharedWithUsersLength > 2 -> {
                                        text = context.getString(R.string.livefeed_shared_label_created_you_plural)
                                        args = listOf(sharedLabelName, (sharedWithUsersLength - 1).toString())
                                    }
                                    else -> {
                                        text = context.getString(R.string.livefeed_shared_label_created_you)
                                        args = listOf(sharedLabelName)
                                    }
                                }
                            }
                            // Someone else shared the label
                            else -> {
                                when {
                                    sharedWithUsersLength > 2 -> {
                                        text = context.getString(R.string.livefeed_shared_label_created_other_plural)
                                        args = listOf(person.name, sharedLabelName, (sharedWithUsersLength - 1).toString())
                                    }
                                    else -> {
                                        text = context.getString(R.string.livefeed_shared_label_created_other)
                                        args = listOf(person.name, sharedLabelName)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // SharedLabelApproval
            eventType == LiveFeedRepository.LiveFeedActivityEventType.SHARED_LABEL_APPROVAL.type -> {
                // The approval text is computed once and shared by all four approval branches. It
                // is empty when approval is null or not a known code.
                val approvalText = getApprovalText(context)
                when {
                    isSharedInbox -> {
                        when {
                            // You approve a shared inbox from someone else
                            Gapi.currentUserId() == person.email -> {
                                text = context.getString(R.string.livefeed_shared_inbox_approval)
                                // Owner can be null here, and its name then becomes "" so the
                                // placeholder still receives an argument.
                                args = listOf(approvalText, (owner?.name ?: ""), sharedLabelName)
                            }
                            // Someone else approved one of your shared inboxes
                            else -> {
                                text = context.getString(R.string.livefeed_shared_inbox_approval_owner)
                                args = listOf(person.name, approvalText, sharedLabelName)
                            }
                        }
                    }
                    else -> {
                        when {
                            // You approve a shared label from someone else
                            Gapi.currentUserId() == person.email -> {
                                text = context.getString(R.string.livefeed_shared_label_approval)
                                args = listOf(approvalText, (owner?.name ?: ""), sharedLabelName)
                            }
                            // Someone else approved one of your shared labels
                            else -> {
                                text = context.getString(R.string.livefeed_shared_label_approval_owner)
                                args = listOf(person.name, approvalText, sharedLabelName)
                            }
                        }
                    }
                }
            }
        }

        // Each format string's specifiers must match the count and order of args. A specifier with
        // no matching argument makes Formatter throw.
        return Formatter(StringBuilder(), Locale.getDefault())
            .format(text, *args.toTypedArray())
            .toString()
    }

    /**
     * Maps the raw approval code to a localized word. Null or any unlisted code gives "".
     */
    private fun getApprovalText(context: Context) = when (approval) {
        "revoke" -> context.getString(R.string.livefeed_shared_label_revoked)
        "approve" -> context.getString(R.string.livefeed_shared_label_approved)
        "pause" -> context.getString(R.string.livefeed_shared_label_paused)
        "resume" -> context.getString(R.string.livefeed_shared_label_resumed)
        "refuse" -> context.getString(R.string.livefeed_shared_label_refused)
        else -> ""
    }

    override val icon: Int get() = R.drawable.ic_shared_label

    override val iconColor: Int get() = R.color.grey_light_75

    fun clone(): LiveFeedSharedLabelActivity {
        // Person and owner are copied through their own clone; the strings and primitives are
        // passed as they are.
        return LiveFeedSharedLabelActivity(eventType, person.clone(), owner?.clone(), sharedLabelName, isSharedInbox, sharedWithUsersLength, approval)
    }

    override fun equals(other: Any?): Boolean {
        // as? yields null for any object that is not this class, including other live feed
        // activity types, so those compare unequal.
        val otherObject = other as? LiveFeedSharedLabelActivity

        return when {
            otherObject == null -> false
            // Equality compares each field that hashCode uses, so a field added to hashCode is added here too.
            otherObject.eventType == eventType &&
                otherObject.person == person &&
                otherObject.owner == owner &&
                otherObject.sharedLabelName == sharedLabelName &&
                otherObject.isSharedInbox == isSharedInbox &&
                otherObject.sharedWithUsersLength == sharedWithUsersLength &&
                otherObject.approval == approval -> true
            else -> false
        }
    }

    /**
     * The hash is the sum of the field hashes, so swapping two fields' values can give the same
     * hash. A null owner or approval adds 0, and Int addition wraps on overflow.
     */
    override fun hashCode(): Int {
        var hash = 0

        hash += eventType.hashCode()
        hash += person.hashCode()
        hash += owner?.hashCode() ?: 0
        hash += sharedLabelName.hashCode()
        hash += isSharedInbox.hashCode()
        hash += sharedWithUsersLength.hashCode()
        hash += approval?.hashCode() ?: 0

        return hash
    }

    companion object {
        private const val TAG = "[LiveFeedSharedLabelActivity]"

        /**
         * Event type, person and shared label are required; without any of them the result is
         * null. Owner may still come back null from PersonData.buildFromPayload. A missing
         * sharedWithUsersLength becomes 0, which selects the singular strings.
         */
        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedSharedLabelActivity? {
            return try {

                val eventType = payload.eventType
                val person = PersonData.buildFromPayload(payload.person)
                val sharedLabel = payload.sharedLabel

                // This return inside try leaves the function directly with the when result, and
                // the catch below covers any throw while building.
                return when {
                    eventType != null && person != null && sharedLabel != null -> LiveFeedSharedLabelActivity(
                        eventType,
                        person,
                        PersonData.buildFromPayload(sharedLabel.owner),
                        sharedLabel.name,
                        sharedLabel.shareInbox,
                        payload.sharedWithUsersLength ?: 0,
                        payload.approval
                    )
                    else -> null
                }
            } catch (throwable: Throwable) {
                // Any throwable is logged together with the whole payload, and the method returns
                // null instead of propagating the error.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${throwable.localizedMessage}", throwable)
                null
            }
        }
    }
}
