/*
 * Signs Ann in without fullSignIn and exercises NoteRepository against the shared replacement
 * backend. setUp gets a token from teltadorSignIn, saves the User row directly and sets Teltador's
 * accessToken and userEmail by hand. Each test refetches from the server after a change and then
 * reads Room, so what is asserted is the list the server returns after that change.
 */
package com.teltador.app.repository

import org.robolectric.RuntimeEnvironment
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.stubs.backend.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A note created through NoteRepository is listed back from the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NoteRepositoryBackendTest {

    @Before
    fun setUp() = runBlocking {
        // This seed has only a team and two users, with no plans or settings.
        BackendServer.shared.seed("""{"teams": [{"id": "acme", "admin": "ann@acme.test"}],
            "users": [{"email": "ann@acme.test", "firstName": "Ann", "lastName": "Lee", "team": "acme"},
                      {"email": "bob@acme.test", "firstName": "Bob", "lastName": "Ray", "team": "acme"}]}""")
        val context = RuntimeEnvironment.getApplication()
        TeltadorDatabase.init(context)
        Teltador.init(context)
        val token = UserRepository.instance.teltadorSignIn("code:ann@acme.test")!!
        User("ann@acme.test", "Ann Lee", "", token.firebaseToken, token.accessToken, token.refreshToken,
            token.expires, "Ann", "Lee", false).save()
        Gapi.instance.setUserIdForInstance("ann@acme.test")
        // These two fields are set directly, standing in for what fullSignIn would otherwise set.
        Teltador.instance.accessToken = token.accessToken
        Teltador.instance.userEmail = "ann@acme.test"
    }

    @Test
    fun createdNoteIsListed() = runBlocking {
        NoteRepository.instance.createNote("thread-1", "Call @Bob back", "Invoice", listOf("bob@acme.test"), listOf("bob@acme.test"))
        // The fetch after the create brings the server's note list for thread-1 into Room, where
        // getAllByThreadIds reads it.
        NoteRepository.instance.fetchNotesByThreadId("thread-1")

        val notes = NoteRepository.instance.getAllByThreadIds(listOf("thread-1"))
        assertEquals(listOf("Call @Bob back"), notes?.map { it.body })
    }

    @Test
    fun deletedNoteIsGoneFromTheServer() = runBlocking {
        NoteRepository.instance.createNote("thread-1", "Draft reply", "Invoice", emptyList(), emptyList())
        NoteRepository.instance.fetchNotesByThreadId("thread-1")
        // single() fails the test unless exactly one note for thread-1 is stored at this point.
        val noteId = NoteRepository.instance.getAllByThreadIds(listOf("thread-1"))!!.single().noteId
        // Joining the delete job makes the refetch below run only after the delete has finished.
        NoteRepository.instance.deleteNote("thread-1", noteId).join()
        NoteRepository.instance.fetchNotesByThreadId("thread-1")

        // An empty list is expected, not null: the thread is still queried, but it has no notes
        // left.
        assertEquals(emptyList<String>(), NoteRepository.instance.getAllByThreadIds(listOf("thread-1"))?.map { it.noteId })
    }
}
