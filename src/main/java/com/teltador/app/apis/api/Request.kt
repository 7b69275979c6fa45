/*
 * Holds the request bodies the app's API calls send, as nested data classes grouped under one
 * object. Each class only carries fields, and several nest others, such as tracker, schedule and
 * post-processing bodies built from recipient, timer and sequence-variable types. Defaults on some
 * fields let callers leave out optional or fixed values.
 */
package com.teltador.app.apis.api

import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.features.compose.TrackerBuilder

object Request {

    data class SettingsRefresh(
        val version: Int,
        val versionCode: String,
        val timezone: String,
        val type: String
    )

    /**
     * The setting is typed as Any, so any value, from a primitive to a nested object, fits here
     * without a dedicated class per setting.
     */
    data class SettingsEditBody(
        val setting: Any
    )

    data class Avatars(
        val emails: List<String>,
        val size: Int,
        val uris: List<String>
    )

    data class RefreshTokenBody(
        val refreshToken: String
    )

    /**
     * threadId is a list despite its singular name, so one snooze body can cover several threads;
     * messageId and draftId default to null when the snooze is not tied to a message or draft.
     */
    data class CreateSnoozeBody(
        val threadId: List<String>,
        val action: String,
        val timer: com.teltador.app.apis.api.Request.SnoozeTimer,
        val created: Long,
        val ifnoreply: Boolean,
        val messageId: String? = null,
        val draftId: String? = null


    )

    data class DeleteSnoozeBody(
        val threadIds: List<String>,
    )

    /**
     * Has the same shape as Timer but is a separate type, so the two are not interchangeable where
     * one of them is required.
     */
    data class SnoozeTimer(
        val timestamp: Long
    )

    data class ShareBody(
        val threadId: String,
        val subject: String,
        val sharedEmail: String,
        val isSynced: Boolean
    )

    data class ConvertSharedEmailIdBody(
        val sharedEmailIds: List<String>
    )

    /**
     * Wraps NoteBody in a single note field, so the note's fields sit one level down in this body
     * rather than at its top level.
     */
    data class CreateNoteBody(
        val note: com.teltador.app.apis.api.Request.NoteBody
    )

    data class NoteBody(
        val threadId: String,
        val subject: String?,
        val body: String,
        val created: Long,
        val email: String,
        val pictureUrl: String,
        val firstName: String?,
        val lastName: String?,
        val shared: List<String>?,
        val mentioned: List<String>,
        val params: com.teltador.app.apis.api.Request.NoteParamsBody
    )

    /**
     * These fields travel inside each note body through its params field rather than at the top
     * level of the note.
     */
    data class NoteParamsBody(
        val includeSpamTrash: Boolean,
        val maxResult: Int,
        val q: String
    )

    data class MuteThreadBody(
        val threadId: String
    )

    data class ThreadsDataBody(
        val threadIds: List<String>
    )

    data class CloseTicketBody(
        val status: String
    )

    data class AssignBody(
        val threadId: String,
        val assigneeEmail: String
    )

    data class AssignOrCreateTagBody(
        val threadId: String,
        val tagName: String
    )

    data class UnTagBody(
        val threadId: String,
        val tagId: String
    )

    /**
     * One body carries every action for a message; each entry names its type and may carry params
     * of any shape, which default to null.
     */
    data class PostProcessingBody(
        val messageId: String,
        val actions: List<com.teltador.app.apis.api.Request.PostProcessingActionsBody>
    )

    /**
     * params is Any? so each action type can carry its own body, such as the send-and-label,
     * follow-up or sequence bodies below, or nothing at all.
     */
    data class PostProcessingActionsBody(
        val type: String,
        val params: Any? = null
    )

    /**
     * referer defaults to "Gmail" and isConfidential to false, so callers only pass them to
     * override those values.
     */
    data class PostProcessingTrackingBody(
        val id: String,
        val type: String,
        val draftId: String?,
        val threadId: String?,
        val messageId: String?,
        val subject: String,
        val from: com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient,
        val to: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val cc: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val bcc: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val created: String,
        val mute: Boolean,
        val recipients: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val referer: String = "Gmail",
        val isConfidential: Boolean = false

    )

    data class PostProcessingSendAndLabelBody(
        val labelIds: List<String>
    )

    data class PostProcessingFollowUpBody(
        val action: String,
        val draftId: String?,
        val ifnoreply: Boolean,
        val timer: com.teltador.app.apis.api.Request.Timer
    )

    data class Timer(
        val timestamp: Long
    )

    data class PostProcessingSequenceBody(
        val enrolledSequenceId: String,
        val recipients: List<TrackerBuilder.Companion.Recipient>,
        val variables: List<Sequence.Companion.VariableFilled>
    )

    /**
     * followUp is the only var in this object, so it can be set after the body is built; it stays
     * null when no follow-up is given, as do enrolledSequenceId by default.
     */
    data class CreateTrackerBody(
        val id: String,
        val type: String,
        val draftId: String?,
        val threadId: String?,
        val messageId: String?,
        val subject: String?,
        val created: String,
        val sendAndLabel: com.teltador.app.apis.api.Request.CreateTrackerSendAndLabelBody,
        val enrolledSequenceId: String? = null,
        val recipients: com.teltador.app.apis.api.Request.CreateTrackerRecipientsBody,
        val sequenceVariables: List<Sequence.Companion.VariableFilled> = emptyList(),
        var followUp: com.teltador.app.apis.api.Request.CreateTrackerFollowUpBody? = null,
        val mute: Boolean = false,
        val referer: String = "Gmail"
    )

    /**
     * all is a separate list beside to, cc and bcc, so whoever builds this body fills it; no field
     * here derives it from the other three.
     */
    data class CreateTrackerRecipientsBody(
        val all: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val to: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val cc: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val bcc: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>
    )

    data class CreateTrackerSendAndLabelBody(
        val state: Boolean,
        val labelIds: List<String>
    )

    data class CreateTrackerFollowUpBody(
        val action: String,
        val draftId: String?,
        val ifnoreply: Boolean,
        val state: Boolean,
        val timer: com.teltador.app.apis.api.Request.Timer
    )

    /**
     * options is a list of Any and defaults to empty, so a schedule can carry option objects of
     * mixed types or none at all.
     */
    data class CreateScheduleBody(
        val draftId: String?,
        val threadId: String?,
        val messageId: String?,
        val labels: List<String>,
        val linkTracked: Boolean,
        val tracked: Boolean,
        val snoozed: Boolean,
        val ifnoreply: Boolean,
        val timer: com.teltador.app.apis.api.Request.Timer,
        val options: List<Any> = emptyList<Any>()
    )

    data class CreateScheduleSequenceOptionBody(
        val sequenceId: String,
        val scheduledPostProcess: String,
        val recipients: List<com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient>,
        val variables: List<Sequence.Companion.VariableFilled>
    )

    data class RegistrationTokenBody(
        val registrationToken: String,
        val type: String
    )

    data class PresenceBody(
        val threadId: String,
        val type: String,
        val action: String
    )

    data class PutProfileBody(
        val size: String,
        val role: String,
        val interest: Int,
        val gsuiteAdmin: Boolean
    )

    data class LogoutBody(
        val refreshToken: String,
        val comingFrom: String
    )
}
