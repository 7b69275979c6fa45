/*
 * Keeps the one draft that the compose screen is editing, and turns its saves, sends and discards
 * into database writes plus WorkManager jobs keyed by the draft's uuid. The mutable `draft` field
 * is what every draft operation acts on. `openDraft` swaps in a server draft and points
 * `draftUuidInput` at its uuid, so `draftLiveData` follows it. Saving, sending and discarding each
 * hold `mDraftWorkLock`, write or delete the local draft and then cancel or enqueue its workers.
 * The remaining methods run repository lookups, presence calls and meeting-template fetching on
 * `Dispatchers.Default`.
 */
package com.teltador.app.ui.viewModel.compose

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.teltador.app.R
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.CcBccRule
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.thread.message.Attachment
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.PresenceRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.compose.CcBccRuleRepository
import com.teltador.app.repository.compose.DraftRepository
import com.teltador.app.repository.compose.MeetingRepository
import com.teltador.app.repository.compose.RecipientRepository
import com.teltador.app.repository.compose.SequenceRepository
import com.teltador.app.repository.compose.TemplateRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import com.teltador.app.worker.draft.DraftUploadWorker
import com.teltador.app.worker.draft.SendingDraftWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ComposeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every job is enqueued under the draft's uuid as a unique name, so a later enqueue with
     * REPLACE supersedes any unfinished work for the same draft.
     */
    private val mWorkManager: WorkManager = WorkManager.getInstance(application)
    /**
     * Starts as an empty draft and is reassigned only by `openDraft`; saves, sends and discards
     * use whichever draft this holds when they run, not when they were called.
     */
    var draft: Draft = Draft.buildEmpty()
    // A save still on its way when send is pressed would otherwise enqueue its upload after the
    // send chain, and REPLACE would drop the send: saves and the send take turns.
    private val mDraftWorkLock = Mutex()

    val currentUserLiveData: LiveData<CurrentUser?> = CurrentUserRepository.instance.getCurrentUserObservable()
    val settingsLiveData: LiveData<Settings> = SettingsRepository.instance.getOfCurrentUserObservable()
    val ccBccRulesLiveData: LiveData<List<CcBccRule>> = CcBccRuleRepository.instance.buildCcBccRulesLiveData()
    val recipientsLiveData: LiveData<List<Recipient>> = RecipientRepository.instance.getAllObservable()
    /**
     * Seeded with the empty draft's uuid, so `draftLiveData` observes that draft until `openDraft`
     * supplies another uuid.
     */
    private val draftUuidInput = MutableLiveData(draft.uuid)
    /**
     * `switchMap` drops the previous uuid's source when the input changes, so only the current
     * draft is observed.
     */
    val draftLiveData: LiveData<Draft?> = Transformations.switchMap(draftUuidInput) { uuid ->
        DraftRepository.instance.getByUuidObservable(uuid)
    }

    /**
     * `LiveData.value` may only be set on the main thread, hence the switch from the default
     * dispatcher.
     */
    private suspend fun setDraftUuidInput(uuid: String) = withContext(Dispatchers.Main) {
        draftUuidInput.value = uuid
    }

    suspend fun getSequenceById(sequenceId: String?) = withContext(Dispatchers.Default) {
        SequenceRepository.instance.getById(sequenceId)
    }

    suspend fun getTemplateById(templateId: String?) = withContext(Dispatchers.Default) {
        TemplateRepository.instance.getFromId(templateId)
    }

    /**
     * Does nothing when the thread can't be fetched, when the message or its legacy id or html is
     * missing, or when no draft id is found for that legacy id.
     */
    suspend fun openDraft(threadId: String, messageId: String?) = withContext(
        Dispatchers.Default
    ) {
        ThreadRepository.instance.fetchFullThread(threadId, false)?.let { thread ->
            val message = thread.getMessageWithId(messageId)
            val legacyMessageId = message?.messageId
            val html = message?.html
            if (message != null && legacyMessageId != null && html != null) {
                ThreadRepository.instance.findDraftId(legacyMessageId)?.also { draftId ->

                    var draft = DraftRepository.instance.getByDraftId(draftId)
                    val sequence = getSequenceById(draft?.sequenceId)
                    // Addressees, subject, body and attachments come from the server message,
                    // while tracking, labels, times, template and sequence come from the local
                    // draft, falling back to false, empty or null when there is none.
                    val payload = UpdateDraftPayload(
                        from = message.getSender(),
                        to = message.getTo(false),
                        cc = message.getCc(false),
                        bcc = message.getBcc(false),
                        subject = message.getSubject(),
                        messageHtml = html,
                        attachments = message.attachments ?: emptyList(),
                        isTracked = draft?.isTracked ?: false,
                        sendAndLabel = draft?.sendAndLabelAs ?: emptyList(),
                        scheduleTime = draft?.scheduleTime,
                        followUpTime = draft?.followUpTime,
                        templateId = draft?.templateId,
                        sequence = sequence,
                    )
                    // Without a local copy a new draft is built from the payload, otherwise the
                    // existing one keeps its local state and only its content is overwritten.
                    if (draft == null) {
                        draft = Draft.fromPayload(payload)
                    } else {
                        draft!!.updateContentWithPayload(payload)
                    }
                    // These links are set after either branch, so both a new and an existing draft
                    // end up tied to the server draft, thread and message.
                    draft!!.draftId = draftId
                    draft!!.threadId = threadId
                    draft!!.messageId = message.id
                    draft!!.inReplyTo = message.inReplyTo
                    draft!!.references = message.references
                    // The field and the observed uuid are switched together, so later saves and
                    // the screen's observer refer to the same draft.
                    this@ComposeViewModel.draft = draft!!
                    setDraftUuidInput(draft!!.uuid)
                }
            }
        }
    }

    /**
     * Runs in `GlobalScope`, so the send is still queued if the ViewModel is cleared right after
     * the call; the returned Job can be joined.
     */
    fun sentDraft(context: Context, payload: UpdateDraftPayload) = GlobalScope.launch(
        Dispatchers.Default
    ) { mDraftWorkLock.withLock {
        // The draft is marked for sending and saved before the work requests are built from it.
        prepareDraft(payload, forSending = true)
        DraftUploadWorker.cancelById(context, draft.uuid)
        SendingDraftWorker.cancelById(context, draft.uuid)

        // `willBeSentAfter = true` marks this upload as the first step of a send.
        val uploadRequest = DraftUploadWorker.buildWorkRequest(draft, willBeSentAfter = true)
        val sendingRequest = SendingDraftWorker.buildWorkRequest(draft)

        // Chained work: the send request starts only after the upload succeeds, and it is not run
        // if the upload fails or is cancelled.
        mWorkManager.beginUniqueWork(draft.uuid, ExistingWorkPolicy.REPLACE, uploadRequest)
            .then(sendingRequest)
            .enqueue()

        draft.setSendingState(context)
    } }

    /**
     * When `canBeUpdated()` is false, nothing is saved or enqueued; the caller suspends until the
     * upload is queued.
     */
    suspend fun updateOrCreateDraft(context: Context, payload: UpdateDraftPayload) =
        withContext(Dispatchers.Default) { mDraftWorkLock.withLock {
            if (draft.canBeUpdated()) {
                prepareDraft(payload)
                DraftUploadWorker.cancelById(context, draft.uuid)
                mWorkManager.enqueueUniqueWork(
                    draft.uuid,
                    ExistingWorkPolicy.REPLACE,
                    DraftUploadWorker.buildWorkRequest(draft)
                )
                // The state change follows the enqueue, so it reflects work that is already
                // scheduled.
                draft.setUpdatingState(context)
            }
        } }

    /**
     * Called only from inside `mDraftWorkLock`, so two writes of the same draft do not interleave.
     */
    private suspend fun prepareDraft(payload: UpdateDraftPayload, forSending: Boolean = false) =
        withContext(Dispatchers.Default) {
            draft.updateContentWithPayload(payload)
            // Sequence variables are only applied when the draft is about to be sent
            if (forSending) {
                draft.send = true
                draft.addTrackerIfRequire()
                // When the payload has no sequence, any previously stored filled variables are
                // cleared to an empty list.
                draft.variableFilledInSequence = payload.sequence?.variablesFilled ?: emptyList()
            }
            draft.saveInDb()
        }

    /**
     * Takes the same lock as saving, so a save that is still running finishes its upload enqueue
     * before the draft is deleted.
     */
    fun discardDraft(context: Context) = GlobalScope.launch(Dispatchers.Default) { mDraftWorkLock.withLock {
        draft.discarded = true
        DraftUploadWorker.cancelById(context, draft.uuid)
        ThreadRepository.instance.discardDraftFromDraft(draft)
        draft.deleteInDb()
    } }

    suspend fun getCurrentUser() = withContext(Dispatchers.Default) {
        CurrentUserRepository.instance.getCurrentUser()?.user
    }

    /**
     * The default argument is evaluated at call time, so it uses the thread id of the draft
     * current then.
     */
    fun registerPresence(threadId: String? = draft.threadId) = GlobalScope.launch(
        Dispatchers.Default
    ) {
        PresenceRepository.instance.registerWritingPresence(threadId)
    }

    fun removePresence() = GlobalScope.launch(Dispatchers.Default) {
        PresenceRepository.instance.removeWritingPresence(draft.threadId)
    }

    /**
     * Fetches the meeting template and then fills its placeholders; a null template yields null.
     */
    suspend fun getMeetingTemplate(context: Context, meetingTypeId: String) =
        withContext(Dispatchers.Default) {
            MeetingRepository.instance.fetchMeetingTemplate(meetingTypeId)
                .let {
                    replaceMeetingTemplateVariables(context, it)
                }
        }

    // Replaces the %%key%% placeholders of the template with localized strings
    private suspend fun replaceMeetingTemplateVariables(context: Context, html: String?) =
        withContext(Dispatchers.Default) {
            var content = html ?: return@withContext null
            // Each `%%key%%` is matched with both delimiters, so `%%seeMoreSlots%%` does not touch
            // `%%seeMoreSlotsDescription%%` and the order of pairs doesn't matter. For example,
            // every `%%minutes%%` becomes the localized `minutes` string. Placeholders not listed
            // stay as they are.
            listOf(
                "minutes" to R.string.minutes,
                "meetingHost" to R.string.meeting_host,
                "timezone" to R.string.timezone,
                "seeMoreSlotsDescription" to R.string.see_more_slots_description,
                "seeMoreSlots" to R.string.see_more_slots,
                "poweredBy" to R.string.powered_by,
                "noSlotAvailable" to R.string.no_slots_available
            ).forEach {
                content = content.replace("%%${it.first}%%", context.getString(it.second))
            }
            return@withContext content
        }

    /**
     * A snapshot of the editor's fields, used both to build a new draft and to overwrite an
     * existing one; the optional fields default to untracked, unlabeled, unscheduled and without
     * template or sequence.
     */
    data class UpdateDraftPayload(
        val from: Person,
        val to: List<Person>,
        val cc: List<Person>,
        val bcc: List<Person>,
        val subject: String,
        val messageHtml: String,
        val attachments: List<Attachment>,
        val isTracked: Boolean = false,
        val sendAndLabel: List<String> = emptyList(),
        val scheduleTime: TeltadorTimePickerDialog.Companion.TimePicked? = null,
        val followUpTime: TeltadorTimePickerDialog.Companion.TimePicked? = null,
        val templateId: String? = null,
        val sequence: Sequence? = null,
    )

    companion object {
        private const val TAG = "[ComposeViewModel]"
    }
}
