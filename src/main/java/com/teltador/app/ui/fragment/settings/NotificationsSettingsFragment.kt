/*
 * Builds the notification settings screen from an XML preference resource backed by a shared data
 * store. It then syncs each entry's enabled state and visibility with the current settings and
 * shared labels. onCreatePreferences inflates the entries and calls updatePreferences. That call
 * reads settings on a background coroutine and applies the results on the main thread.
 * onViewCreated separately launches a shared-label fetch in the view model's scope, and
 * mSharedLabels decides which unassigned-notification entry is shown.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import android.view.View
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.preference.TeltadorPreference
import com.teltador.app.ui.components.preference.TeltadorSwitchPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsSettingsFragment : SettingsFragment() {

    /**
     * Reports this screen for analytics on every resume, before the base class resumes.
     */
    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.NotificationsSettingsFragment)
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs in the view model's scope rather than the fragment's, so the fetch is tied to the
        // view model's lifetime.
        mSettingsViewModel.viewModelScope.launch {
            LabelRepository.instance.fetchAndUpdateSharedLabels()
        }
    }


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store must be assigned before inflation so the inflated preferences read and
        // write through it instead of default shared preferences.
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_notifications, rootKey)
        updatePreferences()
    }

    override fun updatePreferences(): Job = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Copies the properties into locals so the null check smart-casts and the values stay
        // fixed for the whole coroutine.
        val settings = mSettings
        val context = context
        if (settings != null && context != null) {
            val opensPreference = findPreference<TeltadorPreference>("opens")
            val newEmailsPreferences = findPreference<TeltadorSwitchPreference>(SettingsDataStore.SettingTypes.NOTIFICATIONS_NEW_EMAILS.type)
            val allNotesPreferences = findPreference<TeltadorSwitchPreference>(SettingsDataStore.SettingTypes.NOTIFICATIONS_NEW_NOTES.type)
            val assignedPreferences = findPreference<TeltadorSwitchPreference>(SettingsDataStore.SettingTypes.NOTIFICATIONS_NEW_ASSIGNED.type)
            val unassignedPreferences = findPreference<TeltadorSwitchPreference>(SettingsDataStore.SettingTypes.NOTIFICATIONS_NEW_UNASSIGNED.type)
            val unassignedPagePreferences = findPreference<TeltadorPreference>("unassignedPage")

            // A missing notification flag counts as enabled.
            val isNotificationEnabled = settings.firebaseSettings.notifications?.enabled?.value ?: true
            // A missing status defaults to 1, giving the first-opens summary; any value other than
            // 0 or 1 clears the summary.
            val openedEmailsSummary = when (settings.firebaseSettings.notifications?.readEmails?.status?.value ?: 1) {
                0 -> context.getString(R.string.new_opens_all_summary)
                1 -> context.getString(R.string.new_opens_first_summary)
                else -> ""
            }

            // Preference views may only be changed on the main thread.
            withContext(Dispatchers.Main) {
                opensPreference?.summary = openedEmailsSummary
                opensPreference?.isEnabled = isNotificationEnabled
                newEmailsPreferences?.isEnabled = isNotificationEnabled
                allNotesPreferences?.isEnabled = isNotificationEnabled
                assignedPreferences?.isEnabled = isNotificationEnabled

                // With no shared labels the plain unassigned switch is shown. Otherwise a separate
                // unassigned page entry replaces it.
                if (mSharedLabels.isEmpty()) {
                    unassignedPreferences?.isEnabled = isNotificationEnabled
                    unassignedPreferences?.isVisible = true
                    unassignedPagePreferences?.isVisible = false
                } else {
                    unassignedPagePreferences?.isEnabled = isNotificationEnabled
                    unassignedPreferences?.isVisible = false
                    unassignedPagePreferences?.isVisible = true
                }
            }
        }
    }

    override fun getTitle(): Int {
        return R.string.notification_title
    }
}
