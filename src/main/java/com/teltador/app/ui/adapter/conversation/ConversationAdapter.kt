/*
 * Supplies a conversation screen's RecyclerView with a mixed list of status, presence, subject,
 * tag, collapsed-message and message items. updateListFromData prepares the messages on a
 * background dispatcher by initializing each one and flagging the last non-draft one, then hands
 * the list to the base adapter. getItemViewType maps each item class to an enum ordinal, and
 * onCreateViewHolder turns that ordinal into the matching holder. onBindViewHolder then casts the
 * holder back according to the item's type. Most holders receive messageViewListener, through
 * which row clicks reach the screen.
 */
package com.teltador.app.ui.adapter.conversation

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.thread.message.ConversationCollapsedMessages
import com.teltador.app.apis.model.thread.message.ConversationPresence
import com.teltador.app.apis.model.thread.message.ConversationStatus
import com.teltador.app.apis.model.thread.message.ConversationSubject
import com.teltador.app.apis.model.thread.message.ConversationTags
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import com.teltador.app.ui.adapter.viewholder.conversation.ConversationCollapsedMessagesViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.ConversationPresenceViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.ConversationStatusViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.ConversationSubjectViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.ConversationTagsViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.DraftViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.MessageViewHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Message adapter for the conversation
 **/
class ConversationAdapter : BaseRecyclerViewAdapter() {
    /**
     * Read in onCreateViewHolder, so holders receive whatever value it has when they are created;
     * set it before rows are created.
     */
    var messageViewListener: ConversationMessageViewListener? = null

    /**
     * Get the last item if it is a message.
     */
    fun getLastMessage(): Message? {
        // Null when the list is empty or ends in a non-message item, such as a trailing tags item.
        return getItems().lastOrNull() as? Message
    }

    suspend fun updateListFromData(
        context: Context,
        dataList: List<BaseListItem>,
        commitCallback: () -> Unit
    ) {
        // Per-message initialization runs on Dispatchers.Default, keeping it off the main thread;
        // the base update is also called from inside this block.
        withContext(Dispatchers.Default) {
            dataList.forEach {
                if (it is Message) {
                    it.initializeForAdapter(context)
                }
            }
            // Mark the last non-draft message
            dataList.lastOrNull {
                it is Message && it.isNotDraft()
            }?.also {
                (it as? Message)?.isLastMessage = true
            }
            // The explicit super call reaches the base overload, which takes no context.
            super.updateListFromData(dataList, commitCallback)
        }
    }

    /**
     * Message items split by their draft flag. Unmatched items get -1, and onCreateViewHolder has
     * no SUBJECT branch, so both -1 and SUBJECT create a subject holder in its else branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItemAtPosition(position)) {
            is ConversationStatus -> ConversationViewTypes.STATUS.ordinal
            is ConversationPresence -> ConversationViewTypes.PRESENCE.ordinal
            is ConversationSubject -> ConversationViewTypes.SUBJECT.ordinal
            is Message -> if (item.isDraft())
                ConversationViewTypes.DRAFT.ordinal
            else
                ConversationViewTypes.MESSAGE.ordinal
            is ConversationCollapsedMessages -> ConversationViewTypes.COLLAPSED_MESSAGES.ordinal
            is ConversationTags -> ConversationViewTypes.CONVERSATION_TAGS.ordinal
            else -> -1
        }
    }

    /**
     * Each branch must match a value returned by getItemViewType. DraftViewHolder and
     * ConversationSubjectViewHolder are created without the listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ConversationViewTypes.STATUS.ordinal ->
                ConversationStatusViewHolder(
                    parent,
                    messageViewListener
                )
            ConversationViewTypes.PRESENCE.ordinal ->
                ConversationPresenceViewHolder(
                    parent,
                    messageViewListener
                )
            ConversationViewTypes.MESSAGE.ordinal ->
                MessageViewHolder(
                    parent,
                    messageViewListener
                )
            ConversationViewTypes.DRAFT.ordinal ->
                DraftViewHolder(
                    parent,
                )
            ConversationViewTypes.COLLAPSED_MESSAGES.ordinal ->
                ConversationCollapsedMessagesViewHolder(
                    parent,
                    messageViewListener
                )
            ConversationViewTypes.CONVERSATION_TAGS.ordinal ->
                ConversationTagsViewHolder(
                    parent,
                    messageViewListener
                )
            else ->
                ConversationSubjectViewHolder(
                    parent
                )
        }
    }

    /**
     * Positions with no item are skipped. Holders are cast with as?, so a holder that does not
     * match its item leaves the row unbound instead of throwing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItemAtPosition(position)?.also { item ->
            when (item) {
                is ConversationStatus -> (holder as? ConversationStatusViewHolder)?.bind(item)
                is ConversationPresence -> (holder as? ConversationPresenceViewHolder)?.bind(item)
                is ConversationSubject -> (holder as? ConversationSubjectViewHolder)?.bind(item.subject)
                is Message -> {
                    // A message row may hold either holder type, because getItemViewType chose
                    // between them using the draft flag.
                    if (holder is MessageViewHolder) {
                        holder.bind(item)
                    } else {
                        (holder as? DraftViewHolder)?.bind(item)
                    }
                }
                is ConversationCollapsedMessages -> (holder as? ConversationCollapsedMessagesViewHolder)?.bind(item.messageCount)
                is ConversationTags -> (holder as? ConversationTagsViewHolder)?.bind(item)
            }
        }
    }

    /**
     * Ordinals serve as the view type numbers on both the create and type sides, so reordering the
     * entries keeps them consistent with each other.
     */
    private enum class ConversationViewTypes {
        // Info types
        STATUS,
        PRESENCE,
        SUBJECT,
        CONVERSATION_TAGS,

        // Message
        MESSAGE,
        DRAFT,
        COLLAPSED_MESSAGES,
    }

    /**
     * Callbacks from the conversation rows to the screen; holders created with messageViewListener
     * use it to report clicks.
     */
    interface ConversationMessageViewListener {
        /**
         * Detail action on the message is clicked.
         */
        fun onDetailClicked(messageId: String)

        /**
         * The message is clicked.
         */
        fun onMessageClicked(messageId: String)

        /**
         * Presence action on the message is clicked.
         */
        fun onPresenceClicked()

        /**
         * Status action on the message is clicked.
         */
        fun onStatusClicked()

        /**
         * A status change is clicked.
         */
        fun onStatusChangeClicked(status: ThreadAssignment.TicketStatus)

        /**
         * Tag action on the message is clicked.
         */
        fun onTagClicked()

        /**
         * Tag action on remove on the message is clicked.
         */
        fun onRemoveTagClicked(tagId: String)

        /**
         * Collapse messages is clicked.
         */
        fun onCollapsedMessagesClicked()
    }
}
