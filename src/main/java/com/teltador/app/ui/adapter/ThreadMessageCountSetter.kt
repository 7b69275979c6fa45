/*
 * Writes the message count into the row's tvNumberSender text. For example, 4 becomes "4". If that
 * view is absent, nothing is set.
 */
package com.teltador.app.ui.adapter

import android.view.View
import android.widget.TextView
import com.teltador.app.R

internal class ThreadMessageCountSetter(
    private val view: View,
    private val numberOfMessage: Int
) : () -> Unit {

    override fun invoke() {
        view.findViewById<TextView>(R.id.tvNumberSender)?.text = numberOfMessage.toString()
    }

}
