/*
 * Shows the read-email notification settings: a switch for new-open notifications and a list
 * choosing which opens are reported. updatePreferences reads the loaded settings on a background
 * coroutine, works out summary and enabled states, then applies them on the main thread. The list
 * is enabled only when notifications overall and read-email notifications are both on, with
 * missing flags treated as on.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import androidx.preference.SwitchPreferenceCompat
import com.teltador.app.R
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.preference.TeltadorListPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsReadEmailSettings : SettingsFragment() {

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.NotificationsReadEmailSettingsFragment)
        super.onResume()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_notifications_read, rootKey)
    }

    /**
     * Ends without changes when no settings are loaded or the fragment has no context.
     */
    override fun updatePreferences() = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) {
        val settings = mSettings ?: return@launch
        val activity = context ?: return@launch

        val readEmailsNotificationPreference = findPreference<SwitchPreferenceCompat>(SettingsDataStore.SettingTypes.NOTIFICATIONS_NEW_OPEN.type)
        val readEmailsTypePreference = findPreference<TeltadorListPreference>(SettingsDataStore.SettingTypes.OPENS_TYPE.type)
        // A missing status defaults to 1, so the summary shows the first-open text. A value of 0
        // gives the all-opens text, and any other number shows a dash.
        val readEmailsMode = settings.firebaseSettings.notifications?.readEmails?.status?.value ?: 1
        val readEmailsModeSummary = when (readEmailsMode) {
            0 -> activity.getString(R.string.new_opens_all_summary)
            1 -> activity.getString(R.string.new_opens_first_summary)
            else -> "-"
        }
        val readEmailsNotificationPreferenceEnable = readEmailIsEnabled(settings)
        val readEmailsTypePreferenceEnable = notificationTypeIsEnable(settings)

        withContext(Dispatchers.Main) {
            readEmailsNotificationPreference?.apply {
                isEnabled = readEmailsNotificationPreferenceEnable
            }
            readEmailsTypePreference?.apply {
                isEnabled = readEmailsTypePreferenceEnable
                showRightArrow = false
                fragmentManager = this@NotificationsReadEmailSettings.parentFragmentManager
                // Titles and values come from two arrays read in parallel, so they must keep the
                // same order and length for each title to map to its value.
                entries = resources.getStringArray(R.array.notification_types_titles).toList()
                entryValues = resources.getStringArray(R.array.notification_types_values).toList()
                summary = readEmailsModeSummary
            }
        }
    }

    /**
     * Elvis binds tighter than &&, so a missing read-email flag counts as true. For example,
     * overall on with the flag missing gives true, and overall off gives false whatever the flag
     * is.
     */
    private fun notificationTypeIsEnable(settings: Settings) =
        readEmailIsEnabled(settings) && settings.firebaseSettings.notifications?.readEmails?.enabled?.value ?: true

    /**
     * A missing notifications block or enabled flag counts as enabled.
     */
    private fun readEmailIsEnabled(settings: Settings) =
        settings.firebaseSettings.notifications?.enabled?.value ?: true

    override fun getTitle() = R.string.new_opens_title
}
