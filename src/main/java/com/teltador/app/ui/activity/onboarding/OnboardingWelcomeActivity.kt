/*
 * Shows the onboarding welcome screen, which greets the current user by first name and leads on to
 * the survey screen. The view model's current-user LiveData drives currentUserChange, which runs
 * on a background coroutine, ignores null or unchanged users and stores the new one. It then
 * switches to the main thread to write the greeting. The start card opens the survey with a shared
 * logo transition and closes this screen, and back presses are ignored.
 */
package com.teltador.app.ui.activity.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider

import com.teltador.app.R
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.ui.viewModel.onboarding.OnboardingWelcomeViewModel

import java.util.Formatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnboardingWelcomeActivity : AppCompatActivity()
{
    companion object
    {
        private const val TAG = "[OnboardingWelcomeActivity]"
    }

    /**
     * Last user whose greeting was bound, compared against each emission so that an equal user
     * does not rebind the text.
     */
    var mCurrentUser: CurrentUser? = null

    private val mOnboardingWelcomeViewModel: OnboardingWelcomeViewModel by lazy {
        ViewModelProvider(this@OnboardingWelcomeActivity).get(OnboardingWelcomeViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_welcome)

        // Use a light status bar
        window?.let { Helper.setLightStatusBar(it) }
        findViewById<CardView?>(R.id.cvStart)?.setOnClickListener { startButtonClicked() }

        // Observe user change
        mOnboardingWelcomeViewModel.currentUserLiveData.observe(this@OnboardingWelcomeActivity, { currentUserChange(it) })
        // Called on every onCreate, so a recreated activity calls it again.
        mOnboardingWelcomeViewModel.sentProfileAnalytics()
    }

    /**
     * Empty override, so pressing back does nothing on this screen.
     */
    override fun onBackPressed() {}

    /**
     * The comparison uses equals(), so a re-emitted user equal to the stored one is skipped.
     */
    private fun currentUserChange(currentUser: CurrentUser?): Job = GlobalScope.launch(Dispatchers.Default) {
        if(currentUser != null && currentUser != mCurrentUser)
        {
            mCurrentUser = currentUser
            bindText()
        }
    }

    /**
     * Views may only be touched on the main thread, hence the switch; if firstName is null the
     * text keeps its layout value.
     */
    private suspend fun bindText() = withContext(Dispatchers.Main) {
        val firstName = mCurrentUser?.user?.detail?.firstName
        if(firstName != null)
        {
            // The first name fills the string resource's placeholder, for example "Welcome, %s"
            // with "Ana" gives "Welcome, Ana".
            findViewById<TextView?>(R.id.tvWelcome)?.text = Formatter(StringBuilder(), Locale.getDefault())
                    .format(getString(R.string.onboarding_welcome), firstName)
                    .toString()
        }
    }

    private fun startButtonClicked()
    {
        // The logo is shared under the name "teltadorLogo" for the transition into the survey
        // screen.
        startAnimatedActivity(
                Intent(this@OnboardingWelcomeActivity, OnboardingSurveyActivity::class.java),
                Pair.create<View, String>(findViewById<ImageView>(R.id.ivTeltadorLogo), "teltadorLogo")
        )
        // The survey's start and skip only finish the survey, so this screen closes here and the
        // user is back on the home screen after either.
        finish()
    }
}
