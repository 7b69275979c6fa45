// Stands in for Tracker of Google Analytics for Android (play-services-analytics): keeps the
// screen name and hands each screen-view hit's screen name to its GoogleAnalytics.
package com.google.android.gms.analytics

class Tracker internal constructor(private val analytics: GoogleAnalytics) {
    private var screenName: String? = null

    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    fun send(params: Map<String, String>) {
        if (params["&t"] == "screenview") screenName?.let { analytics.screens.add(it) }
    }
}
