package com.teltador.app.ui.viewModel

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keyed by reference, so a second attach overwrites the stored entry while both listeners stay
 * registered.
 */
suspend fun RealtimeViewModel.attachListener(reference: DatabaseReference, listener: ValueEventListener) {
    withContext(Dispatchers.IO) {
        reference.addValueEventListener(listener)
        mRealtimes[reference] = listener
    }
}
