/*
 * Signature settings screen: it records a screen view before the base class posts its title, and
 * it inflates its preferences from XML.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import com.teltador.app.R
import com.teltador.app.ui.TeltadorApplication

class SignatureSettingsFragment : SettingsFragment() {
    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(
            TeltadorApplication.GAScreen.SignatureSettingsFragment
        )
        super.onResume()
    }

    override fun getTitle() = R.string.signature_title

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The store is set before inflating so the inflated preferences read and write through it.
        preferenceManager.preferenceDataStore = dataStore
        setPreferencesFromResource(R.xml.preferences_signature, rootKey)
    }
}
