package com.teltador.app.ui.activity

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.repository.thread.TrackerRepository
import com.teltador.app.ui.fragment.conversation.ActivityStreamTabFragment
import com.teltador.app.ui.fragment.conversation.NotesTabFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ConversationActivity.buildTabs(lifecycleScope: CoroutineScope,
                                   currentTab: ConversationActivity.TabType,
                                   settings: Settings?,
                                   threadId: String) = lifecycleScope.launch {

    // While sign-in is still pending, show the conversation tab right away
    val signIncompleted = currentTab == ConversationActivity.TabType.CONVERSATION &&
            Gapi.instance.signInJob?.isCompleted != true
    if (signIncompleted) {
        updateTabs(currentTab)
    }
    if (Plan.featureEnable(Plan.FeatureName.NOTES)) {
        // A missing settings object or flag counts as disabled, so the notes tab is not built.
        val isEnabled = settings?.firebaseSettings?.notes?.enabled?.value == true
        if (isEnabled) {
            mNotesTab = NotesTabFragment(threadId)
            mNotesTab?.onHeaderTabChangeListener(ConversationActivityNotesTabCallback(
                this@buildTabs
            ))
            startObserveNotesCount()
        }
    }
    if (!Plan.isFeatureLimited(Plan.FeatureName.TRACKING_STATISTICS)) {
        val isEnabled = settings?.firebaseSettings?.receipts?.enabled?.value == true
        // The activity tab is built only when the tracker repository holds a tracker for this
        // thread.
        if (isEnabled && TrackerRepository.instance.threadIdHaveTracker(threadId)) {
            mActivityStreamTab = ActivityStreamTabFragment(threadId)
            mActivityStreamTab?.onHeaderTabChangeListener(ConversationActivityActivityTabCallback(
                this@buildTabs
            ))
            startObserveOpensCount()
        }
    }
    // This runs again once the optional tabs exist, so they appear even when the earlier call
    // already showed the conversation tab.
    updateTabs(currentTab)
    updateTabsLayout()
}
