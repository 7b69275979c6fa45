/*
 * Starts an activity with a scene transition that animates each given view toward the shared
 * element named with it.
 */
package com.teltador.app.helpers.extension

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.util.Pair
import android.view.View

fun Activity.startAnimatedActivity(intent: Intent, vararg sharedElements: Pair<View, String>) {
    val options =
        ActivityOptions.makeSceneTransitionAnimation(this, *sharedElements)
    startActivity(intent, options.toBundle())
}
