package com.teltador.app.ui.viewModel

import android.content.Context
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.NavBarHeader
import com.teltador.app.apis.model.label.BulkLabel
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.Label.LabelType
import com.teltador.app.apis.model.label.SendCrashReport
import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.apis.model.label.TermsAndPrivacy
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.queue.SimpleQueue
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.labels.SharedInboxLabelCountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Labels of the current user grouped by type, each group under its title, in the order of the
 * types given to setLabelTypes; filtered by the search and by the user's settings, with the
 * current label marked. The nav drawer (isNavBar) also gets the accounts header, each shared
 * inbox as a group of its ticketing labels with their counts, the settings and sign-out entries
 * and the footer rows.
 */
open class LabelListViewModel(private val isNavBar: Boolean = false) : ViewModel() {
    companion object {
        private const val TAG = "[LabelListViewModel]"

        // Title of each group; a type without a title shows its labels without one.
        private val groupNames = mapOf(
            LabelType.AUTOMATION.ordinal to R.string.label_group_automation,
            LabelType.TICKETING.ordinal to R.string.label_group_ticketing,
            LabelType.SYSTEM.ordinal to R.string.label_group_system,
            LabelType.SHARED_LABELS.ordinal to R.string.label_group_shared_labels,
            LabelType.WORKSPACES.ordinal to R.string.label_group_workspaces,
            LabelType.USER.ordinal to R.string.label_group_user,
            LabelType.LESS_IMPORTANT.ordinal to R.string.label_group_less_important
        )
    }

    private var mLabels: List<Label>? = null
    private var mSettings: Settings? = null
    private var mUsers: List<User> = emptyList()
    private var mSharedInboxLabelCounts: List<SharedInboxLabelCount> = emptyList()

    private var mLabelTypes: List<Int> = listOf(
        LabelType.OTHER, LabelType.AUTOMATION, LabelType.SHARED_INBOX, LabelType.TICKETING,
        LabelType.SHARED_LABELS, LabelType.WORKSPACES, LabelType.SYSTEM, LabelType.USER,
        LabelType.LESS_IMPORTANT
    ).map { it.ordinal }
    private var mSearch = ""
    // Application context, for the display names the search compares with
    private var mContext: Context? = null
    private var mCurrentLabelId: String? = null

    // Lists are built one after the other, so the last change is the one published.
    private val mUpdateQueue = SimpleQueue().apply { setScope(viewModelScope) }

    val labelListMediatorLiveData: MediatorLiveData<List<BaseListItem>> =
        MediatorLiveData<List<BaseListItem>>().apply {
            addSource(LabelRepository.instance.getAllObservable()) {
                mLabels = it
                updateLabelList()
            }
            addSource(SettingsRepository.instance.getOfCurrentUserObservable()) {
                mSettings = it
                updateLabelList()
            }
            if (isNavBar) {
                addSource(UserRepository.instance.getAllObservable()) {
                    mUsers = it ?: emptyList()
                    updateLabelList()
                }
                addSource(SharedInboxLabelCountRepository.instance.getAllObservable()) {
                    mSharedInboxLabelCounts = it ?: emptyList()
                    updateLabelList()
                }
            }
        }

    /**
     * Ordinals of LabelType, in display order.
     */
    fun setLabelTypes(labelTypes: List<Int>) {
        mLabelTypes = labelTypes
        updateLabelList()
    }

    /**
     * Keeps the labels whose displayed name contains the search, ignoring case. An empty search
     * shows every label.
     */
    fun search(search: String, context: Context?) {
        mSearch = search.trim()
        context?.let { mContext = it.applicationContext }
        updateLabelList()
    }

    /**
     * The id of the label shown; for a selection of several labels, their ids joined with ", ".
     */
    fun setCurrentLabelId(labelId: String) {
        mCurrentLabelId = labelId
        updateLabelList()
    }

    private fun updateLabelList() = viewModelScope.launch(Dispatchers.Default) {
        mUpdateQueue.enqueue {
            val items = buildLabelList() ?: return@enqueue
            withContext(Dispatchers.Main) { labelListMediatorLiveData.value = items }
        }
    }

    private suspend fun buildLabelList(): List<BaseListItem>? = withContext(Dispatchers.Default) {
        // Nothing is shown before the labels are read.
        val allLabels = mLabels ?: return@withContext null
        val userId = Gapi.currentUserId()
        val context = mContext
        val search = mSearch
        val currentLabelId = mCurrentLabelId

        val labels = allLabels
            .filter { it.userId == userId && it.isEnabled(mSettings) }
            .filter { label ->
                search.isEmpty() ||
                    (context?.let { label.getDisplayName(it) } ?: label.name).contains(search, ignoreCase = true)
            }
        labels.forEach { it.isCurrentLabel = it.labelId == currentLabelId }

        val items = mutableListOf<BaseListItem>()
        // The header shows the current account first, then the others.
        if (isNavBar && search.isEmpty() && mUsers.isNotEmpty()) {
            items.add(NavBarHeader(mUsers.sortedByDescending { it.email == userId }))
        }

        mLabelTypes.forEach { type ->
            val labelsOfType = labels.filter { it.type == type }
            if (labelsOfType.isEmpty()) return@forEach

            if (isNavBar && type == LabelType.SHARED_INBOX.ordinal) {
                // Each shared inbox is a group of its own, which unfolds into its ticketing labels.
                labelsOfType.forEach { label ->
                    val bulk = BulkLabel.buildSharedInboxFrom(label)
                    val counts = mSharedInboxLabelCounts.filter { it.sharedLabelId == label.sharedLabelId }
                    bulk.labels.forEach {
                        it.unreadCount = SharedInboxLabelCount.findLabelCountFromLabelName(counts, it.name)?.threadsTotal ?: 0
                        it.isCurrentLabel = it.labelId == currentLabelId
                    }
                    items.add(bulk)
                    if (bulk.isExpanded) items.addAll(bulk.labels)
                }
            } else {
                val bulk = BulkLabel(labelsOfType.toMutableList(), groupNames[type]).sortLabels()
                if (bulk.nameResId != null) items.add(bulk)
                items.addAll(bulk.labels)
            }
        }

        if (isNavBar && search.isEmpty()) {
            // Settings and sign out are entries of the list, not labels of the mailbox.
            val owner = userId ?: ""
            items.addAll(listOf(Label.SETTINGS, Label.SIGN_OUT).map { labelId ->
                Label(labelId, labelId, owner).apply { type = LabelType.ACTION.ordinal }
            })
            items.add(SendCrashReport())
            items.add(TermsAndPrivacy())
        }

        items
    }
}
