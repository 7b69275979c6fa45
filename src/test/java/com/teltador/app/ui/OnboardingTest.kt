/*
 * Tests a first sign-in by an unknown user. The backend is seeded with only a plan, so the sign-in
 * has to create the user and its workspace. survey() goes from Home to the welcome screen and into
 * OnboardingSurveyActivity. The tests then either answer all three dropdowns or skip. Both tests
 * check that Room's user has onboardingDone set. They also check whether the backend user received
 * a profile.
 */
package com.teltador.app.ui

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.teltador.app.R
import com.teltador.app.repository.UserRepository
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.AppStart.io
import com.teltador.app.ui.activity.onboarding.OnboardingSurveyActivity
import com.teltador.app.ui.activity.onboarding.OnboardingWelcomeActivity
import com.teltador.stubs.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Onboarding from the app's start: a new workspace's creator is welcomed, then the survey. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class OnboardingTest {
    @After
    fun tearDown() = AppStart.release()

    @Before
    fun setUp() {
        AppStart.reset()
        // No user seeded: signing in creates the user and its workspace.
        BackendServer.shared.seed("""{"plans": [{"name": "pro", "features": []}]}""")
    }

    /** Signs [email] in for the first time and starts the survey from the welcome screen. */
    private fun survey(email: String): OnboardingSurveyActivity {
        val home = AppStart.startSignedIn(email)
        // The new-user path must make Home start OnboardingWelcomeActivity. The welcome screen is
        // built from that intent.
        val welcome = Robolectric.buildActivity(OnboardingWelcomeActivity::class.java,
            AppStart.nextStarted(home, OnboardingWelcomeActivity::class.java)).setup().get()
        // The new user is named as the Google account: "first@…" is First.
        idleUntil { welcome.findViewById<TextView>(R.id.tvWelcome).text.toString() == "Welcome, ${email.substringBefore('@').replaceFirstChar { it.uppercase() }}!" }
        welcome.findViewById<View>(R.id.cvStart).performClick()
        // The start tap must finish the welcome screen as well as start the survey.
        assertTrue(welcome.isFinishing)
        return Robolectric.buildActivity(OnboardingSurveyActivity::class.java,
            AppStart.nextStarted(welcome, OnboardingSurveyActivity::class.java)).setup().get()
    }

    @Test
    fun theSurveyAnswersReachTheBackendAndEndTheOnboarding() {
        val email = "first@onboarding.test"
        val survey = survey(email)
        val start = survey.findViewById<View>(R.id.cvStartButton)
        // Each pair is a dropdown field and the list position to choose in it. The start button is
        // asserted disabled before each answer, so it must stay off until all three are set.
        for ((field, position) in listOf(R.id.actvSurveySize to 2, R.id.actvSurveyRole to 1, R.id.actvSurveyInterest to 0)) {
            assertTrue(!start.isEnabled)
            val answer = survey.findViewById<AutoCompleteTextView>(field)
            answer.showDropDown()
            // AutoCompleteTextView.performCompletion uses listSelection only while the popup is
            // showing, so the test waits for the popup first.
            idleUntil { answer.isPopupShowing }
            answer.listSelection = position
            answer.performCompletion()
            idleUntil { answer.text.isNotEmpty() }
        }
        assertTrue(start.isEnabled)
        start.performClick()
        idleUntil { survey.isFinishing }
        // A null user from Room gives null, which fails the comparison with true just as an unset
        // flag would.
        assertEquals(true, io { UserRepository.instance.getByEmail(email) }?.onboardingDone)
        val profile = AppStart.backendUser(email).profile!!
        // Position 1 of the role list must reach the backend as "Team Manager", and position 0 of
        // the interest list as 9. This ties the dropdown order to the values sent.
        assertEquals("Team Manager", profile.get("role").asString)
        assertEquals(9, profile.get("interest").asInt)
    }

    @Test
    fun skipLeavesTheSurveyWithoutAProfile() {
        val email = "skip@onboarding.test"
        val survey = survey(email)
        survey.findViewById<View>(R.id.btnSkip).performClick()
        idleUntil { survey.isFinishing }
        assertEquals(true, io { UserRepository.instance.getByEmail(email) }?.onboardingDone)
        // Skipping must still set onboardingDone but leave the backend profile null. That
        // separates skipping from answering.
        assertNull(AppStart.backendUser(email).profile)
    }
}
