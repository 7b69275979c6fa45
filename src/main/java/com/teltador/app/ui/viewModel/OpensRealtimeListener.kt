/*
 * Mirrors realtime open-tracking events from a Firebase value listener into the opens repository.
 * The snapshot is parsed into Response.TrackOpens in one view model's scope. A coroutine in a
 * second scope then filters it by thread, builds at most one Open, stores it, and asks the avatars
 * repository to fetch avatars for it. While firstCall is true, the next event is skipped and the
 * flag is cleared.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.teltador.app.repository.AvatarsRepository
import com.teltador.app.repository.thread.OpensRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OpensRealtimeListener(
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
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (!firstCall) {
            // Parsing runs on the default dispatcher inside inlineViewModel's scope, so this work
            // is cancelled when that view model is cleared.
            inlineViewModel.viewModelScope.launch(Dispatchers.Default) {
                try {
                    val trackOpenRealtimeType = object : TypeToken<Response.TrackOpens>() {}.type
                    val json = TeltadorGson.instance.gson
                        .toJson(dataSnapshot.value)
                    val trackOpenRealtime = TeltadorGson.instance.gson
                        .fromJson<Response.TrackOpens>(json, trackOpenRealtimeType)

                    viewModel.viewModelScope.launch(Dispatchers.Default) {
                        // Processing stops on a null parse result, and with filterThreadId "A" an
                        // event for thread "B" is also dropped.
                        if (trackOpenRealtime == null || (filterThreadId != null && trackOpenRealtime.threadId != filterThreadId)) {
                            return@launch
                        }

                        // listOfNotNull yields an empty list when buildFromPayload returns null,
                        // and a one-element list otherwise.
                        val opens = listOfNotNull(Open.buildFromPayload(trackOpenRealtime))

                        // The open is stored right away, before the avatar fetch is requested.
                        OpensRepository.instance.insertAll(opens)

                        AvatarsRepository.instance
                            .fetchAvatarsFromOpens(opens) {
                                OpensRepository.instance.insertAll(opens)
                            }
                    }
                } catch (t : Throwable) {
                    Logger.error(
                        "[RealtimeViewModel]", "[:onDataChange] Exception: ${t.localizedMessage}", t
                    )
                }
            }
        } else {
            // First call corresponds to the current database state and can be ignored.
            firstCall = false
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // Cancellation is only logged.
        Logger.warn("[RealtimeViewModel]", "[:onCancelled] Cancelled: ${databaseError.message}")
    }
}
