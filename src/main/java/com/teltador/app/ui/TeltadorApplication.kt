/*
 * Provides the app-wide Application that tracks analytics screen views, supplies WorkManager's
 * configuration, and counts resumed activities. onCreate obtains the analytics instance, and the
 * screen tracker is built from it lazily on the first trackScreen call. Screen views are sent from
 * a background coroutine with a fixed prefix plus the enum's tag. Activities report resume and
 * stop through the counter methods, and when the count falls to zero the offline action queue is
 * asked to start its worker.
 */
package com.teltador.app.ui

import android.app.Application
import androidx.work.Configuration
import com.teltador.app.R
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TeltadorApplication : Application(), Configuration.Provider {
	/**
	 * The tag, not the constant's name, is what gets sent. For example, HomeActivity is sent as
	 * "Screen-Home" and DeletePermanentlyValidationDialog as
	 * "Screen-DeleteThreadPermanentlyValidationDialog".
	 */
	enum class GAScreen(val tag: String) {
		ComposeActivity("Compose"),
		ConversationActivity("Conversation"),
		HomeActivity("Home"),
		LoginActivity("Login"),

		// Tabs
		ActivityStreamTabFragment("ActivityStreamTab"),
		ConversationTabFragment("ConversationTab"),
		NotesTabFragment("NotesTab"),
		TicketingTabFragment("TicketingTab"),

		// Settings
		BulkSettingsFragment("BulkSettings"),
		MainSettingsFragment("MainSettings"),
		NotificationsReadEmailSettingsFragment("NotificationsReadEmailSettings"),
		NotificationsSettingsFragment("NotificationsSettings"),
		SignatureSettingsFragment("SignatureSettings"),
		SwipeSettingsFragment("SwipeSettings"),
		TrackingSettingsFragment("TrackingSettings"),
		UnassignedSettingsFragment("UnassignedSettings"),

		// Thread list
		NavBarFragment("NavigationBar"),
		ThreadListFragment("ThreadList"),

		// Dialogs
		SelectCustomVariablesDialog("SelectVariablesDialog"),
		SelectMeetingDialog("SelectMeetingDialog"),
		SelectSequenceDialog("SelectSequenceDialog"),
		SelectTemplateDialog("SelectTemplateDialog"),
		CreateLabelDialog("CreateLabelDialog"),
		LabelAsDialog("LabelAsDialog"),
		MoveToDialog("MoveToDialog"),
		AssignDialog("AssignDialog"),
		ConversationHistoryDialog("ConversationHistoryDialog"),
		ShareDialog("ShareDialog"),
		DeleteNoteValidationDialog("DeleteNoteValidationDialog"),
		DeletePermanentlyValidationDialog("DeleteThreadPermanentlyValidationDialog"),
		TeltadorTimePickerDialog("TimePickerDialog"),
		PresenceDialog("PresenceDialog")
	}

	companion object {
		private const val TAG = "[TeltadorApplication]"
		private const val GA_SCREEN_NAME_PREFIX = "Screen-"
	}

	/**
	 * Stays null until onCreate runs, and while it is null no tracker can be built.
	 */
	private var mAnalytics: GoogleAnalytics? = null
	private var mTracker: Tracker? = null

	/**
	 * Raised by activityIsResumed and lowered by activityIsStopped.
	 */
	private var runningActivities = 0

	override fun onCreate() {
		super.onCreate()

		mAnalytics = GoogleAnalytics.getInstance(this)
	}

	/**
	 * Synchronized so that trackScreen coroutines running in parallel on Default build at most one
	 * tracker. If analytics is still null it returns null, and the next call tries again.
	 */
	@Synchronized
	private fun getDefaultTracker(): Tracker? {
		if (mTracker == null) {
			mTracker = mAnalytics?.newTracker(R.xml.google_analytics)
		}
		return mTracker
	}

	/**
	 * Returns the launched Job so a caller can wait on it or cancel it. Any exception is logged
	 * inside the coroutine and never reaches the caller.
	 */
	fun trackScreen(gaScreenName: GAScreen): Job = GlobalScope.launch(Dispatchers.Default) {
		try {
			getDefaultTracker()?.run {
				setScreenName(GA_SCREEN_NAME_PREFIX + gaScreenName.tag)
				send(HitBuilders.ScreenViewBuilder().build())
			}
		} catch (e: Throwable) {
			return@launch Logger.error(TAG, "[:trackScreen] Exception: ${e.localizedMessage}", e)
		}
	}

	/**
	 * WorkManager's start-up provider is not in the manifest, so WorkManager initialises itself
	 * from this configuration the first time it is asked for.
	 */
	override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

	fun activityIsResumed() {
		runningActivities++
	}

	/**
	 * Two resumes followed by one stop leave the count at 1 and nothing happens. The second stop
	 * brings it to 0 and triggers the background step. The "<= 0" test also fires if the count
	 * goes below zero.
	 */
	fun activityIsStopped() {
		runningActivities--

		if (runningActivities <= 0) {
			appWillEnterBackground()
		}
	}

	/**
	 * Passes the application context to OfflineActionQueue, which decides whether a worker is
	 * started.
	 */
	private fun appWillEnterBackground() {
		OfflineActionQueue.startWorkerIfRequired(this)
	}
}
