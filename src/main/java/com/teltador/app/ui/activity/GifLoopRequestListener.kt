/*
 * Glide request listener that caps a loaded GIF at a single loop and otherwise leaves Glide's
 * default handling in place.
 */
package com.teltador.app.ui.activity

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

// Plays an animated drawable only once
class GifLoopRequestListener : RequestListener<Drawable> {

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // Only a GifDrawable gets the loop count, so the static error image passes through
        // unchanged.
        if (resource is GifDrawable) {
            resource.setLoopCount(1)
        }
        // Returning false lets Glide still put the resource on the target.
        return false
    }

    /**
     * Returning false lets Glide show the error drawable.
     */
    override fun onLoadFailed(
        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
    ): Boolean = false

}
