/*
 * Exposes settings, users, the current user and shared labels as LiveData taken from repositories
 * when the view model is built. It also computes five snooze times from the current user's snooze
 * presets. buildTimestamps must run before the timestamp fields are read, because until then they
 * are 0. If settings or any link in its preset chain is null, the fields keep whatever values they
 * had before.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.user.User
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.repository.labels.LabelRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

class SettingsViewModel : ViewModel() {
    val settingsLiveData: LiveData<Settings> =
        SettingsRepository.instance.getOfCurrentUserObservable()

    val usersLiveData: LiveData<List<User>> =
        UserRepository.instance.getAllObservable()

    val currentUserLiveData: LiveData<CurrentUser?> =
        CurrentUserRepository.instance.getCurrentUserObservable()

    val sharedLabelLiveData: LiveData<List<Label>> =
        LabelRepository.instance.getAllSharedLabelsObservable()

    /**
     * All five fields are epoch milliseconds in the device's default time zone.
     */
    var timestampLaterToday: Long = 0
    var timestampTomorrowMorning: Long = 0
    var timestampTomorrowAfternoon: Long = 0
    var timestampNextWeek: Long = 0
    var timestampThisWeekEnd: Long = 0

    suspend fun buildTimestamps(settings: Settings?) {
        withContext(Dispatchers.Default) {
            settings?.firebaseSettings?.snooze?.preset?.let {
                // Each Calendar starts from now. Seconds and milliseconds are not reset, so they
                // carry the current values.
                var calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, it.evening.hours)
                calendar.set(Calendar.MINUTE, it.evening.minutes)
                // This is today at the evening time even if that time has already passed. For
                // example, a preset of 18:30 read at 20:00 gives a time in the past.
                timestampLaterToday = calendar.timeInMillis

                calendar = Calendar.getInstance()
                // Adding one DATE rolls the month and year over as needed, so 31 January becomes 1
                // February.
                calendar.add(Calendar.DATE, 1)
                calendar.set(Calendar.HOUR_OF_DAY, it.morning.hours)
                calendar.set(Calendar.MINUTE, it.morning.minutes)
                timestampTomorrowMorning = calendar.timeInMillis

                calendar = Calendar.getInstance()
                calendar.add(Calendar.DATE, 1)
                calendar.set(Calendar.HOUR_OF_DAY, it.afternoon.hours)
                calendar.set(Calendar.MINUTE, it.afternoon.minutes)
                timestampTomorrowAfternoon = calendar.timeInMillis

                calendar = Calendar.getInstance()
                // This stays inside the current week counted from Sunday, so it gives the coming
                // Saturday, or today on a Saturday.
                calendar.firstDayOfWeek = Calendar.SUNDAY
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
                // The weekend slot uses the morning preset, not the evening one.
                calendar.set(Calendar.HOUR_OF_DAY, it.morning.hours)
                calendar.set(Calendar.MINUTE, it.morning.minutes)
                timestampThisWeekEnd = calendar.timeInMillis

                calendar = Calendar.getInstance()
                // This picks the Monday of the current week as counted by the locale's first day
                // of the week, which is not set here. Adding a week then moves it forward. For
                // example, with Monday-first weeks on a Sunday, this week's Monday is six days
                // ago, so the result is tomorrow.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
                calendar.set(Calendar.HOUR_OF_DAY, it.morning.hours)
                calendar.set(Calendar.MINUTE, it.morning.minutes)
                timestampNextWeek = calendar.timeInMillis
            }
        }
    }
}
