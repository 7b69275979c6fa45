package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import com.teltador.app.R
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.ui.TeltadorApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackingSettingsFragment: SettingsFragment() {

    override fun getTitle() = R.string.tracking

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.TrackingSettingsFragment)
        super.onResume()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_tracking, rootKey)
        // Runs after the resource is inflated, since the lookups below find nothing before that.
        updatePreferences()
    }

    override fun updatePreferences() = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) {
        val enablePlan = Plan.featureEnable(Plan.FeatureName.TRACKING)
        val enableSmtpTracking = Plan.featureEnable(Plan.FeatureName.SMTP_TRACKING)

        // Plan flags are computed on the background thread, while preference lookups and changes
        // happen on the main thread.
        withContext(Dispatchers.Main) {
            // Any missing level of the receipts setting counts as disabled. Read when applied, so a
            // refresh started before the settings arrived can't finish after a later one with them.
            val receiptsEnabled: Boolean = mSettings?.firebaseSettings?.receipts?.enabled?.value == true
            val trackingPreference: Preference? = findPreference(SettingsDataStore.SettingTypes.TRACKING.type)
            trackingPreference?.isEnabled = enablePlan

            val trackingAllPreference: Preference? = findPreference(SettingsDataStore.SettingTypes.TRACKING_ALL.type)
            trackingAllPreference?.isEnabled = receiptsEnabled && enablePlan

            val trackingPreRecipientPreference: Preference? = findPreference(SettingsDataStore.SettingTypes.TRACKING_PRE_RECIPIENT.type)
            // Per-recipient tracking needs receipts, the tracking plan and the SMTP tracking
            // feature all at once.
            trackingPreRecipientPreference?.isEnabled = receiptsEnabled && enablePlan && enableSmtpTracking
        }
    }
}
