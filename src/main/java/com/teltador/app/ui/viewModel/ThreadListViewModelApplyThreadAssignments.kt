/*
 * Stores a changed, non-null assignment list on the view model and triggers a rebuild of the
 * published thread list.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.sharing.ThreadAssignment

internal fun ThreadListViewModel.applyThreadAssignments(
    threadAssignments: List<ThreadAssignment>?
) {
    if (threadAssignments == null) return
    if (threadAssignments != this.mThreadAssignments) { // Only apply if there has been a change
        this.mThreadAssignments = threadAssignments
        updateThreadListMediatorLiveData()
    }
}
