/*
 * Runs the backend client end to end. setUp reseeds the shared replacement server and then
 * initializes the database and the client. Each test first signs in through UserRepository, which
 * leaves the token and email on Teltador.instance, and then calls endpoints through Teltador.fetch
 * or Teltador.call.
 */
package com.teltador.app.apis.api

import org.robolectric.RuntimeEnvironment
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.repository.UserRepository
import com.teltador.stubs.backend.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's backend client (Teltador, Endpoints, TeltadorInterceptor) against the replacement
 * server over https on 127.0.0.1, trusting only the certificates pinned from assets/certs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeltadorBackendTest {

    /**
     * One server shared with everything else in the process that reads BackendServer.shared; setUp
     * seeds it again before every test.
     */
    private val server = BackendServer.shared

    @Before
    fun setUp() {
        // Seeds one user on plan pro, plus a pro plan whose only feature is meetingType, the name
        // the first test reads back.
        server.seed("""{"users": [{"email": "ann@acme.test", "firstName": "Ann", "lastName": "Lee", "plan": "pro"}],
            "meetingPlans": [{"name": "pro", "features": [{"name": "meetingType", "hasAccess": true}]}]}""")
        val context = RuntimeEnvironment.getApplication()
        TeltadorDatabase.init(context)
        Teltador.init(context)
    }

    /**
     * The !! fails the test when sign-in yields no token. The token and email set on
     * Teltador.instance are what later calls go out with.
     */
    private suspend fun signIn(email: String): Response.TeltadorToken =
        UserRepository.instance.teltadorSignIn("code:$email")!!.also {
            Teltador.instance.accessToken = it.accessToken
            Teltador.instance.userEmail = email
        }

    @Test
    fun signedInCallsReachMonolithAndMeetingService() = runBlocking {
        signIn("ann@acme.test")
        assertEquals("Ann", Teltador.fetch(Endpoints::getUserDetail)?.data?.firstName)
        // /meeting/v1/ is reached only through the interceptor's rewrite of the base URL.
        assertEquals("meetingType", Teltador.fetch(Endpoints::fetchMeetingPlans)?.data?.single()?.features?.single()?.name)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val token = signIn("ann@acme.test")
        // Saves the user with the tokens sign-in returned, so a refresh token is stored by the
        // time the server starts rejecting the access token.
        User("ann@acme.test", "Ann Lee", "", token.firebaseToken, token.accessToken, token.refreshToken, token.expires, "Ann", "Lee", false).save()
        // From here the access token is refused, so the email below comes back only if the client
        // obtains a new token and repeats the call.
        server.state.expireAccessTokens("ann@acme.test")
        assertEquals("ann@acme.test", Teltador.fetch(Endpoints::getUserDetail)?.data?.email)
    }

    @Test
    fun instanceForAnotherUserTrustsThePinnedServer() = runBlocking {
        val token = signIn("ann@acme.test")
        val user = User("ann@acme.test", "Ann Lee", "", token.firebaseToken, token.accessToken, token.refreshToken, token.expires, "Ann", "Lee", false)
        val other = Teltador.createInstanceService(user)!!
        // With retryLeft = 0 and awaitSignIn = false, the new instance's first request has to
        // succeed on its own; a null answer fails the test.
        assertNotNull(Teltador.call(Endpoints::getNotes, other, "thread-1", awaitSignIn = false, retryLeft = 0))
    }
}
