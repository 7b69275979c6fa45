/*
 * Updates a thread and the shared inbox label counters after its ticketing label changes. The
 * by-id function loads the thread and its stored assignment, then passes both, with the previous
 * assignment, to the worker. The worker relabels the thread and moves one count between the old
 * and new labels.
 */
package com.teltador.app.repository

import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.labels.SharedInboxLabelCountRepository
import com.teltador.app.repository.thread.ThreadRepository

suspend fun ThreadAssignmentRepository.updateThreadAfterTicketingActionById(
    threadId: String,
    oldThreadAssignment: ThreadAssignment
) {
    val thread = ThreadRepository.instance.getById(threadId)
    val threadAssignment = getByThreadId(threadId)

    // Does nothing unless both the thread and its stored assignment exist, then delegates to the
    // part taking both.
    if (thread != null && threadAssignment != null) {
        updateThreadAfterTicketingActionOf(threadAssignment, oldThreadAssignment, thread)
    }
}

suspend fun updateThreadAfterTicketingActionOf(newThreadAssignment: ThreadAssignment, oldThreadAssignment: ThreadAssignment, thread: Thread) {
    // If the ticketing label name is unchanged, the worker returns before any relabeling or count
    // changes.
    if (newThreadAssignment.ticketingLabelName == oldThreadAssignment.ticketingLabelName)
        return
    val newLabel = LabelRepository.instance.getLabelFromName(newThreadAssignment.ticketingLabelName)
    val oldLabel = LabelRepository.instance.getLabelFromName(oldThreadAssignment.ticketingLabelName)
    // Both label names must resolve to stored labels. Otherwise the thread and the counters are
    // left as they were.
    if (newLabel == null || oldLabel == null)
        return

    // The new label's id is passed as the first list and the old label's id as the second.
    ThreadRepository.instance.modifyLabelIds(listOf(thread), listOf(newLabel.labelId), listOf(oldLabel.labelId))
    LabelRepository.instance.getByLabelIds(thread.getAllLabelIds())

    // Move one count from the old ticketing label to the new one in the shared inbox counters
    val sharedLabelCountForNewTicketingLabel = SharedInboxLabelCountRepository.instance.getFromSharedLabelIds(
        LabelRepository.instance.getByLabelIds(thread.getAllLabelIds()).mapNotNull { it.sharedLabelId })
    val newLabelCountForSharedInbox = SharedInboxLabelCount.findLabelCountFromLabelName(sharedLabelCountForNewTicketingLabel, newLabel.name)
    // Either counter may be missing from the lookup, and a null counter is simply skipped.
    newLabelCountForSharedInbox?.increaseCount()
    val oldLabelCountForSharedInbox = SharedInboxLabelCount.findLabelCountFromLabelName(sharedLabelCountForNewTicketingLabel, oldLabel.name)
    oldLabelCountForSharedInbox?.decreaseCount()
    // Only the counters that were found are saved. If neither was found, an empty list is passed.
    SharedInboxLabelCountRepository.instance.insertAll(listOfNotNull(newLabelCountForSharedInbox, oldLabelCountForSharedInbox))
}
