/*
 * Feeds a RecyclerView with the rows of a thread list: single threads, grouped bulk threads, a
 * loading spinner, a load-more button and an empty-bin header. Incoming data goes through
 * updateListFromData, which may put an EmptyBinItem first before passing the list to the base
 * adapter. getItemViewType maps each item to an enum ordinal, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder sends each holder to its display function. selectedThreads
 * is shared between binding on the main thread and coroutines on Dispatchers.Default. The
 * empty-bin and bulk-action buttons do nothing until snackbarManager and fragmentManager have been
 * set.
 */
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
import java.util.concurrent.CopyOnWriteArrayList

/**
 * mLabelIds drives the trash check and the currentLabelId extra sent to ConversationActivity, and
 * mSettings decides whether the bulk action icon is shown; both can be replaced later through
 * updateDatas.
 */
class ThreadListAdapter(private var mLabelIds: List<String>, private var mSettings: Settings?) :
    BaseRecyclerViewAdapter() {

    companion object {
        private const val TAG = "[ThreadListAdapter]"

    }

    /**
     * A CopyOnWriteArrayList lets Default-dispatcher coroutines change the selection while binding
     * on the main thread iterates it, without a ConcurrentModificationException.
     */
    var selectedThreads: MutableList<Thread> = CopyOnWriteArrayList()

    /**
     * These two are read each time an empty-bin or bulk-action click happens; while either one is
     * null, those clicks are silently ignored.
     */
    var snackbarManager: SnackbarManager? = null
    var fragmentManager: FragmentManager? = null

    /**
     * Starts the list with a single ThreadLoader so a spinner row shows until real data arrives.
     */
    init {
        scope.launch(Dispatchers.Default) {
            updateListFromData(listOf(ThreadLoader()))
        }
    }

    /**
     * Example in trash: [Thread A, Thread B] becomes [EmptyBinItem([A, B]), A, B]; [ThreadLoader]
     * alone stays as is, so no empty-bin header appears while loading; an empty list or any other
     * label passes through unchanged.
     */
    override suspend fun updateListFromData(
        dataList: List<BaseListItem>,
        commitCallback: (() -> Unit)?) {
        withContext(Dispatchers.Default) {
            // Whole-list equality: the header is added only when the trash id is the single label,
            // so a list holding trash plus another id does not match.
            val finalDataList = if (mLabelIds == listOf(Label.LabelSystem.TRASH.id)
                && dataList.isNotEmpty()) {
                // Any item that is not a loader, whether Thread, BulkThread or load-more, is
                // enough to add the header, and the EmptyBinItem receives the full list, loaders
                // included.
                if (dataList.firstOrNull { it !is ThreadLoader } != null) {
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
     * Only stores the new values; the current rows are not rebuilt, so the new labels and settings
     * take effect on the next data update or rebind.
     */
    suspend fun updateDatas(labelIds: List<String>, settings: Settings?) = withContext(Dispatchers.Default) {
        mLabelIds = labelIds
        mSettings = settings
    }

    /**
     * Returns the Job at once; the removal itself happens later on the Default dispatcher.
     */
    fun removeSelectedThreads() = scope.launch(Dispatchers.Default) {
        val positions = mutableListOf<Int>()
        // The selection is copied once and only that copy is removed, so threads selected while
        // this runs stay selected.
        val cleared = selectedThreads.toList()
        cleared.forEach { item ->
            val pos = getPositionOfThreadId(item.id)
            // Selected threads that are no longer among the items are still cleared from the
            // selection, but they add no position to notify.
            pos?.let { positions.add(pos) }
        }
        selectedThreads.removeAll(cleared)

        if (positions.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                removeSelectedThreadsNotify(positions, this@ThreadListAdapter)
            }
        }
    }

    /**
     * Linear scan that returns the index of the first Thread with this id, or null if no row
     * matches; non-Thread rows are skipped.
     */
    internal suspend fun getPositionOfThreadId(threadId: String): Int? = withContext(Dispatchers.Default) {
        items.forEachIndexed { index, dataItem ->
            if (dataItem is Thread && dataItem.id == threadId) {
                return@withContext index
            }
        }
        return@withContext null
    }

    /**
     * Unknown item types map to NONE. onCreateViewHolder treats that as a thread row, and
     * displayThread then returns early for it.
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

    /**
     * Any type not checked here, THREAD and NONE included, falls through to the row_thread layout.
     */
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

        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_thread, parent, false)
        return ThreadViewHolder(rowView)
    }

    /**
     * A holder of any other class is left unbound.
     */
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

    /**
     * The listeners are set again on every bind because holders are recycled, and each closure
     * must capture the item now at this position.
     */
    private fun displayThread(rowView: View, position: Int) {
        val item = getItemAtPosition(position)
        if (item !is Thread) {
            return
        }

        rowView.findViewById<ImageView>(R.id.ivAttachment)?.setVisibilityState(item.hasAttachment)

        // Sender, subject, snippet, date and text style are set only when the thread has a last
        // message.
        item.lastMessage?.let { message ->
            val sender = message.getSender()

            val count = item.messages.count()

            rowView.context?.let { context ->

                rowView.findViewById<ImageView>(R.id.ivSenderImage)?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.transparent))

                // Selection is checked with contains, so it relies on how Thread defines equality.
                val threadIsSelected = selectedThreads.contains(item)
                rowView.findViewById<ImageView>(R.id.ivIconThreadSelected)
                    ?.setVisibilityState(threadIsSelected)
                // The sender picture is loaded only when the image is visible, that is, when the
                // row is not selected.
                rowView.findViewById<ImageView>(R.id.ivSenderImage)
                    ?.setVisibilityState(!threadIsSelected)?.ifVisible(ThreadAvatarLoader(context, item, sender, rowView))

                // The count badge appears only for threads with two or more messages; for example,
                // 3 messages shows the badge and 1 hides it.
                rowView.findViewById<TextView>(R.id.tvNumberSender)?.setVisibilityState(count > 1)
                    ?.ifVisible(ThreadMessageCountSetter(rowView, count))

                rowView.findViewById<TextView>(R.id.tvSenders)?.text =
                    item.getAllSendersString(context = context)
                rowView.findViewById<TextView>(R.id.tvSubject)?.text =
                    message.getSubject(context)
                rowView.findViewById<TextView>(R.id.tvSnippet)?.text =
                    message.getFormattedSnippet()
                rowView.findViewById<TextView>(R.id.tvDate)?.text =
                    message.getFormattedReceivedDate(context, item.bulkType)

                // Unread last messages make both the senders and subject lines bold, and read ones
                // use the plain style.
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

        // The trackers-and-notes bar is shown if the thread has opens, has a note, or is shared;
        // any one of these is enough.
        val displayTrackerAndNotes = item.haveOpens() || item.haveNote() || item.isShared
        rowView.findViewById<LinearLayout>(R.id.llTrackersAndNotes)
            ?.setVisibilityState(displayTrackerAndNotes)?.ifVisible(ThreadVisibilityUpdater(rowView, item, this))

        rowView.setOnClickListener {
            clickOnThread(rowView.context, item)
        }
        // Returning true consumes the long press, so the ordinary click listener does not also
        // run.
        rowView.setOnLongClickListener {
            scope.launch(Dispatchers.Default) { selectThreads(listOf(item)) }

            return@setOnLongClickListener true
        }
        // Tapping the avatar selects the thread even when nothing is selected yet, unlike a row
        // tap, which opens it in that case.
        rowView.findViewById<ImageView>(R.id.ivSenderImage)?.setOnClickListener {
            scope.launch(Dispatchers.Default) { selectThreads(listOf(item)) }
        }
    }

    private fun displayBulkName(rowView: View, position: Int) {
        val item = getItemAtPosition(position)
        if (item !is BulkThread) {
            return
        }

        // The bulk name is passed through Helper.ucFirst before display.
        rowView.findViewById<TextView>(R.id.tvBulkThreadName)?.let {
            it.text = Helper.ucFirst(item.getName(
                context = rowView.context))
        }

        // With mSettings null, the icon's visibility is left as the layout or a recycled row had
        // it.
        mSettings?.let { settings ->
            rowView.findViewById<Icon>(R.id.iBulkThreadAction)?.setVisibilityState(
                settings.mobileSettings.blockAction.enabled)?.ifVisible(BulkActionIconBinding(settings, rowView, this, item))
        }
    }

    private fun displayLoader(view: View) {
        view.findViewById<ProgressBar>(R.id.pbLoader)?.let { progressBar ->
            progressBar.indeterminateTintList = ColorStateList
                .valueOf(ContextCompat.getColor(progressBar.context, R.color.blue_light))
        }
    }

    /**
     * The button only posts LoadMoreThreadsEvent on the default EventBus; loading the next page is
     * left to whoever subscribes.
     */
    private fun displayLoadMore(view: View) {
        view.findViewById<Button>(R.id.btnLoadMoreThread)
            ?.setOnClickListener {
                EventBus.getDefault().post(LoadMoreThreadsEvent())
            }
    }

    private fun displayEmptyBin(view: View) {
        // Reads position 0 and not the holder's position, since updateListFromData only ever
        // places the EmptyBinItem first.
        val item = getItemAtPosition(0)
        if (item !is EmptyBinItem) {
            return
        }

        val threads = item.threads ?: return

        view.findViewById<Button>(R.id.btnEmptyBin)
            ?.setOnClickListener {
                val snackbar = snackbarManager
                val manager = fragmentManager
                // The managers are read at click time, so setting them after binding still takes
                // effect.
                if (snackbar != null && manager != null) {
                    scope.launch {
                        ThreadActions.deletePermanently(threads, manager, snackbar)
                    }
                }
            }
    }

    /**
     * With an empty selection a tap opens the thread: drafts go to ComposeActivity, everything
     * else to ConversationActivity with the first label id; both get threadId. With one or more
     * threads selected, the tap goes to selectThreads.
     */
    private fun clickOnThread(context: Context, thread: Thread) = scope.launch(Dispatchers.Default) {

        if (selectedThreads.isEmpty()) {
            val intent = if (thread.isDraft()) {
                Intent(context, ComposeActivity::class.java)
            } else {
                Intent(context, ConversationActivity::class.java).apply {
                    mLabelIds.firstOrNull()?.let {
                        putExtra("currentLabelId", it)
                    }
                }
            }
            intent.putExtra("threadId", thread.id)
            // Intent building runs on Default, but the activity is started on the main thread.
            withContext(Dispatchers.Main) {
                clickOnThreadStartActivity(context, intent)
            }
            return@launch
        }

        selectThreads(listOf(thread))
    }

    /**
     * Opens the conversation on the given tab only when nothing is selected; while a selection
     * exists, a chip tap does nothing.
     */
    internal fun clickOnChip(context: Context, threadId: String, tab: ConversationActivity.TabType) = scope.launch(Dispatchers.Default) {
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
                clickOnChipStartActivity(context, intent)
            }
            return@launch
        }
    }

    /**
     * Both managers are needed even for actions that use only the snackbar; for example,
     * MARK_AS_READ is skipped when fragmentManager is null.
     */
    internal fun clickOnBulkAction(bulk: BulkThread, action: Action) = scope.launch(Dispatchers.Default) {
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
                    // An action type not listed above is only logged, and no threads are touched.
                    Logger.error(TAG, "[:BulkAction] Which type : " + action.type)
                }
            }
        }
    }

    /**
     * The only public holder; the other holder classes are private to this adapter.
     */
    class ThreadViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class BulkNameViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class LoaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class EmptyBinViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * View types are these ordinals, and getItemViewType and onCreateViewHolder both compare
     * ordinals, so reordering the entries keeps them consistent.
     */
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
