/*
 * Reacts to realtime-database snapshots of a shared thread id. Each snapshot is parsed into
 * SharedThreadIdRealtime, and when it matches the expected thread a ThreadAssignment is recorded
 * and the thread can be preloaded. Parsing runs in viewModel's scope and the repository work runs
 * in a second coroutine in threadModel's scope, so clearing either view model stops only its own
 * part. When skipFirstCall is true the first snapshot only clears the flag.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SharedThreadIdValueListener(
    private val skipFirstCall: Boolean,
    private val viewModel: RealtimeViewModel,
    private val threadModel: RealtimeViewModel,
    private val threadId: String?,
    private val loadThread: Boolean,
) : ValueEventListener {
    /**
     * Only onDataChange reads and clears this, so after the first snapshot it stays false.
     */
    private var firstCall = skipFirstCall

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The initial snapshot is ignored when skipFirstCall was requested
        if (!firstCall) {
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                try {
                    val sharedThreadIdType =
                        SharedThreadIdRealtimeTypeToken().type
                    val sharedThreadIdRealtime: ThreadAssignment.SharedThreadIdRealtime? =
                        TeltadorGson.instance.gson
                            .fromJson(TeltadorGson.instance.gson.toJson(dataSnapshot.value), sharedThreadIdType)

                    // This launch is not awaited. Errors raised inside it go through threadModel's
                    // scope and do not reach the catch below.
                    threadModel.viewModelScope.launch(Dispatchers.Default) {
                        // A null result, such as from a snapshot with no value, ends the coroutine
                        // without writing anything.
                        if (sharedThreadIdRealtime == null) {
                            return@launch
                        }
                        // A null threadId accepts any thread. Otherwise the ids must be equal, so
                        // an expected "a" and a received "b" does nothing.
                        val allowed = threadId == null
                                || sharedThreadIdRealtime.threadId == threadId
                        if (allowed) {
                            val assignment = ThreadAssignment.buildFromThreadId(
                                sharedThreadIdRealtime.threadId
                            )
                            // When buildFromThreadId returns null, no assignment is inserted, but
                            // the preload below can still run.
                            assignment?.let {
                                ThreadAssignmentRepository.getInstance().insertIfDontExist(assignment)
                            }
                            if (loadThread) {
                                ThreadRepository.instance.preloadThreadForList(sharedThreadIdRealtime.threadId)
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    Logger.error(
                        "[RealtimeViewModel]",
                        "[:onDataChange] Exception: ${throwable.localizedMessage}", throwable
                    )
                }
            }
        } else {
            firstCall = false
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // Cancellation is only logged, and the listener stays as it is.
        Logger.warn("[RealtimeViewModel]", """[:onCancelled] Cancelled: ${databaseError.message}""")
    }
}
