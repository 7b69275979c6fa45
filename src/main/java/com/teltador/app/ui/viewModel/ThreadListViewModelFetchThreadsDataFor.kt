/*
 * Passes the ids of the given response threads to the repository to fetch their data.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.gapi.Response
import com.teltador.app.repository.thread.ThreadRepository

internal suspend fun ThreadListViewModel.fetchThreadsDataFor(
    threads: List<Response.Thread>
) {
    ThreadRepository.instance.fetchThreadsData(threads.map { it.id })
}
