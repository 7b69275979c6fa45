/*
 * Runs a three-question onboarding survey on team size, role and interest, each answered through a
 * dropdown. The start card turns on only when all three fields hold text. On submit, the chosen
 * labels are mapped to tags and handed to the view model before onboarding is marked done. Every
 * dropdown selection goes through onItemClick, which toggles a size warning and re-runs
 * updateStartButton. Both the start card and the skip button end in close, which marks onboarding
 * done off the main thread and then finishes on the main thread. Back presses are swallowed, so
 * submitting or skipping are the only ways out shown here.
 */
package com.teltador.app.ui.activity.onboarding

import android.graphics.Color
import android.os.Bundle
import android.transition.Slide
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProvider

import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.adapter.OnboardingSurveyAdapter
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.viewModel.onboarding.OnboardingSurveyViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnboardingSurveyActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    companion object {
        private const val TAG = "[OnboardingSurveyActivity]"
    }

    // region private object
    private val mOnboardingSurveyViewModel by lazy { ViewModelProvider(this).get(OnboardingSurveyViewModel::class.java) }
    // endregion

    // region override function
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView add content,
        // otherwise requestFeature throws.
        window.apply {
            // set an enter transition
            requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            // END is resolved to an absolute edge for the current layout direction, so the screen
            // slides in from the right in LTR layouts and from the left in RTL ones.
            enterTransition =
                Slide(GravityCompat.getAbsoluteGravity(GravityCompat.END, resources.configuration.layoutDirection))
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding_survey)

        window?.let { Helper.setLightStatusBar(it) }

        if(Gapi.currentUserId()?.endsWith("@gmail.com") == false){
            findViewById<LinearLayout>(R.id.llGoogleWorkspace)?.visibility = View.VISIBLE
        }

        // startButtonClicked matches these labels back by exact string, so any change to this list
        // must be mirrored there; only "Just me" is rewritten, and the ranges are sent as shown.
        findViewById<AutoCompleteTextView>(R.id.actvSurveySize)?.setAdapter(
            OnboardingSurveyAdapter(
                this, R.layout.row_onboarding_survey_dropdown, listOf(
                    getString(R.string.just_me),
                    "2 - 5",
                    "6 - 10",
                    "11 - 25",
                    "26 - 50",
                    "51 - 250",
                    "250+",
                    getString(R.string.other)
                )
            )
        )

        findViewById<AutoCompleteTextView>(R.id.actvSurveyRole)?.setAdapter(
            OnboardingSurveyAdapter(
                this, R.layout.row_onboarding_survey_dropdown, listOf(
                    getString(R.string.team_member),
                    getString(R.string.team_manager),
                    getString(R.string.it_admin),
                    getString(R.string.senior_executive),
                    getString(R.string.ceo_buisness_owner),
                    getString(R.string.individual_entreprener),
                    getString(R.string.other)
                )
            )
        )

        findViewById<AutoCompleteTextView>(R.id.actvSurveyInterest)?.setAdapter(
            OnboardingSurveyAdapter(
                this, R.layout.row_onboarding_survey_dropdown, listOf(
                    getString(R.string.interset_smarter_email_client),
                    getString(R.string.interset_delegate_emails),
                    getString(R.string.interset_gain_transparancy),
                    getString(R.string.interset_automate_tasks),
                    getString(R.string.interset_easy_ticketing),
                    getString(R.string.interset_other)
                )
            )
        )

        // Runs once before any listener exists, so the start card begins disabled and grey while
        // all three fields are empty.
        updateStartButton()

        // All three dropdowns share this activity as their listener, so onItemClick ignores its
        // arguments and rereads the field texts instead.
        findViewById<AutoCompleteTextView>(R.id.actvSurveySize)?.onItemClickListener = this

        findViewById<AutoCompleteTextView>(R.id.actvSurveyRole)?.onItemClickListener = this

        findViewById<AutoCompleteTextView>(R.id.actvSurveyInterest)?.onItemClickListener = this

        findViewById<CardView>(R.id.cvStartButton)?.setOnClickListener {
            startButtonClicked()
        }

        findViewById<Button>(R.id.btnSkip)?.setOnClickListener {
            skip()
        }

        mOnboardingSurveyViewModel.sentProfileAnalytics()
    }

    /**
     * The warning depends only on the size field, yet it is re-evaluated after a selection in any
     * of the three dropdowns.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val size = findViewById<AutoCompleteTextView>(R.id.actvSurveySize)?.text?.toString()

        // Just me
        if (size == getString(R.string.just_me)){
            findViewById<CardView>(R.id.cvSizeWarn)?.apply {
                visibility = View.VISIBLE
            }
        }else{
            findViewById<CardView>(R.id.cvSizeWarn)?.apply {
                visibility = View.GONE
            }
        }

        updateStartButton()
    }

    /**
     * The empty body suppresses back navigation entirely.
     */
    override fun onBackPressed() {}
    // endregion

    // region private function
    private fun updateStartButton() {
        var buttonColor = ContextCompat.getColor(this, R.color.grey_light_e0)
        var textColor = ContextCompat.getColor(this, R.color.grey_light_42)
        val sizeText = findViewById<AutoCompleteTextView>(R.id.actvSurveySize)?.text
        val roleText = findViewById<AutoCompleteTextView>(R.id.actvSurveyRole)?.text
        val interestText = findViewById<AutoCompleteTextView>(R.id.actvSurveyInterest)?.text
        // Checks only that each field has text, not which item produced it; a missing view counts
        // as empty and keeps the button disabled.
        val enabled = !sizeText.isNullOrEmpty() &&
                !roleText.isNullOrEmpty() &&
                !interestText.isNullOrEmpty()

        if (enabled) {
            buttonColor = ContextCompat.getColor(this, R.color.blue_light)
            textColor = Color.WHITE
        }

        // A disabled view does not deliver clicks, so startButtonClicked cannot fire until all
        // three fields are filled.
        findViewById<CardView>(R.id.cvStartButton)?.isEnabled = enabled
        findViewById<CardView>(R.id.cvStartButton)?.setCardBackgroundColor(buttonColor)
        findViewById<TextView>(R.id.tvStartButton)?.setTextColor(textColor)
    }

    /**
     * Main.immediate keeps the view reads on the main thread and starts them without a redispatch
     * when already on main; GlobalScope ties the job to no lifecycle.
     */
    private fun startButtonClicked() = GlobalScope.launch(Dispatchers.Main.immediate) {
        val size = findViewById<AutoCompleteTextView>(R.id.actvSurveySize)?.text?.toString() ?: return@launch
        val role = findViewById<AutoCompleteTextView>(R.id.actvSurveyRole)?.text?.toString() ?: return@launch
        val interest = findViewById<AutoCompleteTextView>(R.id.actvSurveyInterest)?.text?.toString() ?: return@launch
        // Blocks repeated taps while the profile is being saved; nothing re-enables the card
        // afterwards because the activity finishes.
        findViewById<CardView>(R.id.cvStartButton)?.isEnabled = false

        // Any role text that matches none of the labels, including the Other entry, becomes
        // "Other".
        val roleTag = when {
            role == getString(R.string.team_member) -> "Team Member"
            role == getString(R.string.team_manager) -> "Team Manager"
            role == getString(R.string.it_admin) -> "IT Admin"
            role == getString(R.string.senior_executive) -> "Senior Executive"
            role == getString(R.string.ceo_buisness_owner) -> "CEO/Business owner"
            role == getString(R.string.individual_entreprener) -> "Individual entrepreneur"
            else -> "Other"
        }

        // Each interest label maps to a fixed integer code; unmatched text falls through to 8.
        val interestTag = when {
            interest == getString(R.string.interset_smarter_email_client) -> 9
            interest == getString(R.string.interset_delegate_emails) -> 2
            interest == getString(R.string.interset_gain_transparancy) -> 4
            interest == getString(R.string.interset_automate_tasks) -> 5
            interest == getString(R.string.interset_easy_ticketing) -> 7
            else -> 8
        }

        // Just me
        val teamSize = if (size == getString(R.string.just_me)) "1" else size

        // A missing checkbox counts as unchecked.
        val hasGoogleDatawork = findViewById<CheckBox>(R.id.cbGoogleWorkspace)?.isChecked ?: false

        // putProfile runs on the Default dispatcher, and close is reached only after it returns,
        // so the profile is stored before onboarding is marked done.
        withContext(Dispatchers.Default) {
            mOnboardingSurveyViewModel.putProfile(teamSize, roleTag, interestTag, hasGoogleDatawork)
        }

        close()
    }

    private fun skip() {
        // Skipping sends no answers and goes straight to marking onboarding done.
        GlobalScope.launch(Dispatchers.Default) {
            close()
        }
    }

    /**
     * Safe to call from any dispatcher: the onboarding flag is set on Default, then finish is
     * switched onto Main, where activity calls must run.
     */
    private suspend fun close() = withContext(Dispatchers.Default) {
        mOnboardingSurveyViewModel.setUserOnboardingDone()

        withContext(Dispatchers.Main) {
            finish()
        }
    }
    // endregion
}
