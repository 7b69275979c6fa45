package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.user.Tracker

internal fun ThreadListViewModel.applyTrackers(trackers: List<Tracker>?) {
    // Null trackers are ignored, so the current list stays published.
    if (trackers == null) return
    if (trackers != this.mTrackers) { // Only apply if there has been a change
        this.mTrackers = trackers
        updateThreadListMediatorLiveData()
    }
}
