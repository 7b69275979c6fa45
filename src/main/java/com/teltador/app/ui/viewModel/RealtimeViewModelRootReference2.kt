package com.teltador.app.ui.viewModel

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * A single lazy delegate backs this extension, so every RealtimeViewModel shares one reference.
 */
val RealtimeViewModel.rootReference: DatabaseReference by lazy {
    FirebaseDatabase.getInstance().reference
}
