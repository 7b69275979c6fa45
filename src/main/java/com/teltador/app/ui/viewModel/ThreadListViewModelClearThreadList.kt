/*
 * Publishes an empty list as the thread list, replacing any shown threads.
 */
package com.teltador.app.ui.viewModel

internal fun ThreadListViewModel.clearThreadList() {
    threadListMediatorLiveData.value = emptyList()
}
