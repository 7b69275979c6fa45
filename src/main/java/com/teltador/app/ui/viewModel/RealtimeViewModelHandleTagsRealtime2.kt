package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.conversation.TicketTagRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RealtimeViewModel.handleTagsRealtime(value: String?, threadId: String) {
    withContext(Dispatchers.IO) {
        value?.let {
            // Strip the leading action keyword to get the tag name
            it.replace("^add |^remove ".toRegex(), "").let { tagName ->
                var ticketTag: TicketTag? =
                    TicketTagRepository.instance.getByName(tagName)
                // On a cache miss, reload all tags once and retry. A tag still missing is ignored.
                if (ticketTag == null) {
                    TicketTagRepository.instance.fetchAllTicketTags()
                    ticketTag = TicketTagRepository.instance.getByName(tagName)
                }
                ticketTag?.let { tag ->
                    if (value.startsWith("add")) {
                        ThreadAssignmentRepository.getInstance()
                            .assignOrCreateTicketTag(threadId, tag)
                    } else if (value.startsWith("remove")) {
                        ThreadAssignmentRepository.getInstance()
                            .unAssignTicketTag(threadId, tag)
                    }
                }
            }
        }
    }
}
