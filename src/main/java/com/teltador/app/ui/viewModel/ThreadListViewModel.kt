/*
 * Drives a thread list screen. The current search text, label ids and limit sit in
 * mQueryParametersLiveData, and a switchMap over it collects the matching threads.
 * threadListMediatorLiveData merges those threads with loader state, assignments, notes and
 * trackers, then rebuilds and publishes the item list. resetProperties restarts paging and calls
 * fetchNextPage. fetchNextPage gets one page from ThreadRepository, records its ids, and fetches
 * full threads and their data. Most work runs on Dispatchers.Default, and LiveData values are set
 * on Main. buildBulk and its helpers group threads into date sections.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.thread.BulkThread
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.ThreadLoader
import com.teltador.app.apis.model.thread.message.ThreadLoadMore
import com.teltador.app.apis.model.user.Note
import com.teltador.app.apis.model.user.Tracker
import com.teltador.app.helpers.queue.SimpleQueue
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.thread.ScheduleRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.repository.thread.TrackerRepository
import com.teltador.app.ui.activity.BaseActivity
import com.teltador.app.ui.adapter.ThreadListAdapter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The m-prefixed fields are read and written from coroutines on Dispatchers.Default. Clearing and
 * adding to mUpdatedThreadIds lock on the list itself.
 */
class ThreadListViewModel : RealtimeViewModel() {
    companion object {
        const val MAX_THREAD_IN_LIST = 100
    }

    /**
     * Date sections made by buildBulk. value is the map key for every type except OTHER_DAY,
     * OTHER_MONTH and OTHER_YEAR, so TODAY, YESTERDAY, LAST_WEEK, THIS_MONTH and VERY_OLD each
     * form a single section.
     */
    enum class BulkThreadTypes(val value: String) {
        TODAY("today"),
        YESTERDAY("yesterday"),
        OTHER_DAY("otherDay"),
        LAST_WEEK("lastWeek"),
        THIS_MONTH("thisMonth"),
        OTHER_MONTH("otherMonth"),
        OTHER_YEAR("otherYear"),
        VERY_OLD("veryOld");
    }

    /**
     * updateThreadListMediatorLiveData returns without publishing while mThreadAssignments, mNotes
     * or mTrackers is null, so no list appears until all three are set.
     */
    internal var mTrackers: List<Tracker>? = null
    internal var mThreadAssignments: List<ThreadAssignment>? = null
    internal var mNotes: List<Note>? = null
    internal var mSettings: Settings? = null

    /**
     * These repository observables are sources of threadListMediatorLiveData below.
     */
    private val mThreadAssignmentsLiveData: LiveData<List<ThreadAssignment>> =
        ThreadAssignmentRepository.getInstance().getAllObservable()
    private val mNotesLiveData: LiveData<List<Note>> =
        NoteRepository.instance.getAllObservable()
    private val mTrackersLiveData: LiveData<List<Tracker>> =
        TrackerRepository.instance.getAll()

    internal var previousLabelIds: List<String> = emptyList()

    /**
     * Each new value makes the switchMap drop the previous collecting liveData and start
     * collectThreads with the new parameters. setQueryParameters sends a value only when something
     * differs, so an unchanged query doesn't restart collection.
     */
    internal val mQueryParametersLiveData = MutableLiveData(QueryParameters())
    private val mThreadsLiveData: LiveData<List<Thread>> =
        Transformations.switchMap(mQueryParametersLiveData) {
            liveData<List<Thread>>(context = Dispatchers.Default) {
                collectThreads(scope = this, queryParameters = it)
            }
        }

    /**
     * Cursor for the next fetch. Label lists use the API page token; tracked and scheduled lists
     * keep an offset as text, read with toIntOrNull and falling back to 0.
     */
    internal var mNextPageToken: String = ""
    /**
     * Ids fetched by fetchNextPage since the last reset. checkHistoryIdOf skips threads listed
     * here, and resetProperties empties it.
     */
    internal val mUpdatedThreadIds = mutableListOf<String>()
    /**
     * Null means no user. resetProperties, fetchNextPage and updateThreadListMediatorLiveData all
     * return early while it is null.
     */
    internal var mCurrentUserEmail: String? = Gapi.currentUserId()

    private val mFillUpdatedThreadIdsQueue = SimpleQueue().apply { setScope(viewModelScope) }
    /**
     * Last job launched by updateThreadListMediatorLiveData; the next call joins it before
     * publishing.
     */
    private var mThreadListJob: Job? = null

    val currentUserLiveData: LiveData<CurrentUser?> =
        CurrentUserRepository.instance.getCurrentUserObservable()

    /**
     * Starts as LOADING, so a loader row is added to the first list that gets published.
     */
    val loaderStateLiveData: MutableLiveData<ThreadListAdapter.LoaderState> =
        MutableLiveData(ThreadListAdapter.LoaderState.LOADING)

    /**
     * A change from any source leads to a rebuild. The threads source also triggers
     * checkHistoryIdOf, and the assignment, note and tracker sources go through their handlers
     * first.
     */
    val threadListMediatorLiveData: MediatorLiveData<List<BaseListItem>> =
        MediatorLiveData<List<BaseListItem>>().apply {
            addSource(mThreadsLiveData) {
                updateThreadListMediatorLiveData(threads = it)
                checkHistoryIdOf(it)
            }

            addSource(loaderStateLiveData) {
                updateThreadListMediatorLiveData(loaderState = it)
            }

            addSource(mThreadAssignmentsLiveData) {
                onThreadAssignmentChange(it)
            }

            addSource(mNotesLiveData) {
                onNotesChange(it)
            }

            addSource(mTrackersLiveData) {
                onTrackerChange(it)
            }
        }
    val settingsLiveData: LiveData<Settings> =
        SettingsRepository.instance.getOfCurrentUserObservable()
    /**
     * Set true by resetProperties and false when fetchNextPage stops early for offline, empty or
     * incomplete results.
     */
    val refreshingLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * The defaults give the inbox with no search and a limit of 20. setQueryParameters compares
     * these fields one by one.
     */
    internal data class QueryParameters(
        var q: String = "",
        var labelIds: List<String> = listOf(Label.LabelSystem.INBOX.id),
        var limit: Int = 20
    )

    /**
     * Starts loading the first page for the user known when the view model is created.
     */
    init {
        resetProperties()
    }

    private fun onThreadAssignmentChange(threadAssignments: List<ThreadAssignment>) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        applyThreadAssignments(threadAssignments)
    }

    private fun onNotesChange(notes: List<Note>?) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        // Null notes and lists equal to the stored one are ignored, so repeated emissions of the
        // same notes don't rebuild the list.
        if (notes != null && notes != mNotes) {
            mNotes = notes
            updateThreadListMediatorLiveData()
        }
    }

    private fun onTrackerChange(trackers: List<Tracker>) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        applyTrackers(trackers)
    }

    fun onSettingsChange(settings: Settings?) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        // isSameUser is read from the old settings before they are replaced. The list is rebuilt
        // for the first settings, or when the old ones belonged to the current email. For example,
        // if the old settings were for user A and the email is now user B's, mSettings is updated
        // but nothing is rebuilt.
        if (settings != null && settings != mSettings) {
            val settingsIsNull = mSettings === null
            val isSameUser = mSettings?.userId == mCurrentUserEmail

            mSettings = settings

            if (settingsIsNull || isSameUser) updateThreadListMediatorLiveData()
        }
    }

    fun onCurrentUserChange(currentUser: CurrentUser?) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        // The list is loaded for a new email, including the first one when the view model started
        // without a user (its resetProperties then stopped early); the same email again is ignored.
        if (currentUser != null && currentUser.email != mCurrentUserEmail) {
            // The email is stored before resetProperties, which would otherwise return at once on
            // a null email.
            mCurrentUserEmail = currentUser.email
            resetProperties()
        }
    }

    /**
     * Empty when the query parameters have no value.
     */
    fun getLabelIds(): List<String> = mQueryParametersLiveData.value?.labelIds ?: emptyList()

    val loaderState get() = loaderStateLiveData.value

    /**
     * Ids that LabelRepository can't resolve are dropped, so the result can be shorter than
     * getLabelIds.
     */
    suspend fun getLabels(): List<Label> = withContext(context = Dispatchers.Default) {
        getLabelIds().map { LabelRepository.instance.getByLabelId(it) }.filterNotNull()
    }

    fun hasSearch(): Boolean = (mQueryParametersLiveData.value?.q?.length ?: 0) > 0

    /**
     * True only when exactly this one id is selected. For example, [TRACKED, INBOX] is not the
     * tracked label.
     */
    private fun isLabel(labelId: String): Boolean = getLabelIds() == listOf(labelId)

    internal fun isScheduledLabel(): Boolean = isLabel("SCHEDULE")

    internal fun isTrackedLabel(): Boolean = isLabel("TRACKED")

    internal fun isAllMailLabel(): Boolean = isLabel("ALL_MAIL")

    /**
     * False while the thread list has no value yet; true only once it has loaded and is empty.
     */
    fun isEmpty(): Boolean = mThreadsLiveData.value?.isEmpty() == true

    /**
     * Restarts paging from the first page. It puts the limit back to 20, clears the page token and
     * recorded ids, and optionally clears the visible list. It then fetches the first page without
     * raising the limit. fetchData is launched separately and isn't awaited, so its fetches run
     * alongside the page fetch.
     */
    fun resetProperties(emptyExistingList: Boolean = true) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        mCurrentUserEmail ?: return@launch
        setRefreshingState(true)
        fetchData()

        setQueryLimit(20)
        mNextPageToken = ""
        synchronized(mUpdatedThreadIds) { mUpdatedThreadIds.clear() }

        // The clear runs on Main and finishes before fetchNextPage is launched.
        if (emptyExistingList) {
            withContext(context = Dispatchers.Main) {
                clearThreadList()
            }
        }

        fetchNextPage(false)
    }

    /**
     * Does nothing until settings are known. Scheduled drafts are fetched only when exactly
     * SCHEDULE is selected.
     */
    private fun fetchData() = viewModelScope.launch(context = Dispatchers.Default) {
        val settings = mSettings ?: return@launch
        TrackerRepository.instance.fetchThreadsWithTracker(settings = settings)

        if (isScheduledLabel()) {
            ScheduleRepository.getInstance().fetchDraftsScheduled()
        }
    }

    private suspend fun setQueryParameters(queryParameters: QueryParameters) = withContext(
        context = Dispatchers.Default
    ) {
        // With no current value every comparison differs, so the parameters are sent.
        if (mQueryParametersLiveData.value?.labelIds != queryParameters.labelIds ||
            mQueryParametersLiveData.value?.limit != queryParameters.limit ||
            mQueryParametersLiveData.value?.q != queryParameters.q
        ) {
            withContext(context = Dispatchers.Main) {
                postQueryParameters(queryParameters)
            }
        }
    }

    /**
     * Keeps the current labels and search and replaces only the limit. If either is missing, the
     * inbox defaults are used with the new limit.
     */
    private suspend fun setQueryLimit(limit: Int) = withContext(context = Dispatchers.Default) {
        val labelIds = mQueryParametersLiveData.value?.labelIds
        val q = mQueryParametersLiveData.value?.q

        val queryParameters = if (labelIds != null && q != null) {
            QueryParameters(
                labelIds = labelIds,
                limit = limit,
                q = q
            )
        } else {
            QueryParameters(limit = limit)
        }

        setQueryParameters(queryParameters = queryParameters)
    }

    /**
     * Does nothing without a current value or when the text is unchanged. Otherwise labels and
     * limit are kept and paging restarts, which also resets the limit to 20.
     */
    suspend fun setSearch(search: String) = withContext(Dispatchers.Default) {
        val labelIds = mQueryParametersLiveData.value?.labelIds ?: return@withContext
        val limit = mQueryParametersLiveData.value?.limit ?: return@withContext

        if (mQueryParametersLiveData.value?.q != search) {
            QueryParameters(
                labelIds = labelIds,
                limit = limit,
                q = search
            ).let { setQueryParameters(queryParameters = it) }

            resetProperties()
        }
    }

    internal suspend fun setLoaderState(loaderState: ThreadListAdapter.LoaderState) = withContext(
        context = Dispatchers.Main
    ) {
        // Runs on Main because LiveData.setValue must be called on the main thread.
        loaderStateLiveData.value = loaderState
    }

    fun setCurrentLabels(labelIds: List<String>) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        // A fresh QueryParameters keeps only the new labelIds, so changing labels also clears the
        // search text and resets the limit to 20.
        if (mQueryParametersLiveData.value?.labelIds != labelIds) {
            setQueryParameters(queryParameters = QueryParameters(labelIds = labelIds))
            resetProperties()
        }
    }

    internal fun setRefreshingState(refreshing: Boolean) = viewModelScope.launch(
        context = Dispatchers.Main
    ) {
        // The value is written only when it changes, so observers don't get the same value twice.
        if (refreshingLiveData.value != refreshing) {
            refreshingLiveData.value = refreshing
        }
    }

    /**
     * Fetches one page of 20. In offline mode it only shows OFFLINE and stops refreshing. With
     * increaseLimit the query limit rises by 20 first, for example from 40 to 60. resetProperties
     * passes false because it has just reset the limit.
     */
    fun fetchNextPage(increaseLimit: Boolean = true) = viewModelScope.launch(
        context = Dispatchers.Default
    ) {
        mCurrentUserEmail ?: return@launch

        if (BaseActivity.isOfflineMode) {
            setLoaderState(loaderState = ThreadListAdapter.LoaderState.OFFLINE)
            setRefreshingState(false)
            return@launch
        }

        val queryParameters = mQueryParametersLiveData.value ?: return@launch

        setLoaderState(loaderState = ThreadListAdapter.LoaderState.LOADING)

        if (increaseLimit) {
            setQueryLimit(queryParameters.limit.plus(20))
        }

        val formattedLabelIds = formatLabelIdsForGapiCall(queryParameters.labelIds)

        // Tracked and scheduled lists are paged by offset and ignore the search text. The checks
        // use contains, so TRACKED wins even when other labels are selected with it.
        val threadList = when {
            queryParameters.labelIds.contains("TRACKED") -> {
                ThreadRepository.instance.fetchTrackedList(
                    limit = 20,
                    offset = mNextPageToken.toIntOrNull() ?: 0
                )
            }

            queryParameters.labelIds.contains("SCHEDULE") -> {
                ThreadRepository.instance.fetchScheduledList(
                    limit = 20,
                    offset = mNextPageToken.toIntOrNull() ?: 0
                )
            }

            else -> ThreadRepository.instance.fetchThreadList(
                labelIds = formattedLabelIds,
                pageToken = mNextPageToken,
                q = queryParameters.q
            )
        }

        // A missing token is stored as an empty string, both in the response and in
        // mNextPageToken.
        threadList?.nextPageToken = threadList?.nextPageToken ?: ""
        mNextPageToken = threadList?.nextPageToken ?: ""

        // Only an estimate of exactly 0 shows EMPTY; a null response goes on to the next check.
        if (threadList?.resultSizeEstimate == 0) {
            setLoaderState(loaderState = ThreadListAdapter.LoaderState.EMPTY)
            setRefreshingState(false)
            return@launch
        }

        // A null response, or one where allFieldAreNotNull is false, shows LOADED and stops. Past
        // this check threadList is smart-cast to non-null.
        if (threadList?.allFieldAreNotNull() != true) {
            setLoaderState(loaderState = ThreadListAdapter.LoaderState.LOADED)
            setRefreshingState(false)
            return@launch
        }

        // This page's ids are queued into mUpdatedThreadIds, which checkHistoryIdOf reads to skip
        // threads.
        fillUpdatedThreadIds(threadIds = threadList.threads.map { it.id })

        // Only the ids chosen by findThreadIdsToUpdate get a full fetch; hasQuery tells it whether
        // a search is active.
        val threadIdsToUpdate = ThreadRepository.instance.findThreadIdsToUpdate(
            threads = threadList.threads,
            hasQuery = queryParameters.q.isNotEmpty()
        )
        fetchFullThreads(
            threadIds = threadIdsToUpdate,
            q = queryParameters.q
        )

        fetchThreadsData(threads = threadList.threads)
    }

    /**
     * ALL_MAIL is removed, SCHEDULE becomes the draft label and TRACKED the sent label. For
     * example, [ALL_MAIL] gives [] and [TRACKED, INBOX] gives [sent id, INBOX].
     */
    private fun formatLabelIdsForGapiCall(labelIds: List<String>) =
        labelIds
            .filter { it != "ALL_MAIL" }
            .map {
                when {
                    it == "SCHEDULE" -> Label.LabelSystem.DRAFT.id
                    it == "TRACKED" -> Label.LabelSystem.SENT.id
                    else -> it
                }
            }

    internal suspend fun fillUpdatedThreadIds(threadIds: List<String>) = withContext(
        context = Dispatchers.Default
    ) {
        // Additions go through mFillUpdatedThreadIdsQueue rather than changing the list directly.
        // Ids already stored are skipped; repeats inside threadIds are still added.
        mFillUpdatedThreadIdsQueue.enqueue(
            job = {
                synchronized(mUpdatedThreadIds) {
                    mUpdatedThreadIds.addAll(threadIds.filter { !mUpdatedThreadIds.contains(it) })
                }
            }
        )
    }

    /**
     * Thin wrapper that runs fetchFullThreadsFor on Dispatchers.Default; saveOnly and q are passed
     * through unchanged.
     */
    internal suspend fun fetchFullThreads(
        threadIds: List<String>,
        saveOnly: Boolean = false,
        q: String? = null
    ) = withContext(context = Dispatchers.Default) {
        fetchFullThreadsFor(threadIds = threadIds, saveOnly = saveOnly, q = q)
    }

    private suspend fun fetchThreadsData(threads: List<Response.Thread>) =
        withContext(Dispatchers.Default) {
            fetchThreadsDataFor(threads = threads)
        }

    internal suspend fun saveThreads(threads: List<Thread>) =
        withContext(Dispatchers.Default) {
            saveThreadsAndFetchAvatars(listOfThread = threads)
        }

    private fun checkHistoryIdOf(threadsToCheck: List<Thread>?) =
        viewModelScope.launch(context = Dispatchers.Default) {
            // Threads not refreshed yet in this session are fetched again and only saved
            val threadIds = threadsToCheck
                ?.filter { !mUpdatedThreadIds.contains(it.id) }
                ?.map { it.id }
                ?: return@launch
            if (threadIds.isEmpty()) {
                return@launch
            }

            // The whole list is passed on; the filter above only decides whether the call happens
            // at all.
            checkHistoryIdOfThreads(threadsToCheck = threadsToCheck)
        }

    @Synchronized
    internal fun updateThreadListMediatorLiveData(
        threads: List<Thread>? = mThreadsLiveData.value,
        loaderState: ThreadListAdapter.LoaderState? = loaderStateLiveData.value
    ): Job {
        val previousJob = mThreadListJob
        return viewModelScope.launch(Dispatchers.Default) {
            mCurrentUserEmail ?: return@launch
            threads ?: return@launch
            mThreadAssignments ?: return@launch
            mNotes ?: return@launch
            mTrackers ?: return@launch

            val isTrash = getLabelIds().contains(Label.LabelSystem.TRASH.id)
            // filterTrashedMessages is called for its effect and its result is ignored. A thread
            // is kept when messages remain and it belongs to the current email.
            var userThreads = threads.filter {
                it.filterTrashedMessages(isTrash)
                it.messages.isNotEmpty()
            }
                .filter { it.userId == mCurrentUserEmail }

            val listItems: MutableList<BaseListItem> = if (userThreads.isEmpty()) {
                mutableListOf()
            } else {
                buildThreadList(threads = userThreads)
            }

            // mCurrentUserEmail is read again here. If it changed while the items were built,
            // nothing is published.
            if (listItems.isNotEmpty()) {
                val userId = userThreads.firstOrNull()?.userId
                if (userId != mCurrentUserEmail) {
                    return@launch
                }
            }

            // A loader row with a random id goes last while LOADING, and a load-more row while
            // LOAD_MORE. Other states add no row.
            if (loaderState == ThreadListAdapter.LoaderState.LOADING) {
                listItems.add(ThreadLoader(id = Random().nextInt()))
            } else if (loaderState == ThreadListAdapter.LoaderState.LOAD_MORE) {
                listItems.add(ThreadLoadMore())
            }

            // Each call's list is published only after the previous call's list, so a list built
            // from older threads can't replace a newer one.
            previousJob?.join()
            withContext(context = Dispatchers.Main) {
                publishThreadList(listItems)
            }
        }.also { mThreadListJob = it }
    }

    private suspend fun buildThreadList(threads: List<Thread>): MutableList<BaseListItem> =
        withContext(Dispatchers.Default) {
            buildThreadListItems(threads = threads).toMutableList()
        }

    /**
     * Groups threads by the date of their last message, compared against midnight today. Every
     * message from today gives daysPassed of 0 or less, which means TODAY. For example, yesterday
     * at 18:00 gives 0.25, which means YESTERDAY. Threads without a last message are left out.
     * mutableMapOf keeps insertion order, so sections follow the order of the threads.
     */
    internal fun buildBulk(threads: List<Thread>): Map<String, BulkThread> {
        val bulkThreadList = mutableMapOf<String, BulkThread>()
        val now = getCurrentDate()

        threads.forEach { thread ->
            val lastMessage = thread.lastMessage ?: return@forEach
            val messageDate = Calendar.getInstance().apply { time = Date(lastMessage.formattedReceivedDate) }
            val elapsedMillis = (now.timeInMillis - messageDate.timeInMillis)
            val daysPassed = elapsedMillis.toDouble() / (1000.0 * 3600 * 24)

            when {
                daysPassed <= 0 -> addOrCreateBulk(bulkThreadList, BulkThreadTypes.TODAY, thread)

                daysPassed <= 1 -> addOrCreateBulk(
                    bulkThreadList,
                    BulkThreadTypes.YESTERDAY,
                    thread
                )

                // Within 7 days and in the same calendar week: one section per weekday. Week
                // numbers follow the default locale's first day of the week.
                daysPassed <= 7 && now.get(Calendar.WEEK_OF_YEAR) == messageDate.get(
                    Calendar.WEEK_OF_YEAR
                ) ->
                    addOrCreateBulk(bulkThreadList, BulkThreadTypes.OTHER_DAY, thread, messageDate)

                // Within 14 days and in the week before now's week. That week is found by moving a
                // clone of now back one week, so now itself is unchanged.
                daysPassed <= 14 && (now.clone() as Calendar).apply { add(Calendar.WEEK_OF_YEAR, -1) }.get(Calendar.WEEK_OF_YEAR) == messageDate.get(
                    Calendar.WEEK_OF_YEAR
                ) ->
                    addOrCreateBulk(bulkThreadList, BulkThreadTypes.LAST_WEEK, thread)

                // Same month and year: all these threads share one THIS_MONTH section.
                now.get(Calendar.MONTH) == messageDate.get(Calendar.MONTH) && now.get(Calendar.YEAR) == messageDate.get(
                    Calendar.YEAR
                ) ->
                    addOrCreateBulk(bulkThreadList, BulkThreadTypes.THIS_MONTH, thread, messageDate)

                // An earlier month of this year: one section per month.
                now.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) ->
                    addOrCreateBulk(bulkThreadList, BulkThreadTypes.OTHER_MONTH, thread, messageDate)

                // An earlier year: one section per year number.
                now.get(Calendar.YEAR) > messageDate.get(Calendar.YEAR) ->
                    addOrCreateBulk(bulkThreadList, BulkThreadTypes.OTHER_YEAR, thread, messageDate)

                else ->
                    addOrCreateBulk(bulkThreadList, BulkThreadTypes.VERY_OLD, thread)
            }
        }

        return bulkThreadList
    }

    /**
     * Midnight at the start of today in the default time zone; buildBulk measures elapsed days
     * from here.
     */
    private fun getCurrentDate(): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    private fun addOrCreateBulk(
        bulks: MutableMap<String, BulkThread>,
        type: BulkThreadTypes,
        thread: Thread,
        date: Calendar = Calendar.getInstance()
    ) {
        // Day, month and year sections are keyed by the US-locale weekday name, the US-locale
        // month name or the year number, so keys don't change with the device locale. The shown
        // name comes from getBulkNameFromType in the default locale. For example, two threads from
        // Tuesday of this week share the key Tuesday.
        val key = when (type) {
            BulkThreadTypes.OTHER_DAY -> getTypeForDay(date)
            BulkThreadTypes.OTHER_MONTH -> getTypeForMonth(date)
            BulkThreadTypes.OTHER_YEAR -> getTypeForYear(date)
            else -> type.value
        }
        // An existing section is reused. Only a new section gets a name, and that name is null for
        // types without a date-based name.
        val bulk = bulks[key] ?: BulkThread(
            name = getBulkNameFromType(type, date),
            type = type
        )
        // The thread is tagged with its type. The map entry is written back so a newly created
        // section gets stored.
        thread.bulkType = type
        bulk.threads.add(thread)
        bulks[key] = bulk
    }

    /**
     * A missing display name becomes an empty string.
     */
    private fun getBulkNameFromType(type: BulkThreadTypes, date: Calendar) = when (type) {
        BulkThreadTypes.OTHER_DAY -> date.getDisplayName(
            Calendar.DAY_OF_WEEK,
            Calendar.LONG,
            Locale.getDefault()
        )
            ?: ""

        BulkThreadTypes.OTHER_MONTH -> date.getDisplayName(
            Calendar.MONTH,
            Calendar.LONG,
            Locale.getDefault()
        )
            ?: ""

        BulkThreadTypes.OTHER_YEAR -> date.get(Calendar.YEAR).toString()
        else -> null
    }

    private fun getTypeForDay(date: Calendar) =
        date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) ?: ""

    private fun getTypeForMonth(date: Calendar) =
        date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) ?: ""

    private fun getTypeForYear(date: Calendar) = date.get(Calendar.YEAR).toString()

    /**
     * Flattens the sections in map order, each section header followed by its threads.
     */
    internal fun buildThreadListFromBulk(bulkThreadList: Map<String, BulkThread>): List<BaseListItem> {
        val threadList = mutableListOf<BaseListItem>()
        bulkThreadList.forEach {
            threadList.add(it.value)
            threadList.addAll(it.value.threads)
        }
        return threadList
    }

    /**
     * Empty unless assignments exist, the plan enables assignments, and the assign-email setting
     * is on. While settings are still null, the setting check is skipped.
     */
    internal suspend fun getThreadAssignments(): List<ThreadAssignment> = withContext(Dispatchers.Default) {
        if (mThreadAssignments.isNullOrEmpty()) {
            return@withContext emptyList()
        }

        if (!Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
            return@withContext emptyList()
        }

        if (mSettings != null && mSettings?.firebaseSettings?.assignEmail?.enabled?.value != true) {
            return@withContext emptyList()
        }

        return@withContext mThreadAssignments ?: return@withContext emptyList()

    }

    /**
     * Same checks as getThreadAssignments but for notes. There is no empty-list shortcut, and that
     * doesn't change the result.
     */
    internal suspend fun getNotes(): List<Note> = withContext(Dispatchers.Default) {
        if (!Plan.featureEnable(Plan.FeatureName.NOTES)) {
            return@withContext emptyList()
        }

        if (mSettings != null && mSettings?.firebaseSettings?.notes?.enabled?.value != true) {
            return@withContext emptyList()
        }

        return@withContext mNotes ?: return@withContext emptyList()
    }

    /**
     * Same checks as getThreadAssignments, using the tracking-statistics feature and the receipts
     * setting.
     */
    internal suspend fun getTrackers(): List<Tracker> = withContext(Dispatchers.Default) {
        if (mTrackers.isNullOrEmpty()) {
            return@withContext emptyList()
        }

        if (!Plan.featureEnable(Plan.FeatureName.TRACKING_STATISTICS)) {
            return@withContext emptyList()
        }

        if (mSettings != null && mSettings?.firebaseSettings?.receipts?.enabled?.value != true) {
            return@withContext emptyList()
        }

        return@withContext mTrackers ?: return@withContext emptyList()
    }

    /**
     * Fetch threads received after the latest thread of the list and save them.
     */
    fun fetchLastThreads() = viewModelScope.launch(Dispatchers.Default) {
        // The first collected thread is taken as the newest. Without one, or without its
        // receivedDate, nothing is fetched.
        val latestThread = mThreadsLiveData.value?.firstOrNull() ?: return@launch
        val latestThreadTimestamp = latestThread.receivedDate ?: return@launch
        // Gmail search "after:" expects seconds
        val latestThreadQ = "after:${(latestThreadTimestamp / 1000) + 1}"

        val threadRepository = ThreadRepository.instance

        val fullListThreads = threadRepository.fetchThreadList(
            labelIds = formatLabelIdsForGapiCall(labelIds = getLabelIds()),
            pageToken = "", // always on first page
            q = latestThreadQ
        )

        // Elvis binds tighter than <=, so this reads (estimate ?: 0) <= 0, and a null response
        // counts as zero.
        if (fullListThreads?.resultSizeEstimate ?: 0 <= 0) {
            return@launch
        }

        val threadIds = fullListThreads?.threads?.map { it.id } ?: return@launch
        val listLimit = 20
        // Only the first 20 ids get a full fetch; for example, 35 new ids give the first 20.
        val threadIdsLimit =
            if (threadIds.size > listLimit) threadIds.subList(0, listLimit) else threadIds

        val fullThreads = threadRepository.fetchFullThreadsForList(
            threadIds = threadIdsLimit
        )

        // The threads are saved through saveThreads; nothing is published from here.
        saveThreads(fullThreads)
    }
}
