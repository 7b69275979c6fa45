/*
 * Sequence is a Room row for one mail sequence per user, shown as a list item and turned into a
 * sendable template. Server payloads give only the id, name and draft flag.
 * loadFullVariableIfNeeded then fetches the sender, recipients, text and variable names once,
 * marks the row full and saves it. toTemplate builds and caches a Template from those fields.
 * buildVariables stores the filled variables that the two request builders send, so it must
 * succeed before they are called.
 */
package com.teltador.app.apis.model.compose

import androidx.fragment.app.FragmentManager
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index

import com.teltador.app.apis.api.Request
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.user.User
import com.teltador.app.features.compose.TrackerBuilder
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.compose.SequenceRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The composite key lets the same sequence id exist once per user; user_id points at the user's
 * email, so deleting that user row also deletes their sequences.
 */
@Entity(tableName = "sequence", primaryKeys = ["sequence_id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_sequence_fk")])
class Sequence(
    @ColumnInfo(name = "sequence_id") val sequenceId: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val name: String,
    @ColumnInfo(name = "is_draft") val isDraft: Boolean
) : BaseListItem() {
    /**
     * These detail fields stay null until a full fetch succeeds; isFull records that they were
     * loaded.
     */
    private var from: String? = null
    @ColumnInfo(name = "is_full") var isFull: Boolean = false
    private var cc: List<String>? = null
    private var bcc: List<String>? = null
    private var subject: String? = null
    private var message: String? = null
    private var signature: Boolean? = null
    private var tracked: Boolean? = null
    private var variables: List<String>? = null

    /**
     * This is not stored in the table, and it stays an empty list until buildVariables succeeds.
     */
    @Ignore var variablesFilled = listOf<VariableFilled>()


    /**
     * This is built only from the two key columns, so it stays the same when the details load or
     * change.
     */
    @Ignore override val identifier = sequenceId.hashCode() + userId.hashCode()

    fun getFrom() = from

    fun setFrom(value: String?) {
        from = value
    }

    fun getCc() = cc

    fun setCc(value: List<String>?) {
        cc = value
    }

    fun getBcc() = bcc

    fun setBcc(value: List<String>?) {
        bcc = value
    }

    fun getSubject() = subject

    fun setSubject(value: String?) {
        subject = value
    }

    fun getMessage() = message

    fun setMessage(value: String?) {
        message = value
    }

    fun getSignature() = signature

    fun setSignature(value: Boolean?) {
        signature = value
    }

    fun getTracked() = tracked
    fun setTracked(value: Boolean?) {
        tracked = value
    }

    fun getVariables() = variables

    fun setVariables(value: List<String>?) {
        variables = value
    }

    /**
     * A null response changes nothing and leaves isFull false, so a later call fetches again. The
     * response alias becomes from and its body becomes message. isFull is set before save, so the
     * stored row keeps the flag.
     */
    suspend fun loadFullVariableIfNeeded() = withContext(Dispatchers.Default) {
        if (isFull) return@withContext

        val fullSequence: Response.FullSequenceActionEmailResponse? =
            SequenceRepository.instance.fetchFullSequence(sequenceId)
        if (fullSequence != null) {
            from = fullSequence.alias
            cc = fullSequence.cc
            bcc = fullSequence.bcc
            subject = fullSequence.subject
            message = fullSequence.body
            signature = fullSequence.signature
            tracked = fullSequence.tracked
            variables = fullSequence.variables
            isFull = true

            save()
        }
    }

    /**
     * This cache is not persisted, and setter calls made after it is built do not change it.
     */
    @Ignore private var template: Template? = null

    // Built once and cached; needs a sender (own alias or the current user)
    fun toTemplate(): Template? {
        // If there is no alias and no current user, this returns null without caching, so a later
        // call can still build the template.
        val defaultUserFrom = from ?: Gapi.currentUserId()
        val cc = cc.orEmpty()
        val bcc = bcc.orEmpty()
        if (template == null && defaultUserFrom != null) {
            // A null signature becomes true and missing text becomes an empty string; the template
            // has no recipients or labels.
            template = Template(
                id = sequenceId,
                userId = userId,
                name = name,
                isShared = false,
                category = "",
                hashtag = "",
                body = message.orEmpty(),
                from = defaultUserFrom,
                send = false,
                signature = signature ?: true,
                subject = subject.orEmpty(),
                to = emptyList(),
                labelIds = emptyList(),
                cc = cc,
                bcc = bcc
            )

            template!!.isSequence = true
            // Each variable name maps to an empty value, and repeated names collapse into one key:
            // ["first","first","company"] gives {first="", company=""}.
            template!!.variables = variables.orEmpty().associateWith { "" }.toMutableMap()
            template!!.isTracked = tracked
        }

        return template
    }

    /**
     * This returns false without touching variablesFilled when there is no template or when
     * getVariablesFilled returns null.
     */
    suspend fun buildVariables(fragmentManager: FragmentManager): Boolean = withContext(Dispatchers.Default) {
        val template = toTemplate() ?: return@withContext false

        val variables = template.getVariablesFilled(fragmentManager) ?: return@withContext false
        variablesFilled = variables

        return@withContext true
    }

    /**
     * This sends whatever variablesFilled holds at call time, which is an empty list if
     * buildVariables has not succeeded.
     */
    fun buildPostProcessingAction(to: List<TrackerBuilder.Companion.Recipient>): Request.PostProcessingSequenceBody {
        return Request.PostProcessingSequenceBody(sequenceId, to, variablesFilled)
    }

    /**
     * This has the same dependency on variablesFilled, with the option type fixed to
     * "scheduled_sequence".
     */
    fun buildScheduleOption(to: List<TrackerBuilder.Companion.Recipient>): Request.CreateScheduleSequenceOptionBody {
        return Request.CreateScheduleSequenceOptionBody(sequenceId, "scheduled_sequence", to, variablesFilled)
    }

    /**
     * The repository insert runs on the Default dispatcher, and it is also called after each
     * successful full load.
     */
    suspend fun save() {
        withContext(Dispatchers.Default) {
            SequenceRepository.instance.insert(this@Sequence)
        }
    }

    companion object {
        private const val TAG = "[Sequence]"

        data class VariableFilled(
            val name: String,
            val value: String
        )

        /**
         * The row is owned by the signed-in user. This returns null when no user id is available,
         * or logs and returns null if building throws. Only isDraft == 1 counts as a draft; 0 or 2
         * give false.
         */
        fun buildFromPayload(payload: Response.SequenceResponse): Sequence? {
            return try {
                Gapi.currentUserId()?.let {
                    Sequence(payload.sequenceId, it, payload.name, payload.isDraft == 1)
                }
            } catch (ex: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${ex.localizedMessage}", ex)
                null
            }
        }

        /**
         * Payloads that yield null are skipped, so the result can be shorter than the input, but
         * it keeps the input order.
         */
        fun buildFromPayloads(payloads: List<Response.SequenceResponse>): List<Sequence> {
            val sequences = mutableListOf<Sequence>()

            for (response in payloads) buildFromPayload(response)?.let { sequences.add(it) }

            return sequences
        }
    }

    /**
     * The copy shares the same list, template and variablesFilled objects instead of rebuilding
     * them.
     */
    override fun copy(): Sequence {
        val item = Sequence(sequenceId, userId, name, isDraft)
        item.isFull = isFull
        item.setFrom(getFrom())
        item.setCc(getCc())
        item.setBcc(getBcc())
        item.setSubject(getSubject())
        item.setMessage(getMessage())
        item.setSignature(getSignature())
        item.setTracked(getTracked())
        item.setVariables(getVariables())
        item.template = template
        item.variablesFilled = variablesFilled

        return item
    }

    /**
     * All persisted columns are compared, but the cached template and variablesFilled are not.
     */
    override fun equals(other: Any?): Boolean {
        val item = (other as? Sequence) ?: return false

        return item.sequenceId == sequenceId &&
            item.userId == userId &&
            item.name == name &&
            item.isDraft == isDraft &&
            item.isFull == isFull &&
            item.from == from &&
            item.cc == cc &&
            item.bcc == bcc &&
            item.subject == subject &&
            item.message == message &&
            item.signature == signature &&
            item.tracked == tracked &&
            item.variables == variables
    }

    /**
     * Field hashes are summed, and each null field adds 0.
     */
    override fun hashCode(): Int {
        return super.hashCode() +
            sequenceId.hashCode() +
            userId.hashCode() +
            name.hashCode() +
            isDraft.hashCode() +
            isFull.hashCode() +
            (from?.hashCode() ?: 0) +
            (cc?.hashCode() ?: 0) +
            (bcc?.hashCode() ?: 0) +
            (subject?.hashCode() ?: 0) +
            (message?.hashCode() ?: 0) +
            (signature?.hashCode() ?: 0) +
            (tracked?.hashCode() ?: 0) +
            (variables?.hashCode() ?: 0)
    }
}
