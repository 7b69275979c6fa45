/*
 * Builds the main settings screen from an XML preference resource backed by a shared data store,
 * enables feature toggles according to plan checks, and fills the default-alias list from the
 * signed-in user's aliases. Two LiveData observers store the user list and the current user in
 * fields, and each real change relaunches updatePreferences, which waits until both settings and
 * current user exist. Work runs on the view model's scope with the Default dispatcher, and
 * preference objects are only touched after switching to Main.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import android.view.View

import androidx.annotation.StringRes
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference

import com.teltador.app.R
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.user.User
import com.teltador.app.apis.model.user.userDetail.Alias
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.preference.TeltadorListPreference

import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainSettingsFragment: SettingsFragment() {

    override fun onResume() {

        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.MainSettingsFragment)

        super.onResume()
    }

    /** user list relative to the user **/
    private var mUsers: List<User> = listOf()
    /**
     * Stays null until the first non-null observer value arrives; until then updatePreferences
     * leaves the alias preference untouched.
     */
    private var mCurrentUser: CurrentUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched on Default from onCreate, so the preference lookups happen later on Main; any
        // preference key not found is skipped by the safe calls.
        checkIfEnabled()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The data store is set before inflating so the inflated preferences read and write
        // through it instead of default shared preferences.
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_main, rootKey)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to the view lifecycle, so they stop delivering when the view is
        // destroyed and re-register on the next onViewCreated.
        mSettingsViewModel.usersLiveData.observe(viewLifecycleOwner) { usersChange(it) }
        mSettingsViewModel.currentUserLiveData.observe(viewLifecycleOwner) { currentUserChange(it) }
    }

    /** update user and preferences **/
    private fun usersChange(users: List<User>?) = mSettingsViewModel.viewModelScope.launch(Default) {
        // Null values are ignored and keep the previous list; an equal list causes no rebuild.
        if (users != null && users != mUsers) {
            mUsers = users
            updatePreferences()
        }
    }

    private fun currentUserChange(currentUser: CurrentUser?) = mSettingsViewModel.viewModelScope.launch(Default) {
        if (currentUser != null && currentUser != mCurrentUser) {
            mCurrentUser = currentUser
            updatePreferences()
        }
    }

    private fun checkIfEnabled() = mSettingsViewModel.viewModelScope.launch(Default) {
        val followUpIsVisible = Plan.featureEnable(Plan.FeatureName.FOLLOWUP)
        val templateVisible = Plan.featureEnable(Plan.FeatureName.TEMPLATES)
        val notesVisible = Plan.featureEnable(Plan.FeatureName.NOTES)
        val shareIsVisible = Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)
        val scheduleIsVisible = Plan.featureEnable(Plan.FeatureName.SCHEDULING)
        val snoozingIsVisible = Plan.featureEnable(Plan.FeatureName.SNOOZING)
        withContext(Main) {
            findPreference<Preference>(SettingsDataStore.SettingTypes.FOLLOW_UP_ENABLED.type)?.setEnabled(followUpIsVisible)
            findPreference<Preference>(SettingsDataStore.SettingTypes.TEMPLATE_ENABLED.type)?.setEnabled(templateVisible)
            findPreference<Preference>(SettingsDataStore.SettingTypes.NOTES_ENABLED.type)?.setEnabled(notesVisible)
            findPreference<Preference>(SettingsDataStore.SettingTypes.SHARE_ENABLED.type)?.setEnabled(shareIsVisible)
            findPreference<Preference>(SettingsDataStore.SettingTypes.SCHEDULE_ENABLED.type)?.setEnabled(scheduleIsVisible)
            findPreference<Preference>(SettingsDataStore.SettingTypes.SNOOZE_ENABLED.type)?.setEnabled(snoozingIsVisible)
            // For these users the share toggle is hidden outright, after its enabled state was
            // already set above.
            if(CurrentUser.isFRCUser()){
                findPreference<Preference>(SettingsDataStore.SettingTypes.SHARE_ENABLED.type)?.isVisible = false
            }
        }
    }

    /** Update the preferences **/
    override fun updatePreferences() = mSettingsViewModel.viewModelScope.launch(Default) {
        val settings = mSettings
        val currentUser = mCurrentUser
        if (settings != null && currentUser != null) {
            // The user is matched by email; with no match or no detail the update stops and the
            // preference keeps its old content.
            val currentUserDetails = mUsers.firstOrNull {
                it.email == currentUser.email
            }?.detail ?: return@launch
            val aliases = Alias.sort(currentUserDetails.aliases)
            val aliasNames: List<String> = aliases.map { it.emailAddress }
            // Values are positions in the sorted list as strings, so three aliases give "0", "1",
            // "2", matching how defaultAlias indexes the same sorted order.
            val aliasValues: List<String> = aliases.mapIndexed { index, _ -> "$index" }
            // An index outside the list, such as 5 with three aliases or a negative one, shows "-"
            // as the summary.
            val selectedAlias =
                aliases.getOrNull(settings.mobileSettings.defaultAlias)?.emailAddress ?: "-"

            // Checked before switching to Main so a detached fragment does not touch its
            // preferences or parent fragment manager.
            if (isAdded) {
                withContext(Main) {
                    findPreference<TeltadorListPreference>(SettingsDataStore.SettingTypes.DEFAULT_ALIAS.type)?.apply {
                        this.showRightArrow = false
                        this.fragmentManager = this@MainSettingsFragment.parentFragmentManager
                        this.entries = aliasNames
                        this.entryValues = aliasValues
                        summary = selectedAlias
                    }
                }
            }

        }
    }

    @StringRes override fun getTitle() = R.string.settings
}
