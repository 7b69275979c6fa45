package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.eventBus.threadList.AvatarsLoadedForThreadsEvent
import com.teltador.app.repository.AvatarsRepository
import com.teltador.app.repository.thread.ThreadRepository
import org.greenrobot.eventbus.EventBus

internal suspend fun ThreadListViewModel.saveThreadsAndFetchAvatars(
    listOfThread: List<Thread>
) {
    // Empty input skips both the repository write and the avatar fetch.
    if (listOfThread.isEmpty()) return
    ThreadRepository.instance.insertOrUpdateAll(listOfThread)
    // Only fetch avatars for threads that have no image yet
    val threadWithNoImage = listOfThread.filter { it.imageUrl.isNullOrEmpty() }
    // Runs only after the insert; an empty filtered list is still passed on. Once the avatars are
    // in, the list is told to redraw its rows.
    AvatarsRepository.instance.fetchAvatarsFromThreads(threadWithNoImage) {
        EventBus.getDefault().post(AvatarsLoadedForThreadsEvent())
    }
}
