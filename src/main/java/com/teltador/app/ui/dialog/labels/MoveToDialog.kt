/*
 * Moves the dialog's threads to the single label the user taps. On a tap it gathers the distinct
 * label ids across all threads and asks the thread repository to add the tapped label and drop the
 * others, SENT excepted. It then passes both lists to the callback on the main dispatcher and
 * dismisses. `threads` and `callback` must be set before a label is tapped; with no threads,
 * nothing is removed.
 */
package com.teltador.app.ui.dialog.labels

import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.TeltadorApplication.GAScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MoveToDialog : LabelListingDialog() {

    var threads: List<Thread> = emptyList()
    var callback: ((addedLabelIds: List<String>, removedLabelIds: List<String>) -> Unit)? = null

    override var titleId: Int? = R.string.move_to

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(GAScreen.MoveToDialog)
        super.onResume()
    }

    override fun labelClicked(label: Label): Job = mBulkLabelViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Moving adds the chosen label and removes every other label of the threads, except SENT
        val currentLabelIds = threads.flatMap { it.getAllLabelIds() }.distinct().toMutableList()

        // The tapped label must not end up in both lists, so a label the threads already carry is
        // taken out of the removals; for threads holding INBOX and WORK, tapping WORK adds [WORK]
        // and removes [INBOX].
        if (currentLabelIds.contains(label.labelId)) {
            currentLabelIds.remove(label.labelId)
        }

        currentLabelIds.remove(Label.LabelSystem.SENT.id)

        ThreadRepository.instance.modifyLabelIds(threads, listOf(label.labelId), currentLabelIds)

        // The callback goes through the main dispatcher, while the repository call above runs on
        // the default dispatcher.
        mBulkLabelViewModel.viewModelScope.launch(Dispatchers.Main) {
            callback?.invoke(listOf(label.labelId), currentLabelIds)
        }

        dialog?.dismiss()
    }
}
