/*
 * Signs a seeded user in against the shared replacement backend, then checks that each part
 * fullSignIn stores in Room can be read back through its repository. setUp seeds the backend,
 * initializes the database and Teltador singletons and empties Room. The test then exchanges a
 * code for a token, names the user for Gapi and runs fullSignIn. It waits on Teltador's signInJob
 * and polls for the team before asserting.
 */
package com.teltador.app.repository

import org.robolectric.RuntimeEnvironment
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.TeltadorSignIn
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.stubs.backend.BackendServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The backend half of sign-in: UserRepository.teltadorSignIn, then TeltadorSignIn.fullSignIn stores the
 * user, its detail, plans, settings and team in Room, all from the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackendSignInTest {

    @Before
    fun setUp() {
        // Ann is acme's admin, on plan pro, with notes disabled in her settings; Bob is the only
        // other member. "plans" and "meetingPlans" both carry a pro entry, and the test expects
        // the features of both (NOTES and MEETING_TYPE) on the one stored plan.
        BackendServer.shared.seed("""{
            "teams": [{"id": "acme", "admin": "ann@acme.test"}],
            "users": [{"email": "ann@acme.test", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro",
                       "settings": {"notes": {"enabled": false}}},
                      {"email": "bob@acme.test", "firstName": "Bob", "lastName": "Ray", "team": "acme", "plan": "pro"}],
            "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true, "limitation": 10}]}],
            "meetingPlans": [{"name": "pro", "features": [{"name": "meetingType", "hasAccess": true}]}]}""")
        // Both singletons are initialized before the clear below, which goes through
        // TeltadorDatabase.instance.
        val context = RuntimeEnvironment.getApplication()
        TeltadorDatabase.init(context)
        Teltador.init(context)
        // Room outlives a test in Robolectric's sandbox: a known e-mail would only get its token refreshed.
        runBlocking(Dispatchers.IO) { TeltadorDatabase.instance.clearAllTables() }
    }

    @Test
    fun fullSignInStoresUserDetailPlansSettingsAndTeam() = runBlocking(Dispatchers.IO) {
        // The e-mail is passed behind a "code:" prefix as the sign-in code; a null token fails the
        // test at the !!.
        val token = UserRepository.instance.teltadorSignIn("code:ann@acme.test")!!
        Gapi.instance.setUserIdForInstance("ann@acme.test")
        TeltadorSignIn.instance.fullSignIn(
            User("ann@acme.test", "Ann Lee", "", token.firebaseToken, token.accessToken, token.refreshToken,
                token.expires, "Ann", "Lee", token.created)
        )
        // The !! requires fullSignIn to have set signInJob; joining it lets the user, plan and
        // settings writes finish before the reads.
        Teltador.instance.signInJob!!.join()
        // The team is fetched by a job of its own.
        repeat(50) { if (TeamMemberRepository.instance.getAll()?.any { it.email == "bob@acme.test" } != true) delay(100) }

        assertEquals(token.accessToken, UserRepository.instance.getByEmail("ann@acme.test")?.accessToken)
        // The admin read from the current user's detail is the "admin" of the seeded team.
        assertEquals("ann@acme.test", CurrentUserRepository.instance.getCurrentUser()?.user?.detail?.admin)
        val plan = PlanRepository.instance.getPlanOfUser("pro")
        assertNotNull(plan?.findPlanFeature(Plan.FeatureName.NOTES))
        assertNotNull(plan?.findPlanFeature(Plan.FeatureName.MEETING_TYPE))
        // The seeded notes.enabled false comes back wrapped, so the comparison reads its .value.
        assertEquals(false, SettingsRepository.instance.getOfUserEmail("ann@acme.test")?.firebaseSettings?.notes?.enabled?.value)
        // Ann is filtered out, so the list holds only the other seeded member.
        assertEquals(listOf("bob@acme.test"), TeamMemberRepository.instance.getAll()?.map { it.email }?.filter { it != "ann@acme.test" })
    }
}
