// Stands in for HitBuilders of Google Analytics for Android (play-services-analytics): builds
// the parameter map of a screen-view hit.
package com.google.android.gms.analytics

class HitBuilders {
    class ScreenViewBuilder {
        fun build(): Map<String, String> = mapOf("&t" to "screenview")
    }
}
