package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.user.Note

suspend fun ThreadListViewModel.onNotesChange(notes: List<Note>?) {
    // A null or unchanged list skips the refresh.
    if (notes != null && notes != mNotes) {
        mNotes = notes
        updateThreadListMediatorLiveData()
    }
}
