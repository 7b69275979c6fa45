package com.teltador.app.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.teltador.app.R
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.database.SettingsDataStore
import com.teltador.app.eventBus.ChangeSettingsTitleEvent
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.fragment.settings.MainSettingsFragment
import com.teltador.app.ui.fragment.settings.SettingsFragment
import com.teltador.app.ui.viewModel.SettingsViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
* Display general and specific settings
*/
class SettingsActivity : BaseActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

	/** Use to manipulate settings object */
	private var mSettingsDataStore: SettingsDataStore? = null

	/** Use to manipulate settings viewModel */
	private val mSettingsViewModel by lazy { ViewModelProvider(this)[SettingsViewModel::class.java] }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_settings_main)
		Helper.setLightStatusBar(window)

		initActionBar()

		mSettingsViewModel.settingsLiveData.observe(this) { newSettings ->
			updateDataStore(newSettings)
		}
	}

	override fun onStart() {
		// Paired with onStop, so title events arrive only while the activity is started and it
		// never registers twice.
		super.onStart()

		// Register activity in the eventBus
		EventBus.getDefault().register(this)
	}

	override fun onStop() {
		super.onStop()

		// Unregister activity in the eventBus
		EventBus.getDefault().unregister(this)
	}

	/**
	 * Called when a fragment is about to start
	 */
	override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
		// Prepare new fragment
		val fragment = pref.fragment?.let {
			// When the preference names no fragment, returning false leaves navigation to the
			// default handling.
			supportFragmentManager.fragmentFactory.instantiate(classLoader, it)
		} ?: return false
		val args = pref.extras
		fragment.arguments = args
		fragment.setTargetFragment(caller, 0)

		// Set settings object
		if (fragment is SettingsFragment) {
			// Settings fragments share the activity's store rather than building their own.
			fragment.dataStore = mSettingsDataStore
		}

		// Replace the existing Fragment with the new Fragment
		supportFragmentManager.beginTransaction().replace(R.id.flContainer, fragment).addToBackStack(null).commit()

		return true
	}

	/**
	 * Update settings data store object from new settings object received
	 */
	private fun updateDataStore(settings: Settings?): Job = mSettingsViewModel.viewModelScope.launch(Dispatchers.Main) {
		// Null settings are ignored, so the store keeps its last value.
		if (settings != null) {
			// The first settings create the store and attach the main fragment once. Later ones
			// update that same store in place, so fragments already holding it see the new values.
			if (mSettingsDataStore == null) {
				mSettingsDataStore = SettingsDataStore(settings)
				attachFragment()
			} else {
				mSettingsDataStore?.settings = settings
			}
		}
	}

	/**
	 * Attach fragment to container
	 */
	private fun attachFragment(): Job = mSettingsViewModel.viewModelScope.launch(Dispatchers.Main) {
		// Switches to Main because fragment transactions are committed on the main thread.
		mSettingsDataStore?.let { store ->
			supportFragmentManager.beginTransaction().replace(
				R.id.flContainer,
				MainSettingsFragment()
					.apply { dataStore = store })
				.commit()
		}
	}

	private fun initActionBar() {
		setSupportActionBar(findViewById<View>(R.id.tbSettings) as Toolbar)
		supportActionBar?.apply {
			setDisplayShowTitleEnabled(false)
			// setDisplayOptions replaces every display option, leaving only the custom view.
			setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
		}

		// setup back button action
		findViewById<Icon?>(R.id.iToolbarSettingsBack)?.setOnClickListener {
			// Back pops the fragment back stack first, while Cancel closes the whole activity.
			onBackPressed()
		}

		// setup Cancel button action
		findViewById<Icon?>(R.id.iToolbarSettingsCancel)?.setOnClickListener {
			finishAfterTransition()
		}
	}

	/**
	 * Change the title of settings activity
	 * EventBus used for this
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun changeSettingsTitle(event: ChangeSettingsTitleEvent) {
		// Runs on MAIN because it touches a view. It does nothing when the layout lacks the title
		// view.
		findViewById<TextView?>(R.id.tvSettingTitle)?.text = event.title
	}
}
