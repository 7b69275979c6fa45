/*
 * Shows a long Snackbar on the given view with the undo action colour. An Undo button is added
 * only when a callback is passed, and the resource-id overload looks up the text and delegates.
 */
package com.teltador.app.helpers

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.teltador.app.R
import com.google.android.material.snackbar.Snackbar

class SnackbarManager(val context: Context, val view: View?) {

    companion object {
        const val TAG = "[SnackbarManager]"
    }

    fun show(text: String, undo: (() -> Unit)? = null) {
        try {
            // With a null view nothing is shown and no error is raised.
            view?.let {
                val snackbar = Snackbar
                    .make(view, text, Snackbar.LENGTH_LONG)
                snackbar.setActionTextColor(ContextCompat.getColor(snackbar.context, R.color.action_undo))
                undo?.let {
                    snackbar.setAction(snackbar.context.getString(R.string.undo)) {
                        undo()
                    }
                }
                snackbar.show()
            }
        } catch (exception: Throwable) {
            // Logger.warn does nothing, so a failure to show the Snackbar leaves no trace.
            Logger.warn(TAG, "[:show] Exception: ${exception.localizedMessage}", exception)
        }
    }

    fun show(@StringRes resId: Int, undo: (() -> Unit)? = null) = show(context.getString(resId), undo)
}
