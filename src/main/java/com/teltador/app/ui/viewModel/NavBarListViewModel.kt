/*
 * Extends the label list view model for the navigation bar and toggles the expanded state of the
 * stored label behind a bulk label, off the main thread.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.label.BulkLabel
import com.teltador.app.repository.labels.LabelRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NavBarListViewModel: LabelListViewModel(true) {
    companion object {
        private const val TAG = "[NavBarListViewModel]"
    }

    suspend fun toggleLabelIsExpanded(bulk: BulkLabel) = withContext(Dispatchers.Default) {
        // Returns without change when the bulk label has no shared label id or no stored label
        // matches it.
        val sharedLabelId = bulk.sharedLabelId ?: return@withContext
        val label = LabelRepository.instance.getBySharedLabelId(sharedLabelId) ?: return@withContext
        LabelRepository.instance.toggleIsExpandedOf(label)
    }
}
