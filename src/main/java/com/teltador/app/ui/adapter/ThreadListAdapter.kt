package com.teltador.app.ui.adapter

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.settings.mobile.Action
import com.teltador.app.apis.model.settings.mobile.AllBulkActions
import com.teltador.app.apis.model.thread.BulkThread
import com.teltador.app.apis.model.thread.EmptyBinItem
import com.teltador.app.apis.model.thread.ThreadLoader
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.ThreadLoadMore
import com.teltador.app.eventBus.threadList.LoadMoreThreadsEvent
import com.teltador.app.features.ThreadActions
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.helpers.extension.*
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import com.teltador.app.ui.components.*
import com.teltador.app.ui.fragment.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Adapter for a thread list that mixes threads, bulk groups, a loader row, a load-more row and an
 * empty-bin header. The label ids and settings can be replaced later through updateDatas.
 */
class ThreadListAdapter(private var mLabelIds: List<String>, private var mSettings: Settings?) :
    BaseRecyclerViewAdapter() {

    companion object {
        private const val TAG = "[ThreadListAdapter]"

    }

    var selectedThreads = mutableListOf<Thread>()

    /**
     * Both managers start null and are set from outside. Bulk actions and the empty-bin button do
     * nothing until both are set.
     */
    var snackbarManager: SnackbarManager? = null
    var fragmentManager: FragmentManager? = null

    init {
        // The list starts with a single loader row so a spinner shows before the first data
        // arrives.
        scope.launch(Dispatchers.Default) {
            updateListFromData(listOf(ThreadLoader()))
        }
    }

    override suspend fun updateListFromData(
        dataList: List<BaseListItem>,
        commitCallback: (() -> Unit)) {
        withContext(Dispatchers.Default) {
            // The empty-bin header is added only when the label list is exactly the single TRASH
            // id. A list such as [TRASH, another id] does not match. The header also needs at
            // least one item that is not a loader, so a loading bin shows no button. For example,
            // [A, B] becomes [EmptyBin([A, B]), A, B], while [loader] stays [loader].
            val finalDataList = if (mLabelIds == listOf(Label.LabelSystem.TRASH.id)
                && dataList.isNotEmpty()) {
                if (dataList.firstOrNull { it !is ThreadLoader } != null) {
                    // The header is always placed at index 0. displayEmptyBin relies on this and
                    // reads position 0.
                    listOf(EmptyBinItem(dataList)) + dataList
                } else {
                    dataList
                }
            } else {
                dataList
            }
            super.updateListFromData(finalDataList, commitCallback)
        }
    }

    /**
     * Only stores the new values and does not refresh the list. They take effect on the next
     * updateListFromData and the next binds.
     */
    suspend fun updateDatas(labelIds: List<String>, settings: Settings?) = withContext(Dispatchers.Default) {
        mLabelIds = labelIds
        mSettings = settings
    }

    /**
     * Clears the selection and rebinds the rows that were selected; the items themselves stay in
     * the list. Positions are collected before the clear. The rebind then happens after the clear,
     * so the rows draw as unselected.
     */
    fun removeSelectedThreads() = scope.launch(Dispatchers.Default) {
        val positions = mutableListOf<Int>()
        selectedThreads.forEach { item ->
            val pos = getPositionOfThreadId(item.id)
            pos?.let { positions.add(pos) }
        }
        selectedThreads.clear()

        if (positions.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                positions.forEach { notifyItemChanged(it) }
            }
        }
    }

    /**
     * Linear scan that returns the first Thread with a matching id. It returns null when no
     * top-level row has that id.
     */
    private suspend fun getPositionOfThreadId(threadId: String): Int? = withContext(Dispatchers.Default) {
        items.forEachIndexed { index, dataItem ->
            if (dataItem is Thread && dataItem.id == threadId) {
                return@withContext index
            }
        }
        return@withContext null
    }

    /**
     * View types are enum ordinals. getItemViewType and onCreateViewHolder both use the ordinals,
     * so reordering the enum keeps them consistent.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItemAtPosition(position)
        return when (item) {
            is Thread -> ThreadListViewTypes.THREAD.ordinal
            is BulkThread -> ThreadListViewTypes.BULK_NAME.ordinal
            is ThreadLoader -> ThreadListViewTypes.LOADER.ordinal
            is ThreadLoadMore -> ThreadListViewTypes.LOAD_MORE.ordinal
            is EmptyBinItem -> ThreadListViewTypes.EMPTY_BIN.ordinal
            else -> ThreadListViewTypes.NONE.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ThreadListViewTypes.LOADER.ordinal) {
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.progress_list_loader, parent, false)
            return LoaderViewHolder(rowView)
        }

        if (viewType == ThreadListViewTypes.LOAD_MORE.ordinal) {
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_load_more_threads, parent, false)
            return LoadMoreViewHolder(rowView)
        }

        if (viewType == ThreadListViewTypes.BULK_NAME.ordinal) {
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_bulk_thread, parent, false)
            return BulkNameViewHolder(rowView)
        }

        if (viewType == ThreadListViewTypes.EMPTY_BIN.ordinal) {
            val rowView = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_empty_bin, parent, false)
            return EmptyBinViewHolder(rowView)
        }

        // THREAD and NONE both fall through to the plain thread row.
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_thread, parent, false)
        return ThreadViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is EmptyBinViewHolder) {
            displayEmptyBin(holder.view)
            return
        }

        if (holder is ThreadViewHolder) {
            displayThread(holder.view, position)
            return
        }

        if (holder is BulkNameViewHolder) {
            displayBulkName(holder.view, position)
            return
        }

        if (holder is LoaderViewHolder) {
            displayLoader(holder.view)
            return
        }

        if (holder is LoadMoreViewHolder) {
            displayLoadMore(holder.view)
            return
        }
    }

    private fun displayThread(rowView: View, position: Int) {
        val item = getItemAtPosition(position)
        if (item !is Thread) {
            return
        }

        // Rows are recycled, so every bound property is set in both states rather than only when
        // true.
        rowView.findViewById<ImageView>(R.id.ivAttachment)?.setVisibilityState(item.hasAttachment)

        item.lastMessage?.let { message ->
            val sender = message.getSender()

            val count = item.messages.count()

            rowView.context?.let { context ->

                rowView.findViewById<ImageView>(R.id.ivSenderImage)?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.transparent))

                // Selection is matched with contains, which uses Thread equality, not the id
                // lookup used for positions.
                val threadIsSelected = selectedThreads.contains(item)
                rowView.findViewById<ImageView>(R.id.ivIconThreadSelected)
                    ?.setVisibilityState(threadIsSelected)
                // This block runs only when the sender image is visible, that is, when the row is
                // not selected. A selected row keeps the all-senders text set below.
                rowView.findViewById<ImageView>(R.id.ivSenderImage)
                    ?.setVisibilityState(!threadIsSelected)?.ifVisible {
                        // The sender label is built off the main thread. It overwrites the
                        // all-senders text set synchronously below once it is ready.
                        CoroutineScope(Dispatchers.Default).launch {
                            val stringBuilder: SpannableStringBuilder
                            val personReply =
                                item.getPersonReply(personEmail = sender.getEmail(),
                                    context = context)
                            // When getPersonReply finds a reply, the label reads as "reply,
                            // <sender>" with the sender in bold. Otherwise it is just the sender's
                            // display name or email.
                            if (personReply != null) {
                                val html =
                                    "<font color=\"#CACACA\">${context.getString(R.string.reply)}, </font><font color=\"#15171B\"><b>${sender.getDisplayNameOrEmail()}</b></font>"
                                stringBuilder = html
                                    .fromHtml()
                                    .toSpannableStringBuilder()
                            } else {
                                stringBuilder = SpannableStringBuilder(sender.getDisplayNameOrEmail())
                            }
                            withContext(Dispatchers.Main) {
                                // If the built label is empty, it falls back to the all-senders
                                // string.
                                if (stringBuilder.isNotEmpty()) {
                                    rowView.findViewById<TextView>(R.id.tvSenders)?.setText(stringBuilder,
                                        TextView.BufferType.SPANNABLE)
                                } else {
                                    rowView.findViewById<TextView>(R.id.tvSenders)?.setText(item.getAllSendersString(context = context))
                                }
                            }
                        }
                    }

                // The message count appears only when the thread has more than one message. For
                // example, 3 messages shows "3" and 1 message shows nothing.
                rowView.findViewById<TextView>(R.id.tvNumberSender)?.setVisibilityState(count > 1)
                    ?.ifVisible {
                        rowView.findViewById<TextView>(R.id.tvNumberSender)?.text = "$count"
                    }

                rowView.findViewById<TextView>(R.id.tvSenders)?.text =
                    item.getAllSendersString(context = context)
                rowView.findViewById<TextView>(R.id.tvSubject)?.text =
                    message.getSubject(context)
                rowView.findViewById<TextView>(R.id.tvSnippet)?.text =
                    message.getFormattedSnippet()
                rowView.findViewById<TextView>(R.id.tvDate)?.text =
                    message.getFormattedReceivedDate(context, item.bulkType)

                // An unread last message makes both senders and subject bold.
                val style = if (message.isUnread()) {
                    R.style.ItemText_Bold_Roboto
                } else {
                    R.style.ItemText
                }

                TextViewCompat.setTextAppearance(
                    rowView.findViewById<TextView>(R.id.tvSenders), style)
                TextViewCompat.setTextAppearance(
                    rowView.findViewById<TextView>(R.id.tvSubject), style)
            }
        }

        // The trackers and notes area is shown when the thread has opens, has notes, or is shared.
        val displayTrackerAndNotes = item.haveOpens() || item.haveNote() || item.isShared
        rowView.findViewById<LinearLayout>(R.id.llTrackersAndNotes)
            ?.setVisibilityState(displayTrackerAndNotes)?.ifVisible {
                val llTrackersAndNotes = rowView.findViewById<LinearLayout>(R.id.llTrackersAndNotes)
                // This tracks whether the opens chip was added. The notes chip gets its own start
                // margin only when it is the first chip. The shared icon does not affect it.
                var first = true
                // The row may be recycled, so children added by a previous bind are removed before
                // new ones are added.
                llTrackersAndNotes.removeAllViewsInLayout()
                item.sharedWithPeople?.forEach { sharedWith ->
                    val avatar = Avatar(body = "", disabled = false).initLayout(llPosition = rowView.context)
                    avatar.margin(end = 5.0)
                    avatar.userAvatar = sharedWith.picture
                    avatar.name = sharedWith.name
                    avatar.email = sharedWith.email
                    llTrackersAndNotes.addView(avatar)
                }
                if (item.isShared) {
                    val shared = Icon(icon = R.drawable.v2_share)
                        .initLayout(llPosition = rowView.context)
                    shared.margin(start = 5.0)
                    llTrackersAndNotes.addView(shared)
                }
                if (item.haveOpens()) {
                    val tracker = Chip(title = item.countOpens().toString(),
                        icon = R.drawable.v2_ico_mail_open,
                        background = R.drawable.bg_transparent_puck,
                        type = ChipType.FILLED,
                        size = Size.SMALL,
                        onClick = {
                            clickOnChip(rowView.context, item.id, ConversationActivity.TabType.TRACKERS)
                        }).initLayout(llPosition = rowView.context)
                    tracker.margin(start = 8.0)
                    first = false
                    llTrackersAndNotes.addView(tracker)
                }
                if (item.haveNote()) {
                    val note = Chip(title = item.countNotes().toString(),
                        icon = R.drawable.v2_ico_comments,
                        background = R.drawable.bg_transparent_puck,
                        type = ChipType.FILLED,
                        iconColor = R.color.blue_hate,
                        size = Size.SMALL,
                        onClick = {
                            clickOnChip(rowView.context, item.id, ConversationActivity.TabType.NOTES)
                        }).initLayout(llPosition = rowView.context)
                    if (first) {
                        note.margin(start = 8.0)
                    }
                    llTrackersAndNotes.addView(note)
                }
            }

        // Listeners are reassigned on every bind so that they capture the item now shown in this
        // recycled row.
        rowView.setOnClickListener {
            clickOnThread(rowView.context, item)
        }
        // Returning true consumes the long press, so the normal click does not also fire.
        rowView.setOnLongClickListener {
            selectThreads(listOf(item))

            return@setOnLongClickListener true
        }
        // Tapping the sender image toggles selection instead of opening the thread.
        rowView.findViewById<ImageView>(R.id.ivSenderImage)?.setOnClickListener {
            selectThreads(listOf(item))
        }
    }

    /**
     * Binds a bulk group header with the group name and, when enabled in the settings, an action
     * button with a validate control.
     */
    private fun displayBulkName(rowView: View, position: Int) {
        val item = getItemAtPosition(position)
        if (item !is BulkThread) {
            return
        }

        rowView.findViewById<TextView>(R.id.tvBulkThreadName)?.let {
            it.text = Helper.ucFirst(item.getName(
                context = rowView.context))
        }

        // Without settings, the action button is left as it was.
        mSettings?.let { settings ->
            rowView.findViewById<Icon>(R.id.iBulkThreadAction)?.setVisibilityState(
                settings.mobileSettings.blockAction.enabled)?.ifVisible {
                val icon = rowView.findViewById<Icon>(R.id.iBulkThreadAction)
                // Set Ui if exist
                when (item.actualSelectedAction?.type) {
                    AllBulkActions.ARCHIVE_ALL.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_archive
                        icon.iconColor = R.color.dusk_blue
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundResource(R.drawable.bg_white_sky_top)
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.archive)
                            it.setTextColor(icon.context.getColorIcon(R.color.dusk_blue))
                        }
                    }

                    AllBulkActions.MARK_AS_READ.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_read_email
                        icon.iconColor = R.color.onyx
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundResource(R.drawable.bg_white_sky_top)
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.markAsRead)
                            it.setTextColor(icon.context.getColorIcon(R.color.onyx))
                        }
                    }

                    AllBulkActions.MARK_AS_UNREAD.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_unread_email
                        icon.iconColor = R.color.onyx
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundResource(R.drawable.bg_white_sky_top)
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.markAsUnread)
                            it.setTextColor(icon.context.getColorIcon(R.color.onyx))
                        }
                    }

                    AllBulkActions.MOVE_TO.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_moveto
                        icon.iconColor = R.color.onyx
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundResource(R.drawable.bg_white_sky_top)
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.move)
                            it.setTextColor(icon.context.getColorIcon(R.color.onyx))
                        }
                    }

                    AllBulkActions.READ_AND_ARCHIVE.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_read_email
                        icon.iconColor = R.color.blue_light
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundColor(icon.context.getColorIcon(R.color.blue_light))
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.readAndArchive)
                            it.setTextColor(icon.context.getColorIcon(R.color.white))
                        }
                    }

                    AllBulkActions.SNOOZE.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_wake
                        icon.iconColor = R.color.onyx
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundResource(R.drawable.bg_white_sky_top)
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.wake)
                            it.setTextColor(icon.context.getColorIcon(R.color.onyx))
                        }
                    }

                    AllBulkActions.TRASH.type -> {
                        // Icon
                        icon.iconRes = R.drawable.v2_ico_trash
                        icon.iconColor = R.color.selective_yellow
                        // Color Background
                        icon.getRelativeLayout()?.getContent<View>(View::class)
                            ?.setBackgroundResource(R.drawable.bg_white_sky_top)
                        // Text
                        icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.let {
                            it.text = icon.context.getText(R.string.trash)
                            it.setTextColor(icon.context.getColorIcon(R.color.selective_yellow))
                        }
                    }
                }
                // Set the callback to select the action
                icon.setOnClickListener {
                    // The menu title copies the button's current text. It is shown in yellow only
                    // when that text equals the trash label.
                    val menuFragment =
                        MenuBottomDialogFragment(mLabelIds.first(), selectAction = item.actions, multiSelect = false,
                            selectedAction = item.actualSelectedAction, create = { binding ->
                                binding.tvMenuTitle.text =
                                    icon.getRelativeLayout()!!.getContent<TextView>().text

                                binding.tvMenuTitle.setTextColor(
                                    if (binding.tvMenuTitle.text == icon.context.getText(R.string.trash)) {
                                        it.context.getColorIcon(R.color.selective_yellow)
                                    } else {
                                        it.context.getColorIcon(R.color.onyx)
                                    })
                                binding.ivDismiss.setOnClickListener {
                                    binding.mRoot.findNavController().popBackStack()
                                }
                            }, value = { newAction ->
                            if (newAction.android_primary == item.actualSelectedAction?.android_primary) {
                                return@MenuBottomDialogFragment
                            }
                            if (newAction.android_primary == AllBulkActions.MOVE_TO.type) {
                                val moveToFragment =
                                    MoveToBottomDialogFragment(value = { selectedLabel ->
                                        scope.launch(Dispatchers.Main) {
                                            item.actualSelectedAction =
                                                settings.mobileSettings.getDefaultCampaignAction(
                                                    newAction.type, selectedLabel.id)
                                            if (item.actualSelectedAction == null) {
                                                item.actualSelectedAction = newAction
                                            }
                                            notifyItemChanged(items.indexOf(item))
                                        }
                                    })
                                fragmentManager?.let { moveToFragment.show(it, moveToFragment.tag) }
                                rowView.findNavController().popBackStack()
                            } else {
                                item.actualSelectedAction = newAction
                                notifyItemChanged(items.indexOf(item))
                                rowView.findNavController().popBackStack()
                            }
                        })
                    fragmentManager?.let { menuFragment.show(it, menuFragment.tag) }
                }
                // This runs after the when block, so it decides the final text color. TRASH is
                // yellow and everything else is onyx.
                if (item.actualSelectedAction?.android_primary == AllBulkActions.TRASH.type) {
                    icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.setTextColor(
                        icon.context.getColorIcon(R.color.selective_yellow))
                } else {
                    icon.getRelativeLayout()?.getContent<TextView>(TextView::class)?.setTextColor(
                        icon.context.getColorIcon(R.color.onyx))
                }
                // Validate with no action chosen, and MOVE_TO among the group's actions, first
                // asks for a label. The default campaign MOVE_TO action for that label is used,
                // falling back to the group's own MOVE_TO entry. Otherwise the selected action
                // runs directly.
                icon.getRelativeLayout()
                    ?.bottom(BottomFunction(text = icon.context.getText(R.string.validate).toString(),
                        onClick = {
                            val actionMutable = item.actions.toMutableList()
                            if (item.actualSelectedAction == null && (actionMutable.find { it.android_primary == AllBulkActions.MOVE_TO.type }) != null) {
                                val moveToFragment = MoveToBottomDialogFragment(value = { selectedLabel ->
                                    val moveToAction =
                                        settings.mobileSettings.getDefaultCampaignAction(
                                            AllBulkActions.MOVE_TO.type, selectedLabel.id)
                                    scope.launch(Dispatchers.Main) {
                                        item.actualSelectedAction = moveToAction
                                        if (item.actualSelectedAction == null) {
                                            item.actualSelectedAction = (actionMutable.find {
                                                it.android_primary == AllBulkActions.MOVE_TO.type
                                            })
                                        }
                                        // The action is set on the main thread before running, so
                                        // the header and the run use the same value.
                                        clickOnBulkAction(item, item.actualSelectedAction!!)
                                    }
                                })
                                fragmentManager?.let { moveToFragment.show(it, moveToFragment.tag) }
                            } else {
                                clickOnBulkAction(item, item.actualSelectedAction!!)
                            }
                            rowView.findNavController().popBackStack()
                        }).initLayout(llPosition = rowView.context))
            }
        }

    }

    private fun displayLoader(view: View) {
        view.findViewById<ProgressBar>(R.id.pbLoader)?.let { progressBar ->
            progressBar.indeterminateTintList = ColorStateList
                .valueOf(ContextCompat.getColor(progressBar.context, R.color.blue_light))
        }
    }

    private fun displayLoadMore(view: View) {
        view.findViewById<Button>(R.id.btnLoadMoreThread)
            ?.setOnClickListener {
                // Only posts the event; fetching the next page is left to its subscriber.
                EventBus.getDefault().post(LoadMoreThreadsEvent())
            }
    }

    private fun displayEmptyBin(view: View) {
        // The empty-bin header is only ever prepended at index 0, so position 0 is read rather
        // than the bound position.
        val item = getItemAtPosition(0)
        if (item !is EmptyBinItem) {
            return
        }

        // The button gets no listener when the header carries no thread list.
        val threads = item.threads ?: return

        view.findViewById<Button>(R.id.btnEmptyBin)
            ?.setOnClickListener {
                val snackbar = snackbarManager
                val manager = fragmentManager
                // The permanent delete needs both managers. If either is null, the tap does
                // nothing.
                if (snackbar != null && manager != null) {
                    scope.launch {
                        ThreadActions.deletePermanently(threads, manager, snackbar)
                    }
                }
            }
    }

    /**
     * With no selection, a tap opens the thread. Drafts open the composer with only the thread id.
     * Other threads open the conversation with the first label id, if any. While a selection is
     * active, a tap toggles this thread instead.
     */
    private fun clickOnThread(context: Context, thread: Thread) = scope.launch(Dispatchers.Default) {

        if (selectedThreads.isEmpty()) {
            val intent = if (thread.isDraft) {
                Intent(context, ComposeActivity::class.java)
            } else {
                Intent(context, ConversationActivity::class.java).apply {
                    mLabelIds.firstOrNull()?.let {
                        putExtra("currentLabelId", it)
                    }
                }
            }
            intent.putExtra("threadId", thread.id)
            withContext(Dispatchers.Main) {
                context.startActivity(intent)
            }
            return@launch
        }

        selectThreads(listOf(thread))
    }

    /**
     * Opens the conversation directly on the given tab. The tap is ignored while any thread is
     * selected.
     */
    private fun clickOnChip(context: Context, threadId: String, tab: ConversationActivity.TabType) = scope.launch(Dispatchers.Default) {
        if (selectedThreads.isEmpty()) {
            val intent = Intent(context, ConversationActivity::class.java)
            intent.apply {
                mLabelIds.firstOrNull()?.let {
                    putExtra("currentLabelId", it)
                }
            }

            intent.putExtra("threadId", threadId)
            intent.putExtra("currentTab", tab.id)

            withContext(Dispatchers.Main) {
                context.startActivity(intent)
            }
            return@launch
        }
    }

    /**
     * Runs the bulk action on every thread of the group. Both managers are required even for
     * actions that only use the snackbar. Unknown types are logged and nothing runs.
     */
    private fun clickOnBulkAction(bulk: BulkThread, action: Action) = scope.launch(Dispatchers.Default) {
        val snackbar = snackbarManager
        val manager = fragmentManager
        if (snackbar != null && manager != null) {
            when (action.type) {
                AllBulkActions.ARCHIVE_ALL.type -> {
                    ThreadActions.archive(bulk.threads, mLabelIds, snackbar)
                }
                AllBulkActions.MARK_AS_READ.type -> {
                    ThreadActions.markAsRead(bulk.threads, snackbar)
                }
                AllBulkActions.MARK_AS_UNREAD.type -> {
                    ThreadActions.markAsUnRead(bulk.threads, snackbar)
                }
                AllBulkActions.MOVE_TO.type -> {
                    ThreadActions.moveTo(bulk.threads, manager, snackbar)
                }
                AllBulkActions.READ_AND_ARCHIVE.type -> {
                    ThreadActions.readAndArchive(bulk.threads, snackbar)
                }
                AllBulkActions.SNOOZE.type -> {
                    ThreadActions.snooze(bulk.threads, manager, snackbar)
                }
                AllBulkActions.TRASH.type -> {
                    ThreadActions.delete(bulk.threads, snackbar)
                }
                else -> {
                    Logger.error(TAG, "[:BulkAction] Which type : " + action.type)
                }
            }
        }
    }

    // Toggles the selection state of the given threads and refreshes their rows
    private fun selectThreads(threads: List<Thread>) = scope.launch(Dispatchers.Default) {
        // remove returns false when the thread was not selected, which is what makes this a
        // toggle. A thread listed twice would end up unchanged.
        threads.forEach { thread ->
            if (!selectedThreads.remove(thread)) {
                selectedThreads.add(thread)
            }
            // Threads with no top-level row still change selection state but trigger no rebind.
            val position = getPositionOfThreadId(thread.id)
            if (position != null) {
                withContext(Dispatchers.Main) {
                    notifyItemChanged(position)
                }
            }
        }
    }

    class ThreadViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class BulkNameViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class LoaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class EmptyBinViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private enum class ThreadListViewTypes {
        NONE,
        EMPTY_BIN,
        THREAD,
        BULK_NAME,
        LOADER,
        LOAD_MORE
    }

    enum class LoaderState {
        EMPTY,
        FINISHED,
        LOADING,
        LOADED,
        LOAD_MORE,
        OFFLINE
    }
}
