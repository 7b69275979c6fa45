package com.teltador.app

import android.os.Looper
import android.view.View
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.activity.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/**
 * Test support: signs [email] in on the login screen (flLogin, answered by the sign-in stand-in's
 * screen) and waits until it is the app's active user; the started screens go to [activities].
 * Signing in a second account keeps the first one on the device.
 */
fun signInOnLoginScreen(email: String, activities: MutableList<ActivityController<*>>) {
    System.setProperty("teltador.signin.account", email)
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().also { activities += it }.get()
    login.findViewById<View>(R.id.flLogin).performClick()
    var request: ShadowActivity.IntentForResult? = null
    idleUntil { request = shadowOf(login).nextStartedActivityForResult; request?.requestCode == Gapi.RC_GOOGLE_PLUS_LOGIN }
    val hub = Robolectric.buildActivity(SignInHubActivity::class.java, request!!.intent).setup().also { activities += it }.get()
    shadowOf(login).receiveResult(request!!.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
    idleUntil { Gapi.currentUserId() == email && Teltador.instance.signInJob?.isCompleted == true &&
        runBlocking { CurrentUserRepository.instance.getCurrentUser()?.email } == email }
}
