package com.teltador.app.ui.activity.compose

import com.teltador.app.apis.model.CurrentUser

/**
 * Update current user and related info if the new received value is different from the current one
 */
internal fun ComposeActivity.applyCurrentUser(currentUser: CurrentUser?) {
    // Null never clears the user, and an equal value skips the bindFrom call.
    if (currentUser != null && mCurrentUser != currentUser) {
        mCurrentUser = currentUser
        bindFrom()
    }
}
