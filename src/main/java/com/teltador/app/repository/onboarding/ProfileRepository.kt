/*
 * Sends onboarding profile data and analytics ids to the backend through Teltador.call on the
 * Default dispatcher. Both methods pass an endpoint reference, the shared Teltador.instance and a
 * spread argument array, wait for sign-in and allow three retries.
 */
package com.teltador.app.repository.onboarding

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileRepository private constructor() {

    companion object {
        private const val TAG: String = "[ProfileRepository]"

        /**
         * Created lazily on first access; the private constructor makes this the only way to get
         * an instance.
         */
        val instance: ProfileRepository by lazy {
            ProfileRepository()
        }
    }

    /**
     * Put profile.
     *
     * @param size        the size
     * @param role        the role
     * @param interest    the interest
     * @param gsuiteAdmin the gsuite admin
     * @return the API call result
     */
    suspend fun putProfile(size: String, role: String, interest: Int, gsuiteAdmin: Boolean): Any? {
        // Runs off the caller's dispatcher and returns whatever Teltador.call returns.
        return withContext(Dispatchers.Default) {
            Teltador.call(Endpoints::putProfile, Teltador.instance,
                *arrayOf(Request.PutProfileBody(size, role, interest, gsuiteAdmin)), awaitSignIn = true, retryLeft = 3)
        }
    }

    suspend fun sentProfileAnalytics(analyticsId: ProfileAnalyticsType): Any? {
        return withContext(Dispatchers.Default) {
            // Only the enum's id string is passed, not the enum constant itself.
            Teltador.call(Endpoints::sentProfileAnalytics, Teltador.instance,
                *arrayOf(analyticsId.id), awaitSignIn = true, retryLeft = 3)
        }
    }

    /**
     * Each constant holds the fixed id that sentProfileAnalytics sends.
     */
    enum class ProfileAnalyticsType(val id: String) {
        WELCOME("000009445136"),
        SURVEY("000009444165")
    }
}
