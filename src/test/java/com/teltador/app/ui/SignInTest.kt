/*
 * Tests three flows: signing in from the login screen into Room's repositories, a restart that
 * signs the stored user in silently followed by an account switch from the drawer header, and
 * signing out from the drawer. setUp seeds one team of two users and a plan whose notes feature
 * has limitation 10, with ANN's notes setting off. Results are read from the repository singletons
 * through io, with idleUntil polling wherever a value is written later.
 */
package com.teltador.app.ui

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.user.User
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.PlanRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.AppStart.io
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.activity.LoginActivity
import com.teltador.app.ui.adapter.LabelListAdapter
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From the app's start: sign in, silent login and account switch, sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SignInTest {
    companion object {
        private const val ANN = "ann@signin.test"
        private const val BOB = "bob@signin.test"
    }

    @After
    fun tearDown() = AppStart.release()

    @Before
    fun setUp() {
        AppStart.reset()
        BackendServer.shared.seed("""{"teams": [{"id": "signin", "admin": "$ANN"}],
            "users": [{"email": "$ANN", "firstName": "Ann", "lastName": "Lee", "team": "signin", "plan": "pro",
                       "settings": {"notes": {"enabled": false}}},
                      {"email": "$BOB", "firstName": "Bob", "lastName": "Ray", "team": "signin", "plan": "pro"}],
            "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true, "limitation": 10}]}]}""")
    }

    @Test
    fun signInOnTheLoginScreenEndsOnHomeWithUserPlansSettingsAndTeamStored() {
        val login = AppStart.signInFromLogin(ANN)
        // Home must be the next activity started from the login screen.
        AppStart.nextStarted(login, HomeActivity::class.java)
        // The login screen closes behind the home screen: back does not return to it.
        assertTrue(login.isFinishing)
        // The wait ends when BOB appears among the team members. The other stores are then each
        // read once, without polling.
        idleUntil { io { TeamMemberRepository.instance.getAll() }?.any { it.email == BOB } == true }
        assertEquals(ANN, io { CurrentUserRepository.instance.getCurrentUser() }?.email)
        assertEquals("Ann", io { UserRepository.instance.getByEmail(ANN) }?.firstName)
        // 10 is the seeded limitation of the notes feature in plan pro.
        assertEquals(10, io { PlanRepository.instance.getPlanOfUser("pro") }?.findPlanFeature(Plan.FeatureName.NOTES)?.limitation)
        // The seeded false must come through to Room's settings.
        assertEquals(false, io { SettingsRepository.instance.getOfUserEmail(ANN) }?.firebaseSettings?.notes?.enabled?.value)
    }

    @Test
    fun aSecondStartSignsTheStoredUserInSilentlyAndTheDrawerHeaderSwitchesAccount() {
        val home = AppStart.startSignedIn(ANN)
        // Bob signed in earlier on this device: the sign-in service knows his account and his user
        // is stored beside Ann's.
        System.setProperty("teltador.signin.account", BOB)
        // The property selects the account the sign-in service reports. It is set to BOB only
        // while SignInHubActivity is built, then set back to ANN.
        Robolectric.buildActivity(SignInHubActivity::class.java, Intent(home, SignInHubActivity::class.java)).setup()
        System.setProperty("teltador.signin.account", ANN)
        // Signs BOB in to the backend for tokens and stores him as a second Room user beside ANN.
        val token = io { UserRepository.instance.teltadorSignIn("code:$BOB") }!!
        io { UserRepository.instance.updateOrSave(User(BOB, "Bob Ray", "", token.firebaseToken, token.accessToken,
            token.refreshToken, token.expires, "Bob", "Ray", token.created)) }
        // A second start: no login screen, the stored user is signed in again without a screen.
        Gapi.instance.mCredential = null
        // Empties the queue of started intents read through home before the second start.
        while (shadowOf(home).nextStartedActivity != null) Unit
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The credential alone is not enough: the sign-in job must also be complete before
        // checking that no login screen was started.
        idleUntil { Gapi.instance.hasCredential() && Gapi.instance.signInJob?.isCompleted == true }
        assertTrue(generateSequence { shadowOf(again).nextStartedActivity }.none { it.component?.className == LoginActivity::class.java.name })
        assertEquals(ANN, Gapi.currentUserId())

        // The drawer's header lists both accounts; picking the other one signs it in.
        val labels = home.findViewById<RecyclerView>(R.id.rvLabels)
        // The header, at adapter position 0, must list both stored users before its account
        // spinner is used.
        idleUntil { ((labels.adapter as LabelListAdapter).getItemAtPosition(0) as? com.teltador.app.apis.model.NavBarHeader)?.users?.size == 2 }
        labels.scrollToPosition(0)
        idleUntil { labels.findViewHolderForAdapterPosition(0) != null }
        val accounts = labels.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Spinner>(R.id.spAccounts)
        // The test waits for four spinner entries so the list is filled before position 1 is
        // selected, which is expected to switch to BOB.
        idleUntil { accounts.adapter.count == 4 }
        accounts.setSelection(1)
        idleUntil { io { CurrentUserRepository.instance.getCurrentUser() }?.email == BOB }
        assertEquals(BOB, Gapi.currentUserId())
        // Bob's sign-in ends here, so it stores nothing in the next test's Room.
        idleUntil { Teltador.instance.signInJob?.isCompleted == true && Gapi.instance.signInJob?.isCompleted == true }
    }

    @Test
    fun signOutFromTheDrawerReturnsToTheLoginScreenAndClearsTheUser() {
        val home = AppStart.startSignedIn(ANN)
        // The row is found by the SIGN_OUT name in the drawer and tapped.
        AppStart.clickDrawerRow(home, "SIGN_OUT")

        // Home must start LoginActivity after signing out. The login screen built from that intent
        // supplies the preferences read below.
        val login = Robolectric.buildActivity(LoginActivity::class.java, AppStart.nextStarted(home, LoginActivity::class.java)).setup().get()
        idleUntil { io { UserRepository.instance.getByEmail(ANN) } == null }
        val preferences = login.getSharedPreferences("TELTADOR_PREFERENCES", Context.MODE_PRIVATE)
        // The default is true, so a missing key keeps waiting. Only a stored false ends the wait.
        idleUntil { !preferences.getBoolean("HAVE_CURRENT_USER_SHARED_PREFERENCES", true) }
        assertNull(io { CurrentUserRepository.instance.getCurrentUser() })
    }
}
