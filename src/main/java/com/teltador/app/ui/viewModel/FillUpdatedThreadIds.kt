package com.teltador.app.ui.viewModel

suspend fun ThreadListViewModel.fillUpdatedThreadIds(threadIds: List<String>) {
    // Skips ids already stored; repeats inside threadIds are still added.
    mUpdatedThreadIds.addAll(threadIds.filter { !mUpdatedThreadIds.contains(it) })
}
