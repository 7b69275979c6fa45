package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.settings.Settings

suspend fun ThreadListViewModel.onSettingsChange(settings: Settings?) {
    if (settings != null && settings != mSettings) {
        val settingsIsNull = mSettings === null
        val userIdIsNull = mSettings?.userId == mCurrentUserEmail

        mSettings = settings

        // The list refreshes only for the first settings, or when the previous settings' userId
        // equals the current email.
        if (settingsIsNull || userIdIsNull) updateThreadListMediatorLiveData()
    }
}
