/*
 * Registers and removes this device's push registration token with the backend for each signed-in
 * account. Saving sends the token with the "android" platform name, waits for sign-in and allows
 * three retries. Deleting targets one account, makes one attempt and returns null when no token or
 * service is available. The refresh walks the stored users one at a time, saving the token and
 * then refreshing settings.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.service.notification.NotificationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationRepository private constructor() {
    companion object {
        val instance: NotificationRepository by lazy { NotificationRepository() }

        private const val TAG = "[NotificationRepository]"
        private const val PLATFORM_NAME = "android"
    }

    /**
     * The default sends through the current service; the refresh passes a service built for each
     * user.
     */
    suspend fun saveRegistrationToken(registrationToken: String, teltadorInstance: Teltador = Teltador.instance) =
        withContext(Dispatchers.Default) {
            return@withContext Teltador.call(
                Endpoints::setRegistrationToken,
                teltadorInstance,
                Request.RegistrationTokenBody(registrationToken, PLATFORM_NAME),
                awaitSignIn = true,
                retryLeft = 3
            )
        }

    suspend fun deleteRegistrationToken(userEmail: String) = withContext(Dispatchers.Default) {
        val registrationToken =
            NotificationService.getRegistrationToken() ?: return@withContext null

        val registrationTokenBody = Request.RegistrationTokenBody(registrationToken, PLATFORM_NAME)

        // Reuse the current service when the user is the signed-in account
        val teltadorService = if (Gapi.instance.userId == userEmail) {
            Teltador.instance
        } else {
            // The elvis applies to the whole if expression, so a null from either branch ends the
            // call with null.
            Teltador.createInstanceService(userEmail)
        } ?: return@withContext null

        return@withContext Teltador.call(
            Endpoints::deleteRegistrationToken,
            teltadorService,
            registrationTokenBody,
            awaitSignIn = false,
            retryLeft = 0
        )
    }

    /**
     * Runs detached on GlobalScope; the returned Job lets callers wait or cancel. The argument
     * takes precedence over the stored token, and the work stops if neither exists.
     */
    fun refreshRegistrationTokenForAllUser(newRegistrationToken: String? = null): Job = GlobalScope.launch(Dispatchers.Default) {
        val registrationToken = newRegistrationToken ?: NotificationService.getRegistrationToken() ?: return@launch

        UserRepository.instance.getAll().forEach {
            // Users for whom no service can be built are skipped.
            Teltador.createInstanceService(it)?.let { teltadorService ->
                saveRegistrationToken(registrationToken, teltadorService)

                UserRepository.instance.refreshSettings(teltadorService)
            }
        }
    }
}
