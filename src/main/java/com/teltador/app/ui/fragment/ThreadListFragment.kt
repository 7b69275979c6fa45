/*
 * Shows a paged list of threads in a RecyclerView, fed by ThreadListViewModel LiveData and by
 * EventBus events. onViewCreated wires the layout manager, endless scroll listener,
 * pull-to-refresh, swipe callback and adapter, then observes the view model and starts its
 * realtime streams. Most handlers launch coroutines in the view model's scope on
 * Dispatchers.Default and switch to Main only to touch views. The current label ids and settings
 * are held here and pushed into the adapter through updateAdapterData. EventBus events reach this
 * fragment only between onStart and onStop, while it is registered.
 */
package com.teltador.app.ui.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.settings.mobile.Action
import com.teltador.app.apis.model.settings.mobile.AllSwipeActions
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.eventBus.navBar.SetCurrentLabelsEvent
import com.teltador.app.eventBus.threadList.AvatarsLoadedForThreadsEvent
import com.teltador.app.eventBus.threadList.LoadMoreThreadsEvent
import com.teltador.app.eventBus.threadList.SearchChangeEvent
import com.teltador.app.eventBus.threadList.SelectedThreadsChangeEvent
import com.teltador.app.features.ThreadActions
import com.teltador.app.helpers.EndlessRecyclerViewScrollListener
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.helpers.SwipeThreadCallback
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.ThreadListAdapter
import com.teltador.app.ui.viewModel.ThreadListViewModel

import kotlinx.android.synthetic.main.fragment_thread_list.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("TooManyFunctions")
class ThreadListFragment : Fragment() {

    /**
     * Scoped to this fragment by ViewModelProvider(this) and created on first access; its
     * viewModelScope runs nearly every coroutine launched here.
     */
    private val mThreadListViewModel: ThreadListViewModel by lazy {
        ViewModelProvider(this).get(ThreadListViewModel::class.java)
    }

    /**
     * Assigned in initScrollListener; onLoaderStateChange flips its loading flag, and it stays
     * null until the view has been set up.
     */
    private var mScrollListener: EndlessRecyclerViewScrollListener? =
        null
    private var mSnackbarManager: SnackbarManager? = null
    /**
     * Holds the swipe action currently running, so a newer swipe or onPause can cancel it.
     */
    private var mSwipeActionJob: Job? = null
    /**
     * Last list-update job launched; the next update joins it before touching the adapter.
     */
    private var mThreadListChangeJob: Job? = null
    /**
     * True until the end of the first onStart, so only later starts refetch the latest threads.
     */
    private var mIsStartup = true

    private var mSettings: Settings? = null

    /**
     * Starts as the inbox id and is replaced when a SetCurrentLabelsEvent brings a different list;
     * swipe-archive and the adapter both read it.
     */
    private var mCurrentLabelIds: List<String> = listOf(Label.LabelSystem.INBOX.id)

    /**
     * Built at construction with the initial label ids and null settings; later values reach it
     * only through updateDatas.
     */
    private var mThreadListAdapter =
        ThreadListAdapter(
            mLabelIds = mCurrentLabelIds,
            mSettings = mSettings
        )

    /**
     * Shares the adapter instance above and receives settings from onSettingsChange.
     */
    private val mSwipeThreadCallback = SwipeThreadCallback(mThreadListAdapter)

    companion object {
        private const val TAG: String = "[ThreadListFragment]"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(false)
        return inflater.inflate(R.layout.fragment_thread_list, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            // All view setup is skipped when the fragment has no context; fragmentManager!! below
            // throws if the fragment is detached.
            mSnackbarManager = SnackbarManager(it, requireView().rvThreadList)

            (fragmentManager!!.findFragmentById(R.id.frgToolbarAction) as? ToolbarActionFragment)?.run {
                snackbarManager = mSnackbarManager
                closeTheActionToolbar = { this@ThreadListFragment.closeTheActionToolbar() }
            }

            val linearLayoutManager = RecyclerViewLinearLayout(it)

            requireView().rvThreadList?.layoutManager = linearLayoutManager
            // With no item animator, adapter changes show up immediately without animation.
            requireView().rvThreadList?.itemAnimator = null

            initScrollListener(linearLayoutManager)

            initSwipeRefreshLayout()

            initThreadSwipe()

            // The adapter launches its work in the view model scope; parentFragmentManager is read
            // only when added, because it throws when the fragment is not attached.
            mThreadListAdapter.run {
                scope = mThreadListViewModel.viewModelScope
                snackbarManager = mSnackbarManager

                if (isAdded) {
                    fragmentManager = parentFragmentManager
                }
            }

            requireView().rvThreadList?.adapter = mThreadListAdapter

            // Observers are bound to viewLifecycleOwner, so they stop with the view and are not
            // stacked when the view is recreated.
            mThreadListViewModel.threadListMediatorLiveData.observe(viewLifecycleOwner) {
                onThreadListChange(it)
            }

            mThreadListViewModel.settingsLiveData.observe(viewLifecycleOwner) {
                onSettingsChange(it)
            }

            mThreadListViewModel.refreshingLiveData.observe(viewLifecycleOwner) {
                onRefreshingChange(it)
            }

            mThreadListViewModel.loaderStateLiveData.observe(viewLifecycleOwner) {
                onLoaderStateChange(it)
            }

            mThreadListViewModel.currentUserLiveData.observe(viewLifecycleOwner) {
                mThreadListViewModel.onCurrentUserChange(it)
            }

            // The realtime streams start only after every observer is registered.
            mThreadListViewModel.startAllNotesRealtime()

            mThreadListViewModel.startAllAssignmentsRealtime()

            mThreadListViewModel.startAllSharedThreadIdsRealtime()
        }
    }

    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)

        // For example, returning to this screen from another activity triggers fetchLastThreads,
        // while the very first start does not.
        if (!mIsStartup) {
            mThreadListViewModel.fetchLastThreads()
        }

        mIsStartup = false
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(
            TeltadorApplication.GAScreen.ThreadListFragment
        )

        super.onResume()
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    private fun initThreadSwipe() {
        mSwipeThreadCallback.onSwiped { thread, type ->
            handleSwipeActions(thread, type)
        }

        val itemTouchHelper = ItemTouchHelper(mSwipeThreadCallback)

        itemTouchHelper.attachToRecyclerView(requireView().rvThreadList)
    }

    override fun onPause() {
        // Cancels a swipe action still in progress when the fragment leaves the foreground.
        mSwipeActionJob?.cancel()

        super.onPause()
    }

    /**
     * Runs on Dispatchers.Default and bails out if the fragment is not added, since
     * parentFragmentManager requires attachment. Each swipe cancels the previous swipe job before
     * launching its own as a child of this coroutine, so two quick swipes leave only the second
     * action running if the first has not finished. The type string is matched against the swipe
     * action types and the ticketing action types; an unknown type is only logged.
     */
    private fun handleSwipeActions(
        thread: Thread,
        type: String
    ) = mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
        if (!isAdded) {
            return@launch
        }

        val fragmentManager = parentFragmentManager
        val snackbarManager = mSnackbarManager

        if (fragmentManager == null || snackbarManager == null) {
            return@launch
        }

        mSwipeActionJob?.cancel()

        mSwipeActionJob = launch(Dispatchers.Default) {
            when (type) {
                // Archive is the only action that also receives the current label ids.
                AllSwipeActions.ARCHIVE.type -> {
                    ThreadActions.archive(
                        threads = listOf(thread),
                        labelIds = mCurrentLabelIds,
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.SHARE.type -> {
                    ThreadActions.share(
                        threads = mutableListOf(thread),
                        fragmentManager = fragmentManager,
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.MARK_AS_READ.type -> {
                    ThreadActions.markAsRead(
                        threads = mutableListOf(thread),
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.MARK_AS_UNREAD.type -> {
                    ThreadActions.markAsUnRead(
                        threads = mutableListOf(thread),
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.MOVE_TO.type -> {
                    ThreadActions.moveTo(
                        threads = mutableListOf(thread),
                        fragmentManager = fragmentManager,
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.READ_AND_ARCHIVE.type -> {
                    ThreadActions.readAndArchive(
                        threads = mutableListOf(thread),
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.SNOOZE.type -> {
                    ThreadActions.snooze(
                        threads = mutableListOf(thread),
                        fragmentManager = fragmentManager,
                        snackbarManager = snackbarManager
                    )
                }
                AllSwipeActions.TRASH.type -> {
                    ThreadActions.delete(
                        threads = mutableListOf(thread),
                        snackbarManager = snackbarManager
                    )
                }
                // Assign and close take a single thread instead of a list.
                Action.TicketingActions.ASSIGN.type -> {
                    ThreadActions.assign(
                        thread = thread,
                        fragmentManager = fragmentManager,
                        snackbarManager = snackbarManager
                    )
                }
                Action.TicketingActions.CLOSE.type -> {
                    ThreadActions.close(
                        thread = thread,
                        snackbarManager = snackbarManager
                    )
                }
                else -> {
                    Logger.error(
                        TAG,
                        "[:handleSwipeActions] Which type: $type"
                    )
                }
            }
        }
    }

    private fun initScrollListener(linearLayoutManager: RecyclerViewLinearLayout) {
        // onLoadMore asks for the next page only when the loader state is LOADED, so scrolling
        // while a page is loading requests nothing more.
        mScrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(
                page: Int,
                totalItemsCount: Int,
                view: RecyclerView
            ) {
                if (mThreadListViewModel.loaderState == ThreadListAdapter.LoaderState.LOADED) {
                    mThreadListViewModel.fetchNextPage()
                }
            }
        }.also {
            requireView().rvThreadList?.addOnScrollListener(it)
        }
    }

    private fun initSwipeRefreshLayout() {

        context?.run {
            requireView().srlRefreshThreadsList
                ?.setColorSchemeColors(ContextCompat.getColor(this, R.color.blue_light))
        }

        // A pull resets the view model's properties; the spinner is turned off later by
        // onRefreshingChange.
        requireView().srlRefreshThreadsList?.setOnRefreshListener {
            resetProperties()
        }
    }

    /**
     * The returned job completes only after the view model's own reset job has finished.
     */
    fun resetProperties(): Job = mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
        mThreadListViewModel.resetProperties(false).join()
    }

    /**
     * The previous job is captured before the new one is stored. For example, if lists A then B
     * arrive, B's coroutine waits for A's adapter update to finish, so A can never overwrite B. A
     * null list launches a job that does nothing. checkIfListIsEmpty is handed to the adapter as
     * its callback.
     */
    private fun onThreadListChange(threadList: List<BaseListItem>?): Job {
        val previousJob = mThreadListChangeJob
        return mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
            threadList?.let {
                // Each list reaches the adapter only after the list published before it.
                previousJob?.join()
                mThreadListAdapter.updateListFromData(it, ::checkIfListIsEmpty)
            }
        }.also { mThreadListChangeJob = it }
    }

    /**
     * Pushes both the current label ids and settings into the adapter together.
     */
    private suspend fun updateAdapterData() {
        withContext(Dispatchers.Default) {
            mThreadListAdapter.updateDatas(mCurrentLabelIds, mSettings)
        }
    }

    /**
     * Null labels, or ids equal to the current list by content, change nothing; for example,
     * [inbox] while already on [inbox] is ignored. Otherwise the first id becomes the toolbar
     * fragment's current label and the adapter is refreshed.
     */
    private fun onCurrentLabelsChange(labels: List<Label>?) = mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
        val labelIds = labels?.map { it.labelId }

        if (labelIds != null && mCurrentLabelIds != labelIds) {
            mCurrentLabelIds = labelIds

            val labelId = mCurrentLabelIds.firstOrNull()

            labelId?.let {
                (fragmentManager!!.findFragmentById(R.id.frgToolbarAction) as? ToolbarActionFragment)?.run {
                    mCurrentLabelId = labelId
                }
            }

            updateAdapterData()
        }
    }

    /**
     * Only settings that are non-null and differ by equality are applied: first in the view model,
     * then in this fragment's field, the swipe callback and the adapter.
     */
    private fun onSettingsChange(settings: Settings?) {
        mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
            settings?.let {
                if (mSettings != settings) {
                    mThreadListViewModel.onSettingsChange(settings)

                    mSettings = settings
                    mSwipeThreadCallback.setSettings(settings)

                    updateAdapterData()
                }
            }
        }
    }

    /**
     * Only a false value stops the refresh spinner; true and null leave it as it is.
     */
    private fun onRefreshingChange(isRefreshing: Boolean?) {
        mThreadListViewModel.viewModelScope.launch(Dispatchers.Main) {
            if (isRefreshing == false) {
                view?.srlRefreshThreadsList?.isRefreshing = isRefreshing
            }
        }
    }

    /**
     * A null state is ignored; the scroll listener is marked as loading only for LOADING.
     */
    private fun onLoaderStateChange(loaderState: ThreadListAdapter.LoaderState?) {
        mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
            if (loaderState != null) {
                mScrollListener?.setLoading(loaderState == ThreadListAdapter.LoaderState.LOADING)
            }
        }
    }

    /**
     * The empty state is shown only when the loader state is neither LOADING nor LOADED and both
     * the view model and the adapter hold no items; otherwise the list is shown. Its text and icon
     * come from the last label returned by getLabels, and with no labels nothing changes. The view
     * null checks run after the switch to Main because the view may be gone by then, and
     * requireView would throw.
     */
    private fun checkIfListIsEmpty() {
        mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
            if (listOf(
                    ThreadListAdapter.LoaderState.LOADING,
                    ThreadListAdapter.LoaderState.LOADED
                ).contains(mThreadListViewModel.loaderState).not() &&
                mThreadListViewModel.isEmpty() &&
                mThreadListAdapter.isEmpty()
            ) {
                mThreadListViewModel.getLabels().lastOrNull()?.let { currentLabel ->
                    withContext(Dispatchers.Main) {
                        if (view == null) return@withContext
                        // An active search shows the no-results text instead of the label's own
                        // empty text.
                        if (mThreadListViewModel.hasSearch()) {
                            requireView().tvEmptyLabel?.text = getString(R.string.no_results)
                        } else {
                            this@ThreadListFragment.context?.let {
                                requireView().tvEmptyLabel?.text = currentLabel.getThreadListEmptyStateText(it)
                            }
                        }

                        // A label's dedicated empty icon is shown untinted; otherwise its regular
                        // icon is tinted light grey.
                        currentLabel.threadListEmptyStateIcon?.let {
                            requireView().ivEmptyLabel?.clearColorFilter()
                            requireView().ivEmptyLabel?.setImageResource(it)
                        } ?: run {
                            this@ThreadListFragment.context?.let {
                                requireView().ivEmptyLabel
                                    ?.setColorFilter(
                                        ContextCompat.getColor(it, R.color.grey_light_e0),
                                        PorterDuff.Mode.SRC_IN
                                    )
                            }

                            requireView().ivEmptyLabel?.setImageResource(currentLabel.icon)
                        }

                        requireView().llEmptyLabel?.visibility = View.VISIBLE
                        requireView().rvThreadList?.visibility = View.GONE
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    if (view == null) return@withContext
                    requireView().llEmptyLabel?.visibility = View.GONE
                    requireView().rvThreadList?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Posting an empty selection reaches selectedThreadsChange, which clears the toolbar's threads
     * and the adapter's selection.
     */
    private fun closeTheActionToolbar() = mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
        EventBus.getDefault().post(SelectedThreadsChangeEvent(listOf()))
    }

    /**
     * Delivered on a background thread; the view model gets the new ids before the fragment
     * compares and stores them.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCurrentLabelCallback(event: SetCurrentLabelsEvent) {
        mThreadListViewModel.setCurrentLabels(event.labels.map { it.labelId })

        onCurrentLabelsChange(event.labels)
    }

    /**
     * Unlike the scroll listener, this asks for the next page without checking the loader state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadMoreThreadsCallback(event: LoadMoreThreadsEvent) {
        mThreadListViewModel.fetchNextPage()
    }

    /**
     * Rebinds every row so newly loaded avatars appear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun avatarsHaveBeenLoaded(event: AvatarsLoadedForThreadsEvent) {
        mThreadListAdapter.notifyDataSetChanged()
    }

    /**
     * Forwards the selection to the toolbar fragment, and an empty selection also clears the
     * selected threads in the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectedThreadsChange(event: SelectedThreadsChangeEvent) = mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
        (fragmentManager!!.findFragmentById(R.id.frgToolbarAction) as? ToolbarActionFragment)?.run {
            setThreads(event.threads)
        }

        if (event.threads.isEmpty()) {
            mThreadListAdapter.removeSelectedThreads()
        }
    }

    /**
     * Applies the new search in the view model scope rather than on the delivering thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun searchInListChange(event: SearchChangeEvent) {
        mThreadListViewModel.viewModelScope.launch(Dispatchers.Default) {
            mThreadListViewModel.setSearch(event.search)
        }
    }
}
