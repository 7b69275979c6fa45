/*
 * Shows the swipe gesture settings and offers each swipe direction only the actions the current
 * flags and plan allow. Preferences are bound to the shared data store when created. Each refresh
 * reads settings on a background dispatcher, filters the action list, and then applies the enabled
 * state, summaries and choices to both list preferences on the main thread.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.mobile.Action
import com.teltador.app.apis.model.settings.mobile.AllSwipeActions
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.preference.TeltadorListPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SwipeSettingsFragment: SettingsFragment() {

    override fun getTitle() = R.string.swipe

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.SwipeSettingsFragment)
        super.onResume()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store is set before inflation so inflated preferences read their initial values
        // through it rather than through default shared preferences.
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_swipe, rootKey)
    }

    override fun updatePreferences() = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Settings and context are copied into locals so a concurrent change can't swap them
        // mid-run; without either, the refresh does nothing.
        val settings = mSettings
        val context = context
        if (settings == null || context == null) return@launch

        //Preferences
        val actionLeftPreferences: TeltadorListPreference? = findPreference(SettingsDataStore.SettingTypes.SWIPE_ACTION_LEFT.type)
        val actionRightPreferences: TeltadorListPreference? = findPreference(SettingsDataStore.SettingTypes.SWIPE_ACTION_RIGHT.type)

        //Preferences data
        val enabled = settings.mobileSettings.swipe.enabled
        val summaryLeft = Action.getActionDisplayName(settings.mobileSettings.swipe.action.left.type, context)
        val summaryRight = Action.getActionDisplayName(settings.mobileSettings.swipe.action.right.type, context)

        // Get available action
        val actionsName = java.util.ArrayList<String>()
        val actionsValue = java.util.ArrayList<String>()
        val allSwipeActions = AllSwipeActions.values().toMutableList()

        // A missing assign-email flag counts as off, so SHARE stays only when the flag is
        // explicitly true, the plan has assignment, and the user is not an FRC user.
        if (settings.firebaseSettings.assignEmail?.enabled?.value != true || !Plan.featureEnable(Plan.FeatureName.ASSIGNMENT) || CurrentUser.isFRCUser()) {
            allSwipeActions.remove(AllSwipeActions.SHARE)
        }

        // Here only an explicit false removes SNOOZE, so a null flag on a snoozing plan keeps it.
        if (settings.firebaseSettings.snooze?.enabled?.value == false || !Plan.featureEnable(Plan.FeatureName.SNOOZING)) {
            allSwipeActions.remove(AllSwipeActions.SNOOZE)
        }

        // Names and values are added in the same order, so entries[i] labels entryValues[i].
        for (action in allSwipeActions) {
            actionsName.add(Action.getActionDisplayName(action.type, context))
            actionsValue.add(action.type)
        }

        // The refresh exits if the fragment was detached meanwhile, because parentFragmentManager
        // throws when the fragment is not attached.
        if(!isAdded) return@launch

        withContext(Dispatchers.Main) {
            actionLeftPreferences?.isEnabled = enabled
            actionRightPreferences?.isEnabled = enabled

            actionLeftPreferences?.showRightArrow = false
            actionRightPreferences?.showRightArrow = false

            actionLeftPreferences?.summary = summaryLeft
            actionRightPreferences?.summary = summaryRight

            actionLeftPreferences?.fragmentManager = parentFragmentManager
            // Both directions share the same filtered lists, so left and right always offer
            // identical choices.
            actionLeftPreferences?.entries = actionsName
            actionLeftPreferences?.entryValues = actionsValue

            actionRightPreferences?.fragmentManager = parentFragmentManager
            actionRightPreferences?.entries = actionsName
            actionRightPreferences?.entryValues = actionsValue
        }
    }
}
