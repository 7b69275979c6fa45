/*
 * Shows the bulk action setting as a list preference bound to the shared data store.
 * updatePreferences reads the loaded settings on a background coroutine, builds the choices and
 * summary, then applies them on the main thread. Screen tracking runs on each resume before the
 * superclass handler.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.mobile.Action
import com.teltador.app.apis.model.settings.mobile.AllBulkActions
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.preference.TeltadorListPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BulkSettingsFragment : SettingsFragment() {

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.BulkSettingsFragment)
        super.onResume()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store is set before the XML is inflated so the inflated preferences read and
        // write through it.
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_bulk, rootKey)
    }

    /**
     * Runs off the main thread in the view model's scope and ends without changes when no settings
     * are loaded or there is no context.
     */
    override fun updatePreferences() = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) {
        val settings = mSettings ?: return@launch
        val activity = context ?: return@launch

        val bulkActionPreference = findPreference<TeltadorListPreference>(SettingsDataStore.SettingTypes.BULK_ACTION.type)

        val bulkActionIsEnabled = settings.mobileSettings.blockAction.enabled
        val bulkActionSummary = Action.getActionDisplayName(settings.mobileSettings.blockAction.action.type, activity)
        val entries = mutableListOf<String>()
        val entriesValues = mutableListOf<String>()
        // Starts from every bulk action enum value so that SNOOZE can be dropped below.
        val bulkActions = AllBulkActions.values().toMutableList()

        // Snooze is offered only when it is enabled in the settings and included in the plan
        if (settings.firebaseSettings.snooze?.enabled?.value == false) {
            bulkActions.remove(AllBulkActions.SNOOZE)
        } else {
            // Reached when the snooze flag is true or absent, so the plan alone decides.
            if (!Plan.featureEnable(Plan.FeatureName.SNOOZING)) {
                bulkActions.remove(AllBulkActions.SNOOZE)
            }
        }

        // Display names and type values are added in the same order, so index i of each list
        // describes the same action.
        bulkActions.forEach {
            entries.add(Action.getActionDisplayName(it.type, activity))
            entriesValues.add(it.type)
        }

        // Skips the UI update if the fragment was detached while the list was built.
        if (isAdded) {
            withContext(Dispatchers.Main) {
                bulkActionPreference?.apply {
                    isEnabled = bulkActionIsEnabled
                    showRightArrow = false
                    summary = bulkActionSummary
                    fragmentManager = this@BulkSettingsFragment.parentFragmentManager
                    this.entries = entries
                    entryValues = entriesValues
                }
            }
        }
    }

    override fun getTitle() = R.string.bulk_setting_title
}
