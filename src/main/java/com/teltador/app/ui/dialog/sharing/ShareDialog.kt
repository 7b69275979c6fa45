/*
 * Shows a share dialog on top of the team-member picker: on creation it clears the allowed-email
 * limit in the shared view model, then points that model at the first thread's id and preselects
 * members from its shared-user list as it changes. Confirming passes the threads and the adapter's
 * selected members to the model's share call.
 */
package com.teltador.app.ui.dialog.sharing

import android.os.Bundle
import android.view.View
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.ui.TeltadorApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareDialog : SelectTeamMembersDialog() {

    companion object {
        private const val TAG = "[ShareDialog]"
    }

    init {
        title = R.string.share
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mShareViewModel.viewModelScope.launch(Dispatchers.Main) {
            mShareViewModel.setAllowedTeamMemberEmails(null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val firstThread = if (threads.isNotEmpty()) threads.first() else null
        // Only the first thread's id is sent; with no threads setThreadId is never called.
        firstThread?.let { t -> mShareViewModel.setThreadId(t.id) }
        mShareViewModel.sharedEmailUserLiveData.observe(this, { sharedEmailUsers ->
            sharedEmailUsersChange(sharedEmailUsers)
        })
    }

    /**
     * Runs on the default dispatcher, not the main thread; a null or empty list leaves the current
     * selection as it is.
     */
    private fun sharedEmailUsersChange(sharedEmailUsers: List<SharedEmailUser>?) = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Preselect the members the thread is already shared with
        sharedEmailUsers?.takeIf { it.isNotEmpty() }?.map { it.userEmail }?.let {
            mTeamMemberAdapter.setTeamMemberSelected(it)
        }
    }

    override fun onResume() {
        // Tracking is skipped when there is no activity or its application is not a
        // TeltadorApplication.
        val application = activity?.application as? TeltadorApplication
        application?.trackScreen(TeltadorApplication.GAScreen.ShareDialog)
        super.onResume()
    }

    override fun done() = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        // super.done() follows share in the same coroutine, so it also runs on the default
        // dispatcher.
        mShareViewModel.share(context, threads, mTeamMemberAdapter.getSelectedTeamMembers())
        super.done()
    }

}
