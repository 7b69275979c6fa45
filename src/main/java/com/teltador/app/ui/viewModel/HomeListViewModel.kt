/*
 * Holds the home screen's observable state: users, current user and unread live feed activity come
 * straight from repository observables, while shared inbox label counts follow whichever shared
 * inbox id was last set. fetchLabels runs on a background coroutine. It posts the inbox label as
 * the current label over EventBus at most once per reset, and tries both before and after the
 * label fetch completes.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.apis.model.user.User
import com.teltador.app.eventBus.navBar.SetCurrentLabelsEvent
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.LiveFeedRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.labels.SharedInboxLabelCountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class HomeListViewModel: RealtimeViewModel() {
    companion object {
        private const val TAG = "[HomeListViewModel]"
    }

    /**
     * Once true, initCurrentLabelId posts nothing; only fetchLabels with resetCurrentLabel true
     * clears it.
     */
    private var currentLabelIdFound: Boolean = false
    val usersLiveData: LiveData<List<User>> = UserRepository.instance.getAllObservable()
    val currentUserLiveData: LiveData<CurrentUser?> = CurrentUserRepository.instance.getCurrentUserObservable()
    val unReadLiveFeedActivityLiveData: LiveData<LiveFeedActivity?> = LiveFeedRepository.instance.haveUnreadActivityObservable()

    private val mCurrentSharedInboxIdLiveData = MutableLiveData<String?>(null)
    /**
     * switchMap drops the previous repository observable whenever the id changes. Lookups start
     * with null until setCurrentSharedInboxId assigns an id.
     */
    val sharedInboxLabelCountsLiveData : LiveData<List<SharedInboxLabelCount>> =
        Transformations.switchMap(mCurrentSharedInboxIdLiveData) { SharedInboxLabelCountRepository.instance.getBySharedLabelIdObservable(it) }

    /**
     * The first lookup posts an inbox label already stored, if there is one. The lookup after join
     * catches a label that only arrives with the fetch. With resetCurrentLabel false and the flag
     * already set, both lookups do nothing.
     */
    fun fetchLabels(resetCurrentLabel: Boolean = true) = GlobalScope.launch(Dispatchers.Default){
        if (resetCurrentLabel) { currentLabelIdFound = false }
        initCurrentLabelId()
        LabelRepository.instance.fetchLabels().join()
        initCurrentLabelId()
    }

    private suspend fun initCurrentLabelId() = withContext(Dispatchers.Default) {
        if (this@HomeListViewModel.currentLabelIdFound) return@withContext
        // If no inbox label is stored yet, the flag stays false so the next call retries.
        LabelRepository.instance.getByLabelId(Label.LabelSystem.INBOX.id)?.let {
            EventBus.getDefault().post(SetCurrentLabelsEvent(listOf(it)))
            this@HomeListViewModel.currentLabelIdFound = true
        }
    }

    suspend fun getCurrentUser() : CurrentUser? = withContext(Dispatchers.Default){
        CurrentUserRepository.instance.getCurrentUser()
    }

    /**
     * Offset 0 with limit 1 requests only the newest activity.
     */
    fun fetchLastLiveFeedActivity() = GlobalScope.launch(Dispatchers.Default) {
        LiveFeedRepository.instance.fetchLiveFeedActivities(
            offset = 0,
            limit = 1,
            types = emptyList()
        )
    }

    /**
     * The LiveData value setter must run on the main thread, hence Dispatchers.Main.
     */
    suspend fun setCurrentSharedInboxId(sharedInboxId: String?) = withContext(Dispatchers.Main) {
        mCurrentSharedInboxIdLiveData.value = sharedInboxId
    }
}
