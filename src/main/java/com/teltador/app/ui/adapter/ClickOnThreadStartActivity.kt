/*
 * Launches the thread's intent with the animated transition, but just when the context is a
 * HomeActivity. Other contexts leave the call without effect.
 */
package com.teltador.app.ui.adapter

import android.content.Context
import android.content.Intent
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.ui.activity.HomeActivity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.clickOnThreadStartActivity(context: Context, intent: Intent) {
    if (context is HomeActivity) {
        context.startAnimatedActivity(intent)
    }
}
