/*
 * Loads a thread row's sender picture from the thread's image URL into ivSenderImage. It passes
 * Helper.loadImage a drawable built from the sender's email and display name as the third
 * argument.
 */
package com.teltador.app.ui.adapter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.teltador.app.R
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Avatar
import com.teltador.app.helpers.Helper

internal class ThreadAvatarLoader(
    private val context: Context,
    private val thread: Thread,
    private val sender: Person,
    private val view: View
) : () -> Unit {

    override fun invoke() {
        // The avatar bitmap is built on every invoke, before loadImage runs, whatever the URL
        // holds.
        Helper.loadImage(
            context,
            thread.imageUrl,
            BitmapDrawable(context.resources, Avatar(sender.email, sender.displayName).build()),
            view.findViewById<ImageView>(R.id.ivSenderImage)
        )
    }

}
