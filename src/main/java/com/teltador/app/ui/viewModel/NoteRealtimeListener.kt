/*
 * Mirrors realtime note events from a Firebase value listener into local storage. Each snapshot is
 * parsed into Note.NoteRealtime in one view model's scope. It is then handed to a coroutine in a
 * second scope, which filters it by thread and saves or deletes a note. While firstCall is true,
 * the next event is dropped and the flag is cleared.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.model.user.Note
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.teltador.app.repository.NoteRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoteRealtimeListener(
    /**
     * If the next event is skipped as the initial database state
     */
    private var firstCall: Boolean,
    /**
     * ViewModel whose scope parses the incoming event
     */
    private val inlineViewModel: RealtimeViewModel,
    /**
     * ViewModel whose scope applies the event to the repository
     */
    private val viewModel: RealtimeViewModel,
    /**
     * Thread the events are restricted to, or null for all threads
     */
    private val filterThreadId: String?,
) : ValueEventListener {
    /**
     * Example: built with firstCall true, the first event only clears the flag, and the second
     * event is parsed.
     */
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (!firstCall) {
            inlineViewModel.viewModelScope.launch(Dispatchers.Default) {
                try {
                    val noteRealtimeType = object : TypeToken<Note.NoteRealtime>() {}.type
                    // The snapshot's raw value is serialized back to JSON so that Gson can map it
                    // onto the typed model in one step.
                    val json = TeltadorGson.instance.gson
                        .toJson(dataSnapshot.value)
                    val noteRealtime = TeltadorGson.instance.gson
                        .fromJson<Note.NoteRealtime>(json, noteRealtimeType)

                    viewModel.viewModelScope.launch(Dispatchers.Default) {
                        // With filterThreadId "A", an event for thread "B" is dropped, and a null
                        // parse result is also dropped whenever a filter is set.
                        if (filterThreadId != null && noteRealtime?.threadId != filterThreadId) {
                            return@launch
                        }

                        // Types other than insert and delete fall through and do nothing, as does
                        // a null result when there is no filter.
                        when (noteRealtime?.type) {
                            "insert" -> {
                                Note.buildFromRealtime(noteRealtime)?.save()
                            }
                            "delete" -> {
                                NoteRepository.instance.deleteNoteFromId(noteRealtime.noteId)
                            }
                        }
                    }
                } catch (t : Throwable) {
                    // Failures while converting or parsing the snapshot are logged rather than
                    // rethrown.
                    Logger.error("[RealtimeViewModel]",
                        "[:onDataChange] Exception: ${t.localizedMessage}", t
                    )
                }
            }
        } else {
            // First call corresponds to the current database state and can be ignored.
            firstCall = false
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // Cancellation is only logged, and the listener takes no other action.
        Logger.warn("[RealtimeViewModel]", "[:onCancelled] Cancelled: ${databaseError.message}")
    }
}
