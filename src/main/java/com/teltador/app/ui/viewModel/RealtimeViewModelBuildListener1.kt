package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

inline fun <reified T> RealtimeViewModel.buildListener(
    skipFirstCall: Boolean,
    noinline onChange: (T) -> Unit
): ValueEventListener = object : ValueEventListener {
    // When set, the initial snapshot delivered on registration is ignored
    private var firstCall = skipFirstCall

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (firstCall) {
            firstCall = false
            return
        }
        // Firebase delivers callbacks on the main thread. Parsing moves to a background
        // dispatcher, so onChange also runs off the main thread.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // The reified T keeps generic arguments, e.g. List<Item>, in the token.
                val type = object : TypeToken<T>() {}.type
                // The snapshot's raw maps and lists go through JSON so Gson can build T.
                onChange.invoke(
                    TeltadorGson.instance.gson.fromJson<T>(
                        TeltadorGson.instance.gson.toJson(dataSnapshot.value),
                        type
                    )
                )
            } catch (ex: Throwable) {
                // A bad snapshot is only logged, so later updates still arrive.
                Logger.error("[RealtimeViewModel]", "[:onDataChange] Exception: ${ex.localizedMessage}", ex)
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        Logger.warn("[RealtimeViewModel]", "[:onCancelled] Cancelled: ${databaseError.message}")
    }
}
