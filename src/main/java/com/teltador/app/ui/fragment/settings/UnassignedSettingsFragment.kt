/*
 * Builds the settings screen for new-unassigned notifications. It inflates a preference XML, then
 * fills a category with one list preference per shared label, each showing that label's current
 * notification frequency. The fragment's data store backs these preferences. updatePreferences
 * reads mSettings on a background dispatcher and touches preferences only on the main thread. Rows
 * are looked up by key, so calling it again updates existing rows instead of adding them twice.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle

import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceCategory

import com.teltador.app.R
import com.teltador.app.apis.model.settings.firebase.notifications.Notifications.WorkspaceUnassignedNotificationFrequency
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.preference.TeltadorListPreference
import com.teltador.app.ui.components.preference.TeltadorSwitchPreference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnassignedSettingsFragment : SettingsFragment() {
  override fun getTitle(): Int {
    return R.string.new_unassigned_title_long
  }

  override fun onResume() {
    (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.UnassignedSettingsFragment)
    super.onResume()
  }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    // The data store is set before inflation so the inflated preferences read and write through
    // it.
    preferenceManager.preferenceDataStore = dataStore
    setPreferencesFromResource(R.xml.preferences_unassigned, rootKey)
    updatePreferences()
  }

  /**
   * Runs in the view model's scope rather than the fragment's lifecycle, and returns the Job so
   * callers can wait for or cancel it.
   */
  override fun updatePreferences(): Job = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) {
    val switchPref = findPreference<TeltadorSwitchPreference>(SettingsDataStore.SettingTypes.NOTIFICATIONS_NEW_UNASSIGNED.type)
    val sharedLabelsCategory = findPreference<PreferenceCategory>("workspaces")
    // When settings or any nested field is missing, both flags default to true, so controls start
    // enabled.
    val isSwitchEnabled = mSettings?.firebaseSettings?.notifications?.enabled?.value ?: true
    val isNewUnassignedEnabled = mSettings?.firebaseSettings?.notifications?.newUnassigned?.enabled?.value ?: true

    withContext(Dispatchers.Main) {
      switchPref?.isEnabled = isSwitchEnabled

      // With no context, for example after detaching, no label rows are built or updated.
      context?.let { context ->
        val sharedlabelsInputs = listOf(
          WorkspaceUnassignedNotificationFrequency.NO_NOTIFICATIONS,
          WorkspaceUnassignedNotificationFrequency.EACH_CONVERSATION,
          WorkspaceUnassignedNotificationFrequency.EACH_MESSAGE,
        )
        val entries = sharedlabelsInputs.map { it.getTitle(context) }
        val entryValues = sharedlabelsInputs.map { it.id }

        mSharedLabels.forEach {
          val sharedlabelId = it.sharedLabelId
          // A label id of "abc" gives the key "notifications.newUnassigned.abc", which ties the
          // row to its label across calls.
          val key = "notifications.newUnassigned.${it.sharedLabelId}"
          // EACH_MESSAGE only applies when the label is also subscribed to unassigned conversations
          var value: WorkspaceUnassignedNotificationFrequency = WorkspaceUnassignedNotificationFrequency.NO_NOTIFICATIONS
          if (mSettings?.firebaseSettings?.notifications?.unassigned?.sharedlabels?.contains(sharedlabelId) == true) {
            value = WorkspaceUnassignedNotificationFrequency.EACH_CONVERSATION
            // A label listed only under newMessages, and not under unassigned, stays
            // NO_NOTIFICATIONS because this check is nested.
            if (mSettings?.firebaseSettings?.notifications?.newMessages?.sharedlabels?.contains(sharedlabelId) == true) {
              value = WorkspaceUnassignedNotificationFrequency.EACH_MESSAGE
            }
          }

          val existingPref = findPreference<TeltadorListPreference>(key)
          val pref = existingPref ?: TeltadorListPreference(context, null)
          pref.key = key
          pref.fragmentManager = parentFragmentManager
          pref.layoutResource = R.layout.preference_custom
          // Label rows are usable only when both the global switch and the new-unassigned flag are
          // on.
          pref.isEnabled = isSwitchEnabled && isNewUnassignedEnabled
          pref.showRightArrow = false

          pref.title = it.getDisplayName(context)
          pref.summary = value.getTitle(context)
          pref.entries = entries
          pref.entryValues = entryValues

          // Only newly created rows are added, which keeps each label to one row. If the
          // "workspaces" category is absent, new rows are never shown.
          if (existingPref == null) {
            sharedLabelsCategory?.addPreference(pref)
          }
        }
      }
    }
  }
}
