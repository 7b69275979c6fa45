/*
 * Shows one mail thread as a scrolling conversation tab with a reply button, header rows for
 * ticket status, presence, subject and tags, then the messages. Once the view exists and a thread
 * id is set, four view-model live data streams are combined, and each emission runs onDataChange,
 * which waits for the previous run before filtering and decorating messages and passing them to
 * updateAdapter to rebuild the list. Per-message detail and expand toggles and the collapse flag
 * live in the fragment and are reapplied on every run. Adapter callbacks change them and rerun
 * onDataChange with the latest live data values, and after each rebuild prepareDisplay refreshes
 * the reply icon.
 */
package com.teltador.app.ui.fragment.conversation

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.apis.model.thread.message.ConversationCollapsedMessages
import com.teltador.app.apis.model.thread.message.ConversationPresence
import com.teltador.app.apis.model.thread.message.ConversationStatus
import com.teltador.app.apis.model.thread.message.ConversationSubject
import com.teltador.app.apis.model.thread.message.ConversationTags
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.features.ThreadActions
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.helpers.extension.toCopy
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.app.ui.adapter.conversation.ConversationAdapter
import com.teltador.app.ui.dialog.PresenceDialog
import com.teltador.app.ui.dialog.conversation.SelectTicketTagDialog
import com.teltador.app.ui.dialog.sharing.ConversationHistoryDialog
import com.teltador.app.ui.viewModel.conversation.ConversationViewModel
import kotlinx.android.synthetic.main.fragment_tab_conversation.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * threadId goes to TabFragment; mCurrentLabelId decides whether trashed or non-trashed messages
 * are shown, defaulting to the inbox label.
 */
class ConversationTabFragment(
    threadId: String? = null,
    private val mCurrentLabelId: String = Label.LabelSystem.INBOX.id
) : TabFragment(threadId), ConversationAdapter.ConversationMessageViewListener {
    /**
     * Invoked with true from onResume and false from onPause.
     */
    private var mOnFragmentVisibilityChange: ((isVisible: Boolean) -> Unit)? = null
    private var mSnackbarManager: SnackbarManager? = null
    /**
     * When true, onDataChange stops before touching the list; onCreateView resets it to false.
     */
    var willBeFinished: Boolean = false
    override var title: Int = R.string.tab_thread
    override val icon: Int = R.drawable.ic_email_variant
    /**
     * Created once per fragment instance and reused if the view is recreated; its listener and
     * scope are set in onActivityCreated.
     */
    var mConversationAdapter = ConversationAdapter()
    private var mFirstUpdate = true
    /**
     * Starts true so threads with more than three non-draft messages hide their middle; only the
     * collapsed row's click sets it false, and nothing here sets it back.
     */
    private var mCollapseMessages = true
    /**
     * Last accepted message list, used as the fallback when an incoming list is not fully loaded.
     */
    var mMessages = listOf<Message>()
    /**
     * Ids toggled by adapter clicks and reapplied to every message on each run.
     */
    var mShowDetailsForMessageIds = listOf<String>()
    var mExpandForMessageIds = listOf<String>()
    /**
     * Cancelled before being replaced, so only one collector of the combined flow runs at a time.
     */
    private var mDataCollectJob: Job? = null
    /**
     * The latest onDataChange job; each new run joins it first so runs never overlap.
     */
    private var mDataChangeJob: Job? = null

    /**
     * Lazy, so the view model is fetched from this fragment's provider on first use.
     */
    private val mConversationViewModel by lazy { ViewModelProvider(this).get(ConversationViewModel::class.java) }

    fun onFragmentVisibilityChange(callback: (isVisible: Boolean) -> Unit) {
        mOnFragmentVisibilityChange = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reset before inflation so data changes after a view recreation are not skipped.
        willBeFinished = false
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_tab_conversation, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        fabReply?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        fabReply?.setOnClickListener { openCompose() }

        context?.let {
            // initializeView sets a fresh layout manager again when it attaches the adapter.
            rvConversation?.layoutManager = RecyclerViewLinearLayout(it)
            mSnackbarManager = SnackbarManager(it, flConversation)
        }

        // Streams start only when a thread id exists and the view has been created.
        mThreadId?.takeIf { view != null }?.also { threadId ->
            mConversationViewModel.fetchTicketActivities(threadId)
            mConversationViewModel.setThreadId(threadId)
            mDataCollectJob?.cancel()
            // combine emits only after all four flows have produced a value, then on any later
            // change, passing the latest of each. The transform only launches a job and returns at
            // once, so serialisation comes from mDataChangeJob, not from the flow.
            mDataCollectJob = combine(
                flow = mConversationViewModel.messageLiveData.asFlow(),
                flow2 = mConversationViewModel.threadAssignmentLiveData.asFlow(),
                flow3 = mConversationViewModel.lastStatusTicketActivityLiveData.asFlow(),
                flow4 = mConversationViewModel.presenceLiveData.asFlow(),
                transform = ::onDataChange
            ).launchIn(mConversationViewModel.viewModelScope)
            mConversationViewModel.startAssignmentRealtime(threadId, false)
            mConversationViewModel.startPresenceRealtime(threadId)
        }
        // The adapter reports clicks back to this fragment and runs its work in the view model's
        // scope.
        mConversationAdapter.also {
            it.messageViewListener = this
            it.scope = mConversationViewModel.viewModelScope
        }
    }

    /**
     * Runs the full-thread load off the main thread and suspends until its job completes.
     */
    override suspend fun loadData(threadId: String) {
        withContext(Dispatchers.Default) {
            mConversationViewModel.loadFullThread(threadId).join()
        }
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)
            ?.trackScreen(TeltadorApplication.GAScreen.ConversationTabFragment)
        mFirstUpdate = true
        super.onResume()
        mOnFragmentVisibilityChange?.invoke(true)
    }

    override fun onPause() {
        super.onPause()
        mOnFragmentVisibilityChange?.invoke(false)
    }

    /**
     * Does the setup only the first time, while no adapter is attached; view changes are switched
     * to Main.
     */
    override suspend fun initializeView() {
        withContext(Dispatchers.Default) {
            if (rvConversation?.adapter == null) {
                withContext(Dispatchers.Main) {
                    context?.also {
                        rvConversation?.also { rv ->
                            rv.layoutManager = RecyclerViewLinearLayout(it)
                            rv.isNestedScrollingEnabled = false
                            // No item animator, so list rebuilds appear without change animations.
                            rv.itemAnimator = null
                            rv.adapter = mConversationAdapter
                        }
                    }
                }
                updateVisibility()
                prepareDisplay()
            }
        }
    }

    /**
     * Defaults read the current live data values, which lets click handlers call onDataChange()
     * with no arguments.
     */
    private fun onDataChange(
        messages: List<Message>? = mConversationViewModel.messageLiveData.value,
        threadAssignment: ThreadAssignment? = mConversationViewModel.threadAssignmentLiveData.value,
        ticketActivity: TicketActivity? = mConversationViewModel.lastStatusTicketActivityLiveData.value,
        presences: List<PresenceRealtime>? = mConversationViewModel.presenceLiveData.value
    ) : Job {
        // Captured before launch so the new job waits for whatever run was current when this call
        // was made.
        val previousJob = mDataChangeJob
        return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
            previousJob?.join()
            // The incoming list is used only if every message is fully loaded and initialises; all
            // stops at the first failure, and an empty list passes.
            var msgList = if (messages != null && messages.all { msg -> msg.isFullyLoaded() && msg.initializeForConversation() }) {
                messages
            } else {
                mMessages
            }

            if (willBeFinished) {
                return@launch
            }
            // The fallback list may itself be incomplete, in which case nothing is rendered.
            if (!msgList.all { msg -> msg.isFullyLoaded() && msg.initializeForConversation() }) {
                return@launch
            }

            // Under the trash label only trashed messages remain; under any other label only
            // non-trashed ones.
            msgList = msgList.filter {
                if (mCurrentLabelId == Label.LabelSystem.TRASH.id)
                    it.isTrashed()
                else
                    !it.isTrashed()
            }
            if (msgList.any { it.isUnread() }) {
                makeThreadAsRead()
            }

            // Toggles are reapplied from the id lists, then the last message is forced expanded
            // whatever its toggle.
            msgList.forEach {
                it.showDetail = mShowDetailsForMessageIds.contains(it.id)
                it.isExpanded = mExpandForMessageIds.contains(it.id)
            }
            msgList.lastOrNull()?.isExpanded = true
            // Stored through toCopy, keeping only Message items, for the next run's fallback.
            mMessages = msgList.toCopy().filterIsInstance<Message>()

            // First render happens before images load, so text appears without waiting.
            updateAdapter(msgList, threadAssignment, ticketActivity, presences).join()

            if (!msgList.any { it.hasImagesToLoad() }) {
                return@launch
            }
            // If any message had images to load, they are loaded and the list is rendered a second
            // time.
            msgList.forEach { it.loadImages(true) }

            updateAdapter(msgList, threadAssignment, ticketActivity, presences).join()
        }.also { mDataChangeJob = it }
    }

    fun updateAdapter(
        messages: List<Message>,
        threadAssignment: ThreadAssignment?,
        ticketActivity: TicketActivity?,
        presences: List<PresenceRealtime>?
    ) : Job {
        return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
            // Before loading finishes an empty list is skipped, leaving the loader up.
            if (!mIsLoaded && messages.isEmpty()) {
                return@launch
            }

            val context = context ?: return@launch
            // The last non-draft message supplies the subject; if there is none, nothing is
            // rendered.
            val lastMessage = messages.lastOrNull { it.isNotDraft() } ?: return@launch
            // Index of the second-to-last non-draft. For five non-drafts A to E it is 3, so the
            // collapsed list is A, a row for 2 hidden messages, D, E.
            var oldestMessageIndex = messages.indexOfLast { it.isNotDraft() && it != lastMessage }
            if (oldestMessageIndex == -1) {
                oldestMessageIndex = 0
            }
            // Collapsing applies only while the flag is on and there are more than three non-draft
            // messages.
            val finalMessages: List<BaseListItem> = if (mCollapseMessages && messages.count { it.isNotDraft() } > 3) {
                listOfNotNull(
                    messages.firstOrNull(),
                    ConversationCollapsedMessages(oldestMessageIndex - 1)
                ) + (messages.subList(oldestMessageIndex, messages.size))
            } else {
                messages
            }
            // A message gets an upper divider only when the item before it is also a Message, so
            // not after the collapsed row or at the top.
            finalMessages.forEachIndexed { i, it ->
                if (it is Message) {
                    it.showUpperDivider = finalMessages.getOrNull(i - 1) is Message
                }
            }

            // Keeps updateVisibility showing the loader until the adapter's completion callback
            // clears it.
            mViewIsUpdating = true
            mConversationAdapter.updateListFromData(
                context,
                listOfNotNull(
                    threadAssignment?.takeIf { it.isTicketing() }?.let { ConversationStatus(it, ticketActivity) },
                    presences?.takeIf { it.isNotEmpty() }?.let { ConversationPresence(it) },
                    ConversationSubject(lastMessage.getSubject(context)),
                    threadAssignment?.let {
                        ConversationTags(
                            it.tags.sortedBy { tag -> tag.name }
                        )
                    }
                ) + finalMessages
            ) {
                // Completion callback: the update is finished, so the reply icon is refreshed from
                // the new last message.
                mViewIsUpdating = false
                prepareDisplay()
            }
        }
    }

    fun prepareDisplay(): Job {
        return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
            updateReplyButton()
        }
    }

    override suspend fun updateVisibility() {
        withContext(Dispatchers.Default) {
            val isEmpty = mConversationAdapter.isEmpty()

            val loaderVisibility: Int
            val contentVisibility: Int
            // Loader shows while no adapter is attached, while an update is in progress, or while
            // not loaded and empty.
            if (rvConversation?.adapter == null || mViewIsUpdating || (!mIsLoaded && isEmpty)) {
                loaderVisibility = View.VISIBLE
                contentVisibility = View.GONE
            } else {
                loaderVisibility = View.GONE
                contentVisibility = View.VISIBLE
            }
            withContext(Dispatchers.Main) {
                llLoader?.visibility = loaderVisibility
                rvConversation?.visibility = contentVisibility
            }
        }
    }

    private suspend fun updateReplyButton() {
        withContext(Dispatchers.Default) {
            val context = context ?: return@withContext
            val lastMessage = mConversationAdapter.getLastMessage() ?: return@withContext

            // Reply-all is chosen when To, Cc and Bcc together exceed one: one To plus one Cc
            // gives 2 and reply-all, a single To gives reply.
            val newDrawable: Drawable? = if (lastMessage.getTo().size + lastMessage.getCc().size + lastMessage.getBcc().size > 1) {
                ContextCompat.getDrawable(context, R.drawable.ic_reply_all)
            } else {
                ContextCompat.getDrawable(context, R.drawable.ic_reply)
            }
            withContext(Dispatchers.Main) {
                fabReply?.setImageDrawable(newDrawable)
            }
        }
    }

    private fun openCompose() {
        context?.also {
            val intent = Intent(it, ComposeActivity::class.java).apply {
                putExtra("threadId", mThreadId)
                putExtra("isReply", true)
            }
            (context as? ConversationActivity)?.startAnimatedActivity(intent)
        }
    }

    /**
     * Uses GlobalScope so the work is not tied to this view model; after 300 ms it looks up the
     * thread and marks it read, doing nothing if it is absent.
     */
    fun makeThreadAsRead() : Job {
        return GlobalScope.launch(Dispatchers.Default) {
            delay(300)
            val thread = ThreadRepository.instance.getById(mThreadId)
            thread?.let {
                ThreadActions.markAsRead(listOf(it))
            }
        }
    }

    private fun openTagsDialog() {
        mThreadId?.also {
            // Shown only while the fragment is attached, since parentFragmentManager needs it.
            if (isAdded) {
                val dialog = SelectTicketTagDialog().apply {
                    threadId = it
                }
                dialog.show(parentFragmentManager, "select_ticket_tag_dialog")
            }
        }
    }

    private fun removeTicketTag(tagId: String) {
        mThreadId?.let {
            mConversationViewModel.unTagConversation(it, tagId)
        }
    }

    override fun onDetailClicked(messageId: String) {
        // Flips the id's membership, then reruns onDataChange with the current live data values.
        mConversationViewModel.viewModelScope.launch(Dispatchers.Main) {
            mShowDetailsForMessageIds = if (mShowDetailsForMessageIds.contains(messageId)) {
                mShowDetailsForMessageIds.filter { it != messageId }
            } else {
                mShowDetailsForMessageIds.plus(messageId)
            }
            onDataChange()
        }
    }

    override fun onMessageClicked(messageId: String) {
        mConversationViewModel.viewModelScope.launch(Dispatchers.Main) {
            mExpandForMessageIds = if (mExpandForMessageIds.contains(messageId)) {
                mExpandForMessageIds.filter { it != messageId }
            } else {
                mExpandForMessageIds.plus(messageId)
            }
            onDataChange()
        }
    }

    override fun onCollapsedMessagesClicked() {
        // Once cleared, the collapsed row does not return for this fragment instance.
        mCollapseMessages = false
        onDataChange()
    }

    override fun onTagClicked() {
        openTagsDialog()
    }

    override fun onRemoveTagClicked(tagId: String) {
        removeTicketTag(tagId)
    }

    override fun onStatusChangeClicked(status: ThreadAssignment.TicketStatus) {
        // Returns early without changing the status if the thread id, snackbar manager or context
        // is missing.
        val threadId = mThreadId ?: return
        val snackbarManager = mSnackbarManager ?: return
        val context = context ?: return
        mConversationViewModel.changeTicketStatus(threadId, status)
        // The confirmation text is chosen from the requested status, not from a server reply.
        val title = context.getString(
            when (status) {
                ThreadAssignment.TicketStatus.OPEN -> R.string.conversation_open
                ThreadAssignment.TicketStatus.PENDING -> R.string.conversation_pending
                ThreadAssignment.TicketStatus.CLOSED -> R.string.conversation_closed
            }
        )
        snackbarManager.show(title)
    }

    override fun onStatusClicked() {
        mThreadId?.also {
            val dialog = ConversationHistoryDialog().apply {
                threadId = it
            }
            dialog.show(parentFragmentManager, "conversation_history_dialog")
        }
    }

    override fun onPresenceClicked() {
        mThreadId?.also {
            if (isAdded) {
                val dialog = PresenceDialog().apply {
                    threadId = it
                }
                dialog.show(parentFragmentManager, "presence_dialog")
            }
        }
    }

    companion object {
        private const val TAG = "[ConversationTabFragment]"
    }
}
