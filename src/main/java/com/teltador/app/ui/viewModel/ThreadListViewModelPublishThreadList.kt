/*
 * Publishes a copy of the items, shielding observers from later edits by the caller.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.BaseListItem

internal fun ThreadListViewModel.publishThreadList(threadList: List<BaseListItem>) {
    threadListMediatorLiveData.value = threadList.toList()
}
