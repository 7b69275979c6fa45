package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.CurrentUser

suspend fun ThreadListViewModel.onCurrentUserChange(currentUser: CurrentUser?) {
    if (currentUser != null && currentUser.email != mCurrentUserEmail) {
        val currentEmailIsNull = mCurrentUserEmail == null
        mCurrentUserEmail = currentUser.email
        // The first known email is only recorded; switching between two emails resets properties.
        if (!currentEmailIsNull) resetProperties()
    }
}
