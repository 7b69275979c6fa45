/*
 * Base preference screen that mirrors the settings and shared labels held by SettingsViewModel and
 * calls updatePreferences whenever either one changes. onViewCreated gives the data store the view
 * model's scope, then observes both streams for the life of the view. onResume posts the
 * subclass's title on the default EventBus.
 */
package com.teltador.app.ui.fragment.settings

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceFragmentCompat
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.eventBus.ChangeSettingsTitleEvent
import com.teltador.app.ui.viewModel.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

abstract class SettingsFragment : PreferenceFragmentCompat() {
    protected val mSettingsViewModel by lazy {
        ViewModelProvider(this).get(SettingsViewModel::class.java)
    }

    protected var mSettings: Settings? = null
    protected var mSharedLabels: List<Label> = emptyList()

    /**
     * Assigning a non-null store also installs it in the preference manager; assigning null leaves
     * the manager's previous store in place.
     */
    var dataStore: SettingsDataStore? = null
        set(value) {
            if (value != null) {
                preferenceManager?.preferenceDataStore = value
            }
            field = value
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs before the observers start, so the store has its scope by the first refresh.
        dataStore?.scope = mSettingsViewModel.viewModelScope

        mSettingsViewModel.settingsLiveData.observe(viewLifecycleOwner) { settingsChange(it) }
        mSettingsViewModel.sharedLabelLiveData.observe(viewLifecycleOwner) { sharedLabelsChange(it) }
    }

    private fun settingsChange(settings: Settings?) {
        // Equal settings skip the refresh. The check runs on the observer's thread, so emissions apply in order.
        if (settings != null && settings != mSettings) {
            mSettings = settings
            updatePreferences()
        }
    }

    private fun sharedLabelsChange(sharedLabels: List<Label>?) {
        // Lists are compared by content, so an equal new list is skipped; because mSharedLabels
        // starts empty, an empty first emission is skipped too.
        if (sharedLabels != null && sharedLabels != mSharedLabels) {
            mSharedLabels = sharedLabels
            updatePreferences()
        }
    }

    override fun onResume() {
        super.onResume()
        // With no attached context, no title event is posted.
        context?.let { ctx ->
            EventBus.getDefault().post(ChangeSettingsTitleEvent(ctx.getString(getTitle())))
        }
    }

    @StringRes
    abstract fun getTitle(): Int

    // Does nothing by default; subclasses override it to refresh their preferences.
    protected open fun updatePreferences(): Job = mSettingsViewModel.viewModelScope.launch(Dispatchers.Default) { }
}
