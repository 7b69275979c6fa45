/*
 * Routes settings, current-user, CC/BCC rule, recipient and draft updates from the view model to
 * their handlers, bound to the activity's lifecycle.
 */
package com.teltador.app.ui.activity.compose

fun ComposeActivity.observeLiveData() {
    mComposeViewModel.settingsLiveData.observe(this) {
        settingsChange(it)
    }
    mComposeViewModel.currentUserLiveData.observe(this) {
        currentUserChange(it)
    }
    mComposeViewModel.ccBccRulesLiveData.observe(this) {
        rulesChange(it)
    }
    mComposeViewModel.recipientsLiveData.observe(this) {
        updateRecipientsOfSelectors(it)
    }
    mComposeViewModel.draftLiveData.observe(this) {
        updateDraft(it)
    }
}
