package com.teltador.app.ui.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.compose.MeetingRepository
import com.teltador.app.repository.compose.SequenceRepository
import com.teltador.app.repository.compose.TemplateRepository
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog.Companion.TimePicked
import com.teltador.app.ui.dialog.compose.SelectMeetingDialog
import com.teltador.app.ui.dialog.compose.SelectSequenceDialog
import com.teltador.app.ui.dialog.compose.SelectTemplateDialog
import com.leinardi.android.speeddial.SpeedDialActionItem
import kotlinx.android.synthetic.main.teltador_speed_dial.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Speed Dial which expand a list of actions:
 *  - Tracking
 *  - Follow up
 *  - Template
 *  - Sequence
 *  - Meeting scheduler
 */
class TeltadorSpeedDial constructor(
        context: Context, attrs: AttributeSet
) : LinearLayout(context, attrs) {

    /**
     * The FragmentManager used to show the dialogs
     */
    var fragmentManager: FragmentManager? = null

    /**
     * The selected template when SpeedDial's close.
     * Sometimes we need to keep this value
     */
    var templateSelected: Template? = null

    /**
     * The selected sequence when SpeedDial's close.
     * Sometimes we need to keep this value
     */
    var sequenceSelected: Sequence? = null

    /**
     * The selected meeting when SpeedDial's close.
     * Sometimes we need to keep this value
     */
    var meetingSelected: Meeting? = null

    /**
     * Set the callback called when a feature flag is enabled or disabled
     */
    fun onFeatureStateChange(callback: (Int, Boolean) -> Unit) {
        onFeatureStateChange = callback
    }

    /**
     * Called on feature flag state change
     */
    private var onFeatureStateChange: ((Int, Boolean) -> Unit)? = null

    init {
        inflate(context, R.layout.teltador_speed_dial, this)

        sdvActions?.mainFab?.scaleType = ImageView.ScaleType.CENTER

        // A very high translationZ keeps the badge drawn above the elevated main FAB.
        cvBadge.translationZ = 9999f

        initializeItemActions()

        sdvActions.setOnActionSelectedListener { actionItem ->
            when (actionItem.id) {
                R.id.sdai_follow_up -> followUp()
                R.id.sdai_templates -> template()
                R.id.sdai_sequences -> sequence()
                R.id.sdai_meeting_scheduler -> meetingScheduler()
                // Tracking switches state in place. The other actions only open a dialog and are
                // enabled once something is chosen.
                R.id.sdai_track -> toggleAction(R.id.sdai_track)
            }

            // In the SpeedDial library, returning true keeps the dial open after an action is
            // selected.
            return@setOnActionSelectedListener true
        }

        sdvActions.mainFab.setOnClickListener {
            // The soft keyboard is hidden before the dial opens or closes.
            Helper.closeKeyboard(context, this.windowToken)
            sdvActions.toggle()
        }
    }

    /**
     * Load permitted items from subscription plan
     * and update view
     */
    fun initializeItemActions(): Job = GlobalScope.launch(Dispatchers.Default) {
        // Without settings for the current user, no item is built, no badge is updated and nothing
        // is fetched.
        val settings = SettingsRepository.instance.getOfCurrentUser() ?: return@launch

        var fetchTemplate = false
        var fetchSequence = false
        var fetchMeetingScheduler = false

        settings.firebaseSettings.receipts?.let {
            if (it.enabled?.value == true && Plan.featureEnable(Plan.FeatureName.TRACKING)) {
                if (it.forall == true) {
                    // xor flips the bit. This turns tracking on only while its bit is clear; if
                    // the bit is already set, this turns it off.
                    toggleFlag(FLAG_ACTION_TRACKING)
                }

                buildActionItemFromFlag(FLAG_ACTION_TRACKING)
            }
        }

        settings.firebaseSettings.followup?.let {
            if (it.enabled?.value == true && Plan.featureEnable(Plan.FeatureName.FOLLOWUP)) {
                buildActionItemFromFlag(FLAG_ACTION_FOLLOW_UP)
            }
        }

        // Meetings depend only on the plan, not on a settings switch.
        if (Plan.featureEnable(Plan.FeatureName.MEETING_TYPE)) {
            buildActionItemFromFlag(FLAG_ACTION_MEETING_SCHEDULER)
            fetchMeetingScheduler = true
        }

        settings.firebaseSettings.template?.let {
            if (it.enabled?.value == true && Plan.featureEnable(Plan.FeatureName.TEMPLATES)) {
                buildActionItemFromFlag(FLAG_ACTION_TEMPLATES)
                fetchTemplate = true
            }
        }

        // Sequences depend only on the plan, not on a settings switch.
        if (Plan.featureEnable(Plan.FeatureName.SEQUENCES)) {
            buildActionItemFromFlag(FLAG_ACTION_SEQUENCES)
            fetchSequence = true
        }

        // No action item has been added
        if (sdvActions.actionItems.isEmpty()) {
            // The dial views are read and filled on Main, and only when no flag-driven item was
            // added.
            withContext(Dispatchers.Main) {
                hideActionsView()
            }
        }

        // Runs after the items are built so the badge counts tracking when forall has already
        // turned it on.
        updateBadge()

        // Fetch templates, sequences and meetings
        if (fetchTemplate) fetchTemplates()
        // Fetches start only after the items exist, so a failed fetch has an item to remove.
        if (fetchSequence) fetchSequences()
        if (fetchMeetingScheduler) fetchMeetingScheduler()
    }

    /**
     * The follow up time picked, null if none
     * or if its timestamp is 0.
     */
    var followUpTime: TimePicked?
        get() = this.pickedFollowUpTime?.let { if (it.timestamp != 0L) it else null }
        set(pickedFollowUpTime) {
            // The raw value is kept even when its timestamp is 0. The getter hides it, but
            // followUp() still offers it as the dialog's start time.
            this.pickedFollowUpTime = pickedFollowUpTime

            if (pickedFollowUpTime != null) {
                // A timestamp of 0 counts as no follow-up, so the action is shown as disabled.
                toggleActionFromFlag(FLAG_ACTION_FOLLOW_UP, pickedFollowUpTime.timestamp != 0L)
            } else {
                toggleActionFromFlag(FLAG_ACTION_FOLLOW_UP, false)
            }
        }
    private var pickedFollowUpTime: TimePicked? = null

    /**
     * Avoid disabling and enabling an action on Main thread.
     *
     * @return Job
     */
    private fun disableTemplate(): Job = GlobalScope.launch(Dispatchers.Default) {
        // Cleared first so that a later setTemplate(null) cannot fall back to this template and
        // turn it on again.
        templateSelected = null // Reset the template selected

        // Disable template
        disableFlag(FLAG_ACTION_TEMPLATES)

        // Build action and final update
        buildActionItemFromFlag(FLAG_ACTION_TEMPLATES)
        updateBadge()
    }

    /**
     * Update the template on close.
     *
     * @param templateSelected
     */
    fun setTemplate(templateSelected: Template?) {
        // A null argument keeps the previous selection, so this never clears it. Only the disable
        // jobs set it back to null.
        val templateUpdated = templateSelected ?: this.templateSelected
        this.templateSelected = templateUpdated

        val enable = templateUpdated != null

        toggleActionFromFlag(FLAG_ACTION_TEMPLATES, enable)

        // Hide/show part
        if (enable) {
            // Disable other mutually exclusive actions
            disableSequence().invokeOnCompletion {
                // Runs only after the sequence job has completed, so the two disables do not write
                // featuresUsed at the same time from Default threads.
                disableMeeting()
            }
        }
    }

    /**
     * Avoid disabling and enabling an action on Main thread.
     *
     * @return Job
     */
    private fun disableSequence(): Job = GlobalScope.launch(Dispatchers.Default) {
        // Cleared first so that a later setSequence(null) cannot fall back to this sequence and
        // turn it on again.
        sequenceSelected = null // Reset the sequence selected

        // Disable sequence
        disableFlag(FLAG_ACTION_SEQUENCES)

        // Build action and final update
        buildActionItemFromFlag(FLAG_ACTION_SEQUENCES)
        updateBadge()
    }

    /**
     * Update the sequence on close.
     *
     * @param sequenceSelected
     */
    fun setSequence(sequenceSelected: Sequence?) {
        // A null argument keeps the previous selection. Only disableSequence clears it.
        val sequenceUpdated = sequenceSelected ?: this.sequenceSelected
        this.sequenceSelected = sequenceUpdated

        val enable = sequenceUpdated != null

        toggleActionFromFlag(FLAG_ACTION_SEQUENCES, enable)

        // Hide/show part
        if (enable) {
            // Disable other mutually exclusive actions
            disableTemplate().invokeOnCompletion {
                // Runs only after the template job has completed, so the two disables do not write
                // featuresUsed at the same time.
                disableMeeting()
            }
        }
    }

    /**
     * Update the meeting on close.
     *
     * @param meeting
     */
    fun setMeeting(meeting: Meeting?) {
        // A null argument keeps the previous selection. Only disableMeeting clears it.
        val meetingUpdated = meeting ?: this.meetingSelected
        this.meetingSelected = meetingUpdated

        val enable = meetingUpdated != null

        toggleActionFromFlag(FLAG_ACTION_MEETING_SCHEDULER, enable)

        // Hide/show part
        if (enable) {
            // Disable other mutually exclusive actions
            disableTemplate().invokeOnCompletion {
                // Runs only after the template job has completed, so the two disables do not write
                // featuresUsed at the same time.
                disableSequence()
            }
        }
    }

    /**
     * Avoid disabling and enabling an action on Main thread.
     *
     * @return Job
     */
    private fun disableMeeting(): Job = GlobalScope.launch(Dispatchers.Default) {
        // Cleared first so that a later setMeeting(null) cannot fall back to this meeting and turn
        // it on again.
        meetingSelected = null // Reset the meeting selected

        // Disable meeting
        disableFlag(FLAG_ACTION_MEETING_SCHEDULER)

        // Build action and final update
        buildActionItemFromFlag(FLAG_ACTION_MEETING_SCHEDULER)
        updateBadge()
    }


    /**
     * Enable or disabling tracking.
     *
     * @param state (force enable or disable if passed)
     */
    fun setTrackingState(state: Boolean = true) {
        // With no argument this forces tracking on rather than toggling it.
        toggleActionFromFlag(FLAG_ACTION_TRACKING, state)
    }

    /**
     * Enable or disabling action of the SpeedDial
     *
     * @param flag to toggle
     * @param enable to force the state into enable or disable, always toggle if empty
     */
    fun toggleActionFromFlag(flag: Int, enable: Boolean? = null): Job = GlobalScope.launch(Dispatchers.Default) {
        // Get id from flag
        val id = getIdFromFlag(flag) ?: return@launch

        // Toggle main action
        toggleAction(id, enable)
    }

    /**
     * Enable or disabling action of the SpeedDial
     *
     * @param id to toggle
     * @param enable to force the state into enable or disable, always toggle if empty
     * @return Job
     */
    private fun toggleAction(id: Int, enable: Boolean? = null) = GlobalScope.launch(Dispatchers.Default) {
        // Ids with no flag skip the state change but still refresh the menu.
        val flag = getFlagFromId(id)

        if (flag != null) {
            when (enable) {
                null -> toggleFlag(flag)
                true -> enableFlag(flag)
                false -> disableFlag(flag)
            }

            // Callback
            onFeatureStateChange?.invoke(flag, actionsFlagContain(flag))

            // Rebuild item with proper color and label
            buildActionItemFromFlag(flag)

            // Update badge number
            updateBadge()
        }

        // Refresh dial menu display
        withContext(Dispatchers.Main) {
            // The view is only touched on Main, after the flag state and item have been updated.
            closeActionsView()
        }
    }

    /**
     * Fetch all templates from server and remove the menu item on failure
     *
     * @return Job
     */
    private fun fetchTemplates(): Job = GlobalScope.launch(Dispatchers.Default) {
        val fetched = TemplateRepository.instance.fetchTemplates()
        // On failure the menu item is removed, so the user cannot open a selection dialog with
        // nothing loaded.
        if (!fetched) {
            removeActionItemFromFlag(FLAG_ACTION_TEMPLATES)
        }
    }

    /**
     * Fetch all sequences from server and remove the menu item on failure
     *
     * @return Job
     */
    private fun fetchSequences(): Job = GlobalScope.launch(Dispatchers.Default) {
        val fetched = SequenceRepository.instance.fetchSequenceList()
        // On failure the sequences item is removed from the dial.
        if (!fetched) {
            removeActionItemFromFlag(FLAG_ACTION_SEQUENCES)
        }
    }

    /**
     * Fetch all meetings scheduler from server and remove the menu item on failure
     *
     * @return Job
     */
    private fun fetchMeetingScheduler(): Job = GlobalScope.launch(Dispatchers.Default) {
        val fetched = MeetingRepository.instance.fetchMeetingBasic()
        // On failure the meeting scheduler item is removed from the dial.
        if (!fetched) {
            removeActionItemFromFlag(FLAG_ACTION_MEETING_SCHEDULER)
        }
    }

    /**
     * Update the badge which appears over the speed dial.
     * The badge is gone when no feature is used.
     *
     * @return Job
     */
    private fun updateBadge() = GlobalScope.launch(Dispatchers.Default) {
        val count = numberOfFeaturesUsed()
        // A count of 0 hides the badge completely rather than showing zero.
        val visibility = if (count == 0) GONE else VISIBLE

        // Display badge count update
        withContext(Dispatchers.Main) {
            updateBadgeView(count, visibility)
        }
    }

    /*
    Bits of the enabled actions, one per FLAG_ACTION_*
     */
    private var featuresUsed = 0

    /**
     * Remove [flag] from [featuresUsed] Int using:
     * ([featuresUsed] or [flag]) - [flag]
     *
     * @param flag
     */
    @Synchronized
    private fun disableFlag(flag: Int) {
        // Setting the bit with or first means the subtraction only ever removes that one bit and
        // never borrows into others. Example: 0b00101 with FOLLOW_UP 0b00100 gives 0b00001, and
        // 0b00101 with TEMPLATES 0b01000 gives 0b01101 - 0b01000 = 0b00101, unchanged.
        featuresUsed = (featuresUsed or flag) - flag
    }

    /**
     * Add [flag] to [featuresUsed] Int using:
     * [featuresUsed] or [flag] = [featuresUsed]
     * Example:
     *  - [flag] is TRACKING    == 00001 & [featuresUsed] is              == 00001
     *  - [flag] is FOLLOW_UP   == 00100 or [featuresUsed] is TRACKING    == 00101
     *  - [flag] is SEQUENCES   == 10000 or [featuresUsed] is TRACK+FUP   == 10101
     *
     * @param flag
     */
    @Synchronized
    private fun enableFlag(flag: Int) {
        featuresUsed = flag or featuresUsed
    }

    /**
     * Switch [flag] using:
     *  - [featuresUsed] xor [flag]

     * (Enable disabled feature and reverse without taking care of his state)
     * @param flag
     */
    @Synchronized
    private fun toggleFlag(flag: Int) {
        featuresUsed = flag xor featuresUsed
    }

    /**
     * Check if [flag] is in [featuresUsed] and return boolean
     *
     * @param flag
     * @return If [flag] is registered
     */
    fun actionsFlagContain(flag: Int) = featuresUsed or flag == featuresUsed

    /**
     * Count number of enabled flag from the bits.
     *
     * @param actions
     * @return Int    The number of 1 in the bit series of an Int
     */
    internal suspend fun numberOfFeaturesUsed(
            actions: Int = featuresUsed
    ): Int = withContext(Dispatchers.Default) {
        featureCountFrom(actions)
    }


    /**
     * Add an actionItem to the SpeedDial from its flag.
     *
     * @param flag
     */
    private suspend fun buildActionItemFromFlag(flag: Int) = withContext(Dispatchers.Default) {
        // Get id from flag
        val id = getIdFromFlag(flag) ?: return@withContext
        buildActionItemFromId(id)
    }

    /**
     * Add an actionItem to the SpeedDial from its id,
     * with colors depending on the flag state.
     *
     * @param id
     */
    private suspend fun buildActionItemFromId(id: Int) = withContext(Dispatchers.Default) {
        // An id with no flag, icon or label adds no item.
        val flag = getFlagFromId(id) ?: return@withContext

        // Background color
        val bgColor = getBackgroundColorForFlag(flag)

        // Icon color
        val iconTintColor = getIconTintColorForFlag(flag)

        // Icon
        val icon = getIconFromFlag(flag) ?: return@withContext

        // Label
        val label = getLabelFromFlag(flag) ?: return@withContext

        // Toggle main action
        withContext(Dispatchers.Main) {
            // The FAB and label are created on Main because they are views.
            addBuiltActionItem(id, icon, bgColor, iconTintColor, label)
        }
    }

    /**
     * Remove an actionItem from the SpeedDial,
     * used when fetching of its items has failed.
     *
     * @param flag
     * @return The removed SpeedDialActionItem
     */
    private suspend fun removeActionItemFromFlag(flag: Int): SpeedDialActionItem? {
        return withContext(Dispatchers.Default) {
            // Get id from flag
            val id = getIdFromFlag(flag) ?: return@withContext null
            removeActionItemFromId(id)
        }
    }

    /**
     * Remove an actionItem from the SpeedDial.
     *
     * @param id
     * @return The removed SpeedDialActionItem
     */
    private suspend fun removeActionItemFromId(id: Int): SpeedDialActionItem? {
        return withContext(Dispatchers.Main) {
            // Removal changes the view, so it runs on Main.
            sdvActions.removeActionItemById(id)
        }
    }

    /**
     * Get flag from the id of a SpeedDialActionItem
     *
     * @param id of an action
     * @return The flag linked to the [id] param, null if any
     */
    private fun getFlagFromId(id: Int) = when (id) {
        // This must stay the exact inverse of getIdFromFlag, or a toggle would change the wrong
        // bit.
        R.id.sdai_track -> FLAG_ACTION_TRACKING
        R.id.sdai_follow_up -> FLAG_ACTION_FOLLOW_UP
        R.id.sdai_templates -> FLAG_ACTION_TEMPLATES
        R.id.sdai_sequences -> FLAG_ACTION_SEQUENCES
        R.id.sdai_meeting_scheduler -> FLAG_ACTION_MEETING_SCHEDULER
        else -> null
    }

    /**
     * Get Int id from the flag of a SpeedDialActionItem
     *
     * @param flag linked to an action
     * @return The id linked to the [flag] param, null if any
     */
    private fun getIdFromFlag(flag: Int) = when (flag) {
        // This must stay the exact inverse of getFlagFromId.
        FLAG_ACTION_TRACKING -> R.id.sdai_track
        FLAG_ACTION_FOLLOW_UP -> R.id.sdai_follow_up
        FLAG_ACTION_TEMPLATES -> R.id.sdai_templates
        FLAG_ACTION_SEQUENCES -> R.id.sdai_sequences
        FLAG_ACTION_MEETING_SCHEDULER -> R.id.sdai_meeting_scheduler
        else -> null
    }

    /**
     * Get icon from the flag of a SpeedDialActionItem
     *
     * @param flag linked to an action
     * @return The icon linked to the [flag] param, null if any
     */
    private fun getIconFromFlag(flag: Int) = when (flag) {
        FLAG_ACTION_TRACKING -> R.drawable.ic_done_all
        FLAG_ACTION_FOLLOW_UP -> R.drawable.ic_outline_notifications
        FLAG_ACTION_TEMPLATES -> R.drawable.ic_outline_layers
        FLAG_ACTION_SEQUENCES -> R.drawable.ic_device_hub
        FLAG_ACTION_MEETING_SCHEDULER -> R.drawable.ic_date_range
        else -> null
    }

    /**
     * Get label from the flag of a SpeedDialActionItem
     *
     * @param flag linked to an action
     * @return The label linked to the [flag] param, null if any
     */
    private fun getLabelFromFlag(flag: Int) = when (flag) {
        FLAG_ACTION_TRACKING -> R.string.action_email_tracking
        FLAG_ACTION_FOLLOW_UP -> R.string.followup
        FLAG_ACTION_TEMPLATES -> R.string.action_templates
        FLAG_ACTION_SEQUENCES -> R.string.action_sequences
        FLAG_ACTION_MEETING_SCHEDULER -> R.string.action_meetings
        else -> null
    }

    /**
     * Get color int from the flag for the SpeedDialActionItem
     *
     * @param flag linked to an action
     * @return The color linked to the [flag] param, and the flag if it is enabled
     */
    private fun getBackgroundColorForFlag(flag: Int): Int {
        val actionFlagged = actionsFlagContain(flag)

        return when {
            // An enabled action gets a blue background with a white icon; a disabled one gets
            // white with a grey icon.
            actionFlagged -> ContextCompat.getColor(context, R.color.blue_light)
            else -> Color.WHITE
        }
    }

    /**
     * Get color int from the flag for the icon of the SpeedDialActionItem
     *
     * @param flag linked to an action
     * @return The color linked to the [flag] param, and the flag if it is enabled
     */
    private fun getIconTintColorForFlag(flag: Int): Int {
        val actionFlagged = actionsFlagContain(flag)

        return when {
            actionFlagged -> Color.WHITE
            else -> ContextCompat.getColor(context, R.color.grey_light_75)
        }
    }

    /**
     * Trigger Follow up dialog when clicking on FollowUp action item
     */
    private fun followUp() {
        // Without a fragmentManager, selecting the action does nothing.
        val transaction = fragmentManager?.beginTransaction() ?: return
        TeltadorTimePickerDialog().apply {
            title = R.string.followup
            // Reads the private field, so a stored time with timestamp 0 is still used instead of
            // the current time.
            currentTime = pickedFollowUpTime ?: currentTime
            onTimeSelectedListener {
                GlobalScope.launch(Dispatchers.Default) {
                    applyFollowUpTime(it)
                }
            }
            show(transaction, "schedule_dialog")
        }
    }

    /**
     * Create and display the dialog for selecting a template
     */
    private fun template() {
        val transaction = fragmentManager?.beginTransaction() ?: return
        SelectTemplateDialog().apply {
            onTemplateSelected {
                // Selecting a template also turns off any sequence and meeting.
                setTemplate(it)
            }

            show(transaction, "select_template_dialog")
        }
    }

    /**
     * Create and display the dialog for selecting a sequence
     */
    private fun sequence() {
        val transaction = fragmentManager?.beginTransaction() ?: return
        SelectSequenceDialog().apply {
            onSequenceSelected {
                // Selecting a sequence also turns off any template and meeting.
                setSequence(it)
            }

            show(transaction, "select_sequence_dialog")
        }
    }

    /**
     * Create and display the dialog for selecting a meeting scheduler
     */
    private fun meetingScheduler() {
        val transaction = fragmentManager?.beginTransaction() ?: return
        SelectMeetingDialog().apply {
            onMeetingSelected {
                // Selecting a meeting also turns off any template and sequence.
                setMeeting(it)
            }

            show(transaction, "select_meeting_dialog")
        }
    }


    companion object {
        private const val TAG = "[TeltadorSpeedDial]"

        /**
         * Action flags, combined as bits in featuresUsed
         */
        const val FLAG_ACTION_TRACKING = 0b00001
        /**
         * Each flag must stay a single bit distinct from the others, because enableFlag,
         * disableFlag, toggleFlag and actionsFlagContain all work on bits of one Int.
         */
        const val FLAG_ACTION_FOLLOW_UP = 0b00100
        const val FLAG_ACTION_TEMPLATES = 0b01000
        const val FLAG_ACTION_SEQUENCES = 0b10000
        const val FLAG_ACTION_MEETING_SCHEDULER = 0b100000
    }
}
