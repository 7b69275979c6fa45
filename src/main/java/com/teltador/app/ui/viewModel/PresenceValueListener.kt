/*
 * Turns each realtime-database snapshot of presence entries into a list of PresenceRealtime and
 * passes it to onChange. Gson parses the snapshot as a map keyed by string. Parsing runs on a
 * single-thread dispatcher inside the view model's scope, so no new parsing starts once that view
 * model is cleared. When skipFirstCall is true the first snapshot only clears the flag. Failures
 * are logged and not rethrown.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PresenceValueListener(
    private val skipFirstCall: Boolean,
    private val viewModel: RealtimeViewModel,
    private val onChange: (List<PresenceRealtime>) -> Unit
) : ValueEventListener {
    /**
     * Only onDataChange reads and clears this, so after the first snapshot it stays false.
     */
    private var firstCall = skipFirstCall
    // One snapshot at a time, in the order they came: each holds the whole presence list, so an
    // older one decoded last would undo a newer one.
    private val decoding = Dispatchers.Default.limitedParallelism(1)

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The initial snapshot is ignored when skipFirstCall was requested
        if (!firstCall) {
            viewModel.viewModelScope.launch(decoding) {
                try {
                    val mapType =
                        PresenceRealtimeTypeToken().type
                    // The value is written to JSON and read back so that Gson can turn Firebase's
                    // untyped maps into typed objects.
                    val users: Map<String, PresenceRealtime>? = TeltadorGson.instance.gson
                        .fromJson(TeltadorGson.instance.gson.toJson(dataSnapshot.value), mapType)

                    // A null map gives an empty list, and the map keys are dropped. onChange is
                    // called on the decoding thread, not the main thread.
                    onChange(users?.map { it.value } ?: emptyList<PresenceRealtime>())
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
