/*
 * A full-screen dialog for picking a reminder timestamp. The user either taps one of five preset
 * times that SettingsViewModel computes from the settings, or goes through a date picker and then
 * a time picker. A small state machine (PRESET, DATE_PICKER, TIME_PICKER) is driven by onClick and
 * onKey. Each transition swaps which views are visible. The result lives in currentTime, which the
 * picker views, the switch and the chip all mutate in place; exit passes it to the listener and
 * dismisses. Most methods launch on GlobalScope, doing formatting on Dispatchers.Default and
 * writing views on Dispatchers.Main. Callers set title, haveToConfirm, haveIfNoReply and
 * currentTime before the view is created, because onCreateView reads them.
 */
package com.teltador.app.ui.dialog

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.teltador.app.R
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.viewModel.SettingsViewModel
import com.google.android.material.chip.Chip

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single onClick and a single onKey dispatch on view id, key code and currentState, so every
 * button's behaviour depends on which of the three screens is showing.
 */
class TeltadorTimePickerDialog : FullScreenDialogFragment(), View.OnClickListener, DialogInterface.OnKeyListener {

    /**
     * The view model is scoped to this fragment through ViewModelProvider(this). It is lazy, so it
     * is only built on first use, after attach. It holds settingsLiveData and the five preset
     * timestamps that buildTimestamps recomputes.
     */
    private val mSettingsViewModel: SettingsViewModel by lazy {
        ViewModelProvider(this@TeltadorTimePickerDialog)[SettingsViewModel::class.java]
    }

    /**
     * Invoked by exit with the live currentTime object. cancel also goes through exit, so the
     * listener fires on close as well, with whatever currentTime holds at that moment.
     */
    private var onTimeSelectedListener: ((TimePicked) -> Unit)? = null
    fun onTimeSelectedListener(callback: (TimePicked) -> Unit) {
        onTimeSelectedListener = callback
    }

    // title of the dialog. set it to null if you don't want a title
    var title: Int? = null
    // latest settings, used for the snooze defaults
    var mSettings: Settings? = null
    /**
     * When true, a pick only updates the chip and the Done button commits it. When false, any pick
     * or chip clear closes the dialog at once.
     */
    var haveToConfirm: Boolean = false
    /**
     * Only read in onCreateView to show or hide the if-no-reply row, so it must be set before the
     * view is created.
     */
    var haveIfNoReply: Boolean = true

    /**
     * A timestamp of 0 means nothing is chosen. An ifnoreply of null means unset, and updateSwitch
     * then fills it from the settings default.
     */
    var currentTime: TimePicked = TimePicked(0, null)

    // current dialog state
    private var currentState: DialogState = DialogState.PRESET


    /**
     * Sets the window style and back-key handling, then starts observing settings, which triggers
     * the preset and switch refresh.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The window exists only once the dialog is created, so both settings are skipped if
        // either dialog or window is null.
        dialog?.window?.let {
            it.attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(it)
        }

        // set onKey event (for activate the back press button)
        dialog?.setOnKeyListener(this)

        // Observing needs viewLifecycleOwner, which is only available when a view was created.
        if (view == null) {
            return
        }

        // The observation is tied to the view's lifecycle, so emissions stop once the view is
        // destroyed.
        mSettingsViewModel.settingsLiveData.observe(viewLifecycleOwner, {
            settingsChange(it)
        })
    }

    /**
     * Null settings and settings equal to the ones already held are ignored, so presets are
     * rebuilt only on a real change. buildTimestamps must run before updateContent so the labels
     * format the new values.
     */
    private fun settingsChange(settings: Settings?) = GlobalScope.launch(Dispatchers.Default) {
        settings?.let {
            if (settings != mSettings) {
                mSettings = settings
                mSettingsViewModel.buildTimestamps(mSettings)
                updateSwitch()
                updateContent()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // displayPresets and updateCurrentTimestamp below only launch coroutines. Their
        // Main-thread work is queued behind this method, so it runs after the returned view is
        // attached and requireView() can find it.
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflate the layout container
        val v: View = inflater.inflate(R.layout.dialog_teltador_time_picker, container, false) ?: return null

        // init extras
        displayPresets()

        // snoozing options
        v.findViewById<LinearLayout>(R.id.llIfNoReply)!!.visibility =
                when (haveIfNoReply) {
                    // The row holding the if-no-reply switch is visible only when haveIfNoReply is
                    // true.
                    true -> View.VISIBLE
                    false -> View.GONE
                }

        // allows only the selection of future dates
        v.findViewById<DatePicker>(R.id.dpPickerDate)!!.minDate = Calendar.getInstance().timeInMillis

        // update timestamps value
        updateCurrentTimestamp()

        // set listener for items
        v.findViewById<LinearLayout>(R.id.llLaterToday)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        // Every preset row and the close, back and done controls share this fragment's onClick,
        // which branches on view id.
        v.findViewById<LinearLayout>(R.id.llTomorrowMorning)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        v.findViewById<LinearLayout>(R.id.llTomorrowAfternoon)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        v.findViewById<LinearLayout>(R.id.llThisWeekend)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        v.findViewById<LinearLayout>(R.id.llNextWeek)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        v.findViewById<LinearLayout>(R.id.llPickDateTime)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        // Clearing the chip sets the timestamp to 0. With confirmation this hides the chip and
        // disables Done in the preset state. Without it the dialog exits and the listener receives
        // timestamp 0.
        v.findViewById<Chip>(R.id.cTimestamp)!!.setOnCloseIconClickListener {
            currentTime.timestamp = 0
            when (haveToConfirm) {
                true -> updateCurrentTimestamp()
                false -> exit()
            }
        }
        // The top close icon always cancels, regardless of state.
        v.findViewById<Icon>(R.id.iClose)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        v.findViewById<Button>(R.id.btnClose)!!.setOnClickListener(this@TeltadorTimePickerDialog)
        v.findViewById<Button>(R.id.btnDone)!!.setOnClickListener(this@TeltadorTimePickerDialog)

        // User toggles write straight into currentTime.
        v.findViewById<Switch>(R.id.sIfNoReply)!!.setOnCheckedChangeListener { _, isChecked ->
            currentTime.ifnoreply = isChecked
        }

        // Every change of hour or minute recomputes the full timestamp from both pickers and
        // refreshes the chip.
        v.findViewById<TimePicker>(R.id.tpPickerTime)!!.setOnTimeChangedListener { _, _, _ ->
            updateSelectedTimestamp()
        }

        return v
    }

    /**
     * Screen tracking happens only when the application is a TeltadorApplication; otherwise the
     * as? cast gives null and nothing is tracked.
     */
    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.TeltadorTimePickerDialog)
        super.onResume()
    }

    /**
     * First refreshes Done, then formats the timestamp off the main thread and shows it in the
     * chip with weekday, date, year and time abbreviated. A timestamp of 0 hides the chip instead.
     */
    private fun updateCurrentTimestamp() = GlobalScope.launch(Dispatchers.Default) {
        updateButtonDone()
        if (currentTime.timestamp != 0L) {
            val timestampText: String = DateUtils.formatDateTime(context,
                currentTime.timestamp, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or
                        DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_ABBREV_ALL)
            // View writes must happen on the main thread, so only they are moved there.
            withContext(Dispatchers.Main) {
                val chip = requireView().findViewById<Chip>(R.id.cTimestamp)
                chip?.let {
                    it.visibility = View.VISIBLE
                    it.text = timestampText
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                val chip = requireView().findViewById<Chip>(R.id.cTimestamp)
                chip?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Formats the five preset timestamps and the title resource off the main thread, then writes
     * them to their TextViews. With no context (fragment detached) nothing happens.
     */
    fun updateContent() = GlobalScope.launch(Dispatchers.Default) {
        context?.let { context ->
            val titleContent = title?.let { context.getString(it) }
            // Later today shows the time only; the other four presets add the abbreviated weekday.
            val laterToday = DateUtils.formatDateTime(context,
                mSettingsViewModel.timestampLaterToday, DateUtils.FORMAT_SHOW_TIME)
            val tomorrowMorning = DateUtils.formatDateTime(context,
                mSettingsViewModel.timestampTomorrowMorning,
                DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME)
            val tomorrowAfternoon = DateUtils.formatDateTime(context,
                mSettingsViewModel.timestampTomorrowAfternoon,
                DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME)
            val thisWeekend = DateUtils.formatDateTime(context,
                mSettingsViewModel.timestampThisWeekEnd,
                DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME)
            val nextWeek = DateUtils.formatDateTime(context,
                mSettingsViewModel.timestampNextWeek,
                DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME)
            withContext(Dispatchers.Main) {
                // A null or empty title leaves the layout's own title text unchanged.
                if (!titleContent.isNullOrEmpty()) {
                    // change title content
                    requireView().findViewById<TextView>(R.id.tvDialogTitle)?.text = titleContent
                }
                // change content for each preset
                requireView().findViewById<TextView>(R.id.tvPresetTimestampLaterToday)?.text = laterToday
                requireView().findViewById<TextView>(R.id.tvPresetTimestampTomorrowMorning)?.text = tomorrowMorning
                requireView().findViewById<TextView>(R.id.tvPresetTimestampTomorrowAfternoon)?.text = tomorrowAfternoon
                requireView().findViewById<TextView>(R.id.tvPresetTimestampThisWeekend)?.text = thisWeekend
                requireView().findViewById<TextView>(R.id.tvPresetTimestampNextWeek)?.text = nextWeek
            }
        }
    }

    /**
     * Runs directly on Main because it only touches the switch and a few fields.
     */
    fun updateSwitch() = GlobalScope.launch(Dispatchers.Main) {
        // Any missing link in the settings chain yields null, leaving ifnoreply null and the
        // switch unchecked.
        val ifnoreplyDefault = mSettings?.firebaseSettings?.snooze?.ifnoreply?.value
        // The default is applied only while ifnoreply is unset, so a value from the caller or the
        // user is never overwritten.
        if (currentTime.ifnoreply == null) {
            currentTime.ifnoreply = ifnoreplyDefault
        }
        requireView().findViewById<Switch>(R.id.sIfNoReply)?.isChecked = currentTime.ifnoreply == true
    }

    /**
     * Done is disabled only on the preset screen with no timestamp. For example, PRESET with
     * timestamp 0 gives a disabled grey button, while DATE_PICKER with timestamp 0 gives an
     * enabled blue one, so the user can proceed to the time picker.
     */
    private fun updateButtonDone() = GlobalScope.launch(Dispatchers.Default) {
        val disableButton = currentState == DialogState.PRESET && currentTime.timestamp == 0L
        val color: Int? = context?.let {
            when (disableButton) {
                true -> ContextCompat.getColor(it, R.color.grey_light_75)
                else -> ContextCompat.getColor(it, R.color.blue_light)
            }
        }
        withContext(Dispatchers.Main) {
            requireView().findViewById<Button>(R.id.btnDone)?.let { btnDone ->
                btnDone.isEnabled = !disableButton
            }
            color?.let {
                // The color is null only when there was no context, in which case the text color
                // is left unchanged.
                requireView().findViewById<Button>(R.id.btnDone)!!.textColor = it
            }
        }
    }

    /**
     * Called on every time-picker change and on entering the time picker, so the chip tracks the
     * pickers.
     */
    private fun updateSelectedTimestamp() = GlobalScope.launch(Dispatchers.Default) {
        currentTime.timestamp = getTimestampPicked()
        updateCurrentTimestamp()
    }

    /**
     * The shared entry point for presets and the time picker: it stores the value, then either
     * shows it for confirmation or exits.
     */
    fun timeSelected(timestamp: Long) = GlobalScope.launch(Dispatchers.Default) {
        // update the timestamp value
        currentTime.timestamp = timestamp
        // close the dialog unless a confirmation is required
        when (haveToConfirm) {
            true -> updateCurrentTimestamp()
            false -> exit()
        }
    }

    /**
     * Starts from the current instant and overwrites the date, hour and minute, so seconds and
     * milliseconds come from now. For example, picking 14:30 at a moment with 45 seconds yields
     * 14:30:45 plus the current milliseconds.
     */
    suspend fun getTimestampPicked(): Long = withContext(Dispatchers.Default) {
        val calendar: Calendar = Calendar.getInstance()
        requireView().findViewById<DatePicker>(R.id.dpPickerDate)!!.apply {
            // DatePicker.month is zero-based like Calendar's month field, so it is passed through
            // unchanged.
            calendar.set(year, month, dayOfMonth)
        }
        requireView().findViewById<TimePicker>(R.id.tpPickerTime)!!.apply {
            // hour and minute exist from API 23; older versions read the deprecated currentHour
            // and currentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, currentHour)
                calendar.set(Calendar.MINUTE, currentMinute)
            }
        }
        return@withContext calendar.timeInMillis
    }

    // DISPLAY METHODS
    fun displayPresets() = GlobalScope.launch(Dispatchers.Main) {
        // update current state
        currentState = DialogState.PRESET
        // display lists of presets
        requireView().findViewById<LinearLayout>(R.id.llPresets)?.visibility = View.VISIBLE
        // hide date and time pickers
        requireView().findViewById<DatePicker>(R.id.dpPickerDate)?.visibility = View.GONE
        // Hiding both pickers returns the layout to the preset list regardless of which picker was
        // open.
        requireView().findViewById<TimePicker>(R.id.tpPickerTime)?.visibility = View.GONE
        // display current timestamp
        requireView().findViewById<LinearLayout>(R.id.llCurrentTimestamp)?.visibility = View.VISIBLE
        // toggle btnDone and check|uncheck presets
        requireView().findViewById<LinearLayout>(R.id.llButtons)?.let { llButtons ->
            llButtons.visibility = when (haveToConfirm) {
                // In confirm mode, the Done button takes the title's text and its enabled state is
                // recomputed for the preset screen. Otherwise the button row is hidden, because
                // presets exit immediately.
                true -> {
                    title?.let {
                        requireView().findViewById<Button>(R.id.btnDone)?.let { btnDone ->
                            btnDone.text = context?.getString(it) ?: ""
                        }
                    }
                    updateButtonDone()
                    View.VISIBLE
                }
                false -> View.GONE
            }
        }
    }

    /**
     * The first step of the manual flow. Done becomes "Next" and is enabled because the state is
     * no longer PRESET.
     */
    fun displayDatePicker() = GlobalScope.launch(Dispatchers.Main) {
        // update current state
        currentState = DialogState.DATE_PICKER
        // hide presets
        requireView().findViewById<LinearLayout>(R.id.llPresets)?.visibility = View.GONE
        // display date picker and hide time picker
        requireView().findViewById<DatePicker>(R.id.dpPickerDate)?.visibility = View.VISIBLE
        requireView().findViewById<TimePicker>(R.id.tpPickerTime)?.visibility = View.GONE
        // do not display timestamp title
        requireView().findViewById<LinearLayout>(R.id.llCurrentTimestamp)?.visibility = View.GONE
        // display button to pick time
        requireView().findViewById<LinearLayout>(R.id.llButtons)?.visibility = View.VISIBLE
        // The label is reset here because displayPresets and displayTimePicker may have set it to
        // the title text.
        requireView().findViewById<Button>(R.id.btnDone)?.text = (context?.getString(R.string.button_next) ?: "")
        updateButtonDone()
    }

    /**
     * The second step of the manual flow. Done takes the title text and will commit the combined
     * date and time.
     */
    fun displayTimePicker() = GlobalScope.launch(Dispatchers.Main) {
        // update current state
        currentState = DialogState.TIME_PICKER
        // hide presets and date picker
        requireView().findViewById<LinearLayout>(R.id.llPresets)?.visibility = View.GONE
        requireView().findViewById<DatePicker>(R.id.dpPickerDate)?.visibility = View.GONE
        // display time picker and update timestamp title
        requireView().findViewById<TimePicker>(R.id.tpPickerTime)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llCurrentTimestamp)?.visibility = View.VISIBLE
        // display buttons
        requireView().findViewById<LinearLayout>(R.id.llButtons)?.visibility = View.VISIBLE
        // toggle btnDone
        title?.let {
            requireView().findViewById<Button>(R.id.btnDone)?.text = (context?.getString(it) ?: "")
        }
        // Computes the timestamp right away, so the chip shows the picked date with the time
        // picker's current value before the user touches it.
        updateSelectedTimestamp()
    }

    // exit method
    fun exit() {
        // Both steps run on Main: the listener first, then the dismiss, so the listener sees the
        // dialog still attached.
        GlobalScope.launch(Dispatchers.Main) {
            onTimeSelectedListener?.invoke(currentTime)
            dialog?.dismiss()
        }
    }
    /**
     * Identical to exit: the listener gets currentTime and cannot tell a cancel from a confirm
     * except by its contents.
     */
    fun cancel() {
        exit()
    }

    // method from the listener View.OnClickListener
    override fun onClick(v: View?) {
        // Work runs off the main thread; each branch's callee switches to Main itself where it
        // touches views.
        GlobalScope.launch(Dispatchers.Default) {
            when (v?.id) {
                // Close steps back to the presets from either picker, and cancels only from the
                // preset screen.
                R.id.btnClose -> { // close dialog or go back to the presets
                    when (currentState) {
                        DialogState.PRESET -> cancel()
                        DialogState.DATE_PICKER, DialogState.TIME_PICKER -> displayPresets()
                    }
                }
                R.id.btnDone -> { // set message reminder
                    when (currentState) {
                        DialogState.PRESET -> exit()
                        DialogState.DATE_PICKER -> displayTimePicker()
                        // Commits the picked time, then returns to presets. Without confirmation,
                        // timeSelected exits. With confirmation, the preset screen shows the new
                        // chip with Done enabled, and a second Done press exits.
                        DialogState.TIME_PICKER -> {
                            // get the picked timestamp
                            timeSelected(getTimestampPicked())
                            // reset state to preset
                            displayPresets()
                        }
                    }
                }
                R.id.iClose -> { // close dialog
                    cancel()
                }
                // Each preset row passes its view-model timestamp to timeSelected.
                R.id.llLaterToday -> {
                    timeSelected(mSettingsViewModel.timestampLaterToday)
                }
                R.id.llTomorrowMorning -> {
                    timeSelected(mSettingsViewModel.timestampTomorrowMorning)
                }
                R.id.llTomorrowAfternoon -> {
                    timeSelected(mSettingsViewModel.timestampTomorrowAfternoon)
                }
                R.id.llThisWeekend -> {
                    timeSelected(mSettingsViewModel.timestampThisWeekEnd)
                }
                R.id.llNextWeek -> {
                    timeSelected(mSettingsViewModel.timestampNextWeek)
                }
                // Opens the manual date and time flow instead of committing a value.
                R.id.llPickDateTime -> {
                    displayDatePicker()
                }
            }
        }
    }

    // method from the listener of back button
    // because you can not directly attach an listener to the back button, you have to use an OnKeyListener
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Acts on key-up only, so a single back press triggers one step rather than two. Back from
        // the time picker returns to the date picker, unlike the close button, which goes to the
        // presets.
        GlobalScope.launch(Dispatchers.Default) {
            if (keyCode == KeyEvent.KEYCODE_BACK) { // back button listener
                if (event?.action == KeyEvent.ACTION_UP) {
                    when (currentState) {
                        DialogState.PRESET -> cancel()
                        DialogState.DATE_PICKER -> displayPresets()
                        DialogState.TIME_PICKER -> displayDatePicker()
                    }
                }
            }
        }
        // Returning true consumes every key event sent to the dialog, not just back.
        return true
    }

    /**
     * Holds the result type and the state enum used throughout the dialog.
     */
    companion object {

        private const val TAG = "[TeltadorTimePickerDialog]"

        // contains the picked timestamp
        data class TimePicked(
            var timestamp: Long,
            var ifnoreply: Boolean?
        )

        // dialog states
        enum class DialogState {
            /**
             * PRESET is the initial state and the only one from which back or close cancels the
             * dialog.
             */
            PRESET, DATE_PICKER, TIME_PICKER
        }

    }
}
