/*
 * Holds one mail conversation for a user as a Room row keyed by thread id plus user email,
 * carrying its messages and list-display state in fields that Room ignores. Constructing a Thread
 * loads its messages from MessageRepository, and initialize later fills in the derived fields once
 * per instance. Sender text, label lists and draft checks are all read from the message list,
 * which sortMessages keeps in ascending received order. Changes are written back through
 * ThreadRepository in save, which updateImageUrl also calls after fetching avatars.
 */
package com.teltador.app.apis.model.thread

import android.content.Context
import android.text.Spanned
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.sharing.Assignee
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.apis.model.user.Note
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.AvatarsRepository
import com.teltador.app.repository.thread.MessageRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.viewModel.ThreadListViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The same thread id can exist under several accounts, and deleting the owning User row deletes
 * its threads through the cascade.
 */
@Entity(tableName = "thread", primaryKeys = ["id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["id", "user_id"], name = "idx_thread_id", unique = true), Index(value = ["user_id"], name = "idx_thread_fk")])
class Thread(
    @ColumnInfo(name = "user_id") var userId: String,
    var id: String,
    @ColumnInfo(name = "history_id") var historyId: Int,
) : BaseListItem() {
    @Ignore override val identifier = id.hashCode()

    @Ignore var messages: List<Message> = listOf()
    @ColumnInfo(name = "has_attachment") var hasAttachment = false
    @ColumnInfo(name = "image_url") var imageUrl: String? = null
    var format: String? = ThreadFormat.METADATA.format
    @ColumnInfo(name = "received_date") var receivedDate: Long? = null
    var query: String? = null
    @Ignore var isShared = false
    @Ignore var assignee: Assignee? = null
    @Ignore var notes: List<Note>? = null
    @Ignore var trackerCount: Int? = null
    @Ignore var isBundled = false

    @Ignore var isInitialized: Boolean = false
    @Ignore var bulkType: ThreadListViewModel.BulkThreadTypes? = null

    /**
     * Field initializers run before this block, so notes is null and messages is empty here, which
     * means every construction, copy included, loads messages from the repository by id.
     */
    init {
        if (notes == null) notes = listOf()

        if (messages.isEmpty()) {
            messages = MessageRepository.getInstance().getMessages(id) ?: emptyList()
            sortMessages()
        }
    }

    /**
     * Runs only once per instance, on the Default dispatcher. A null email returns before the flag
     * is set, so a later call can still initialize the thread.
     */
    suspend fun initialize(initForConversation: Boolean, userEmail: String? = Gapi.currentUserId()) {
        withContext(Dispatchers.Default) {
            if (isInitialized || userEmail == null) return@withContext

            isInitialized = true
            userId = userEmail

            hasAttachment = messages.any { it.hasAttachment() }

            messages.forEach {
                it.initialize(initForConversation, userEmail)
            }

            sortMessages()

            // Read after sorting, so it comes from the latest non-draft message, or from the
            // latest message when all are drafts.
            receivedDate = lastMessage?.formattedReceivedDate
        }
    }

    // Last message that is not a draft, otherwise the last message at all
    val lastMessage: Message? get() {
        return messages.lastOrNull { !it.haveLabelId(Label.LabelSystem.DRAFT.id) } ?: messages.lastOrNull()
    }

    fun getMessageWithId(messageId: String?): Message? {
        // Falls back to the first message when no id matches or messageId is null, and returns
        // null only when the thread has no messages.
        return messages.firstOrNull { it.id == messageId } ?: messages.firstOrNull()
    }

    fun getAllSendersString(context: Context): Spanned {
        val draftText = "<font color=\"#FC003A\">${context.getString(R.string.draft)}</font>"

        val draftSchedule = "<font color=\"#FC003A\">${context.getString(R.string.draft_scheduled)}</font>"

        // With a single message, a scheduled draft takes priority over a plain draft, and
        // otherwise the trimmed sender name is shown.
        if (messages.size == 1) {
            val message = messages.firstOrNull()
            if (message != null) {
                return Helper.fromHtml(
                    when {
                        message.isScheduled -> {
                            draftSchedule
                        }
                        message.isDraft() -> {
                            draftText
                        }
                        else -> {
                            (message.getSender().displayName ?: "").trim()
                        }
                    }
                )
            }
        }

        val hasSeveralMessages = messages.size > 1

        // Duplicates are removed before joining with ", ", so messages from A, A and then a draft
        // produce "A, " followed by the red draft label. An empty thread gives an empty string.
        val result = messages
            .map { message ->
                if (message.isScheduled) draftSchedule
                else if (message.isDraft()) draftText
                else message.getSender(false).getDisplayName(hasSeveralMessages)
            }.distinct()
            .joinToString()

        return Helper.fromHtml(result)
    }

    private fun sortMessages() {
        // The sort is ascending, and a null date sorts before any non-null date.
        messages = messages.sortedBy { it.formattedReceivedDate }
    }

    suspend fun addLabelIds(labelIds: List<String>) {
        withContext(Dispatchers.Default) {
            messages.forEach { message ->
                val messageLabelIds = (message.labelIds ?: listOf()).toMutableList()
                messageLabelIds.addAll(labelIds)
                // distinct keeps the first occurrence, so existing labels [A, B] plus new [B, C]
                // become [A, B, C].
                message.labelIds = messageLabelIds.distinct().toMutableList()
            }
        }
    }

    suspend fun save() {
        withContext(Dispatchers.Default) {
            ThreadRepository.instance.insertOrUpdateAll(listOf(this@Thread))
        }
    }

    fun getAllLabelIds(): List<String> {
        // Duplicates across messages are kept here.
        return messages.flatMap { it.labelIds ?: listOf() }
    }

    /**
     * The copy gets the same messages list reference, not a new list. isInitialized is not copied,
     * so the copy starts uninitialized.
     */
    override fun copy(): Thread =
        Thread(userId, id, historyId).also {
            it.messages = messages
            it.hasAttachment = hasAttachment
            it.imageUrl = imageUrl
            it.format = format
            it.receivedDate = receivedDate
            it.query = query
            it.isShared = isShared
            it.assignee = assignee
            it.notes = notes ?: listOf()
            it.trackerCount = trackerCount
            it.isBundled = isBundled
            it.bulkType = bulkType
        }

    override fun equals(other: Any?): Boolean {
        val o = other as? Thread
        // Two threads are equal when their summed hash codes match, so any field change, messages
        // included, changes equality.
        return o != null && o.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        // Null fields contribute 0 through Kotlin's nullable hashCode, and the Int sum wraps on
        // overflow.
        return userId.hashCode() +
            id.hashCode() +
            historyId +
            messages.hashCode() +
            hasAttachment.hashCode() +
            imageUrl.hashCode() +
            format.hashCode() +
            receivedDate.hashCode() +
            query.hashCode() +
            isShared.hashCode() +
            assignee.hashCode() +
            notes.hashCode() +
            trackerCount.hashCode() +
            isBundled.hashCode() +
            bulkType.hashCode()
    }

    fun hasMessageId(messageId: String): Boolean {
        return messages.any { it?.id == messageId }
    }

    fun haveOpens(): Boolean {
        // A null count is treated as no opens.
        return (trackerCount ?: 0) > 0
    }

    fun isDraft(): Boolean {
        // Only a one-message thread counts as a draft, even when several of its messages are
        // drafts.
        return messages.size == 1 && messages.first().isDraft()
    }

    fun haveNote(): Boolean {
        return notes.isNullOrEmpty().not()
    }

    suspend fun updateImageUrl() = withContext(Dispatchers.Default) {
        // Avatars for the thread are fetched first, then for each message, and only then is the
        // thread saved.
        AvatarsRepository.instance.fetchAvatarsFromThreads(listOf(this@Thread), false) {
            AvatarsRepository.instance.fetchAvatarsFromMessages(messages) {
                save()
            }
        }
    }

    fun filterTrashedMessages(isTrashedLabel: Boolean) {
        // Passing true keeps only trashed messages, and false keeps only messages that are not
        // trashed.
        messages = messages.filter { it?.isTrashed() == isTrashedLabel }
    }

    enum class ThreadFormat(val format: String) {
        FULL("full"),
        METADATA("metadata"),
        MINIMAL("minimal")
    }

    companion object {
        private const val TAG = "[Thread]"
    }
}
