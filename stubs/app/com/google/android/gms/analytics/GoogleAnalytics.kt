// Stands in for GoogleAnalytics of Google Analytics for Android (play-services-analytics), which
// is not served here: one per application, it keeps the screen names of the screen views its
// trackers were sent, in order, so a run can read them (screens).
package com.google.android.gms.analytics

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class GoogleAnalytics private constructor(private val context: Context) {
    val screens: MutableList<String> = CopyOnWriteArrayList()

    fun newTracker(configResId: Int): Tracker = Tracker(this)

    companion object {
        private var instance: GoogleAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GoogleAnalytics {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: GoogleAnalytics(app).also { instance = it }
        }
    }
}
