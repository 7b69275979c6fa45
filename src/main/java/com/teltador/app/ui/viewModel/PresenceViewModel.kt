/*
 * Tracks which other users are present on the shared email behind a thread and publishes them to
 * the UI. setThreadId turns a thread id into a shared email id, then presenceRealtime subscribes
 * through the inherited startPresenceRealtime. Each snapshot is deduplicated, stripped of the
 * current user, given team member details and posted on the main thread. mSharedEmailId is the
 * shared state that decides whether a snapshot is still current.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.repository.ShareRepository
import com.teltador.app.repository.TeamMemberRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PresenceViewModel: RealtimeViewModel() {

    companion object {
        private const val TAG = "[PresenceViewModel]"
    }

    var mSharedEmailId: String? = null
    var threadId: String? = null
        private set

    val presenceLiveData = MutableLiveData<List<PresenceRealtime>>()

    private var presenceJob: Job? = null

    fun setThreadId(tId: String) = viewModelScope.launch (Dispatchers.Default){
        // Repeating the current thread id does nothing, so the subscription is not started again.
        if(tId == threadId) return@launch
        threadId = tId
        mSharedEmailId = ShareRepository.instance.tryToConvertThreadIdToSharedEmailId(tId)
        // Clearing threadId when no shared email is found lets a later call with the same id try
        // the conversion again.
        if(mSharedEmailId == null){
            threadId = null
        }
        presenceRealtime()
    }

    private fun presenceRealtime() = viewModelScope.launch(Dispatchers.Default) {
        val emailId = mSharedEmailId ?: return@launch
        startPresenceRealtime(emailId){
            // A snapshot of a shared email that is no longer current neither shows nor cancels.
            if (emailId != mSharedEmailId) return@startPresenceRealtime
            // Cancelling the earlier job stops a slower enrichment of an older snapshot from
            // posting after a newer one.
            presenceJob?.cancel()
            presenceJob = viewModelScope.launch(Dispatchers.Default) {
                val uniqueSet = HashSet<String>()
                // Keeps the first entry for each origin and action pair: two entries with user "a"
                // and action "view" become one.
                val builtPresences = it.filter { uniqueSet.add("${it.userOrigin}${it.action}") }.filter {
                    it.userOrigin != Gapi.instance.getUserId() // my own don't show
                }
                // Improve info
                for(presence in builtPresences){
                    val details = TeamMemberRepository.instance.getOfEmailAddress(presence.userOrigin)
                    // Details are written straight into the snapshot objects; a null lookup leaves
                    // the name and picture unchanged.
                    details?.let {
                        presence.userDisplayName = details.displayName
                        presence.userPictureUrl = details.photoUrl
                    }
                }
                withContext(Dispatchers.Main) {
                    // Presences of a shared email that is no longer current are not shown.
                    if (emailId == mSharedEmailId) presenceLiveData.value = builtPresences
                }
            }
        }
    }
}
