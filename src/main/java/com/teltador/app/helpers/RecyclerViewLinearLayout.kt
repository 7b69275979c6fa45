/*
 * Supplies a LinearLayoutManager that stops an IndexOutOfBoundsException during layout from
 * crashing the app, and reports it through Logger.error instead.
 */
package com.teltador.app.helpers

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Catches the java.lang.IndexOutOfBoundsException RecyclerView can throw while laying out its children.
class RecyclerViewLinearLayout(val context: Context) : LinearLayoutManager(context) {

    companion object {
        private const val TAG = "[RecyclerViewLinearLayout]"
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (exception: IndexOutOfBoundsException) {
            Logger.error(TAG, "[:onLayoutChildren] ${exception.localizedMessage}", exception)
        }
    }
}
