/*
 * Serves as the common base for the app's screens. On creation it checks for app updates,
 * initializes the database and API once per process, and sends the user to the login screen when
 * no stored flag says a user is signed in. It then tries a silent sign-in, either for the user
 * whose email came in the launching intent or for the current user. It watches an offline-mode
 * live data, and when the app comes back online it waits for any running sign-in, retries the
 * silent login and starts the offline action queue worker. Runtime permissions are requested
 * through a suspend function that resumes on the user's answer or after a timeout.
 */
package com.teltador.app.ui.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.service.AppUpdateService
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.liveData.OfflineModeLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

open class BaseActivity : AppCompatActivity() {
    companion object {
        const val TELTADOR_PREFERENCES = "TELTADOR_PREFERENCES"
        const val HAVE_CURRENT_USER_SHARED_PREFERENCES = "HAVE_CURRENT_USER_SHARED_PREFERENCES"

        /**
         * Lives in the companion object, so it is shared by every activity in the process; only
         * the first activity created runs initializeApp.
         */
        var isInitialized = false
        /**
         * Shared across activities and updated only when the observed value differs, so
         * offlineStateChange runs on real transitions only.
         */
        var isOfflineMode = false
        /**
         * The property getter already compiles to a JVM method named isOfflineMode, so this
         * function needs a different JVM name to avoid a signature clash.
         */
        @JvmName("offlineMode") fun isOfflineMode() = isOfflineMode

        fun initializeApp(context: Context) {
            TeltadorDatabase.init(context)
            Teltador.init(context)
        }
    }

    protected var willOpenLoginActivity = false
    /**
     * Pre-incremented in getNextRequestCode, so the first request code handed out is 1.
     */
    private var nextRequestCode = 0
    data class RequestPermission(val requestCode: Int, val permissions: List<String>, val callback: (success: Boolean) -> Unit)
    /**
     * Holds requests waiting for a system result; each one is removed once its result arrives.
     */
    private val mRequestedPermissions = mutableListOf<RequestPermission>()

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUpdateService.checkAppUpdate(this)

        if (!isInitialized) {
            isInitialized = true
            initializeApp(this)
        }

        Helper.setLightStatusBar(window)

        /**
         * LoginActivity is excluded so that it never redirects to itself or attempts a silent
         * login.
         */
        if (this !is LoginActivity) {
            checkIfAnUserAreLogged()

            val userEmail = intent.getStringExtra("userEmail")

            // -1 is the default when the intent carries no notification id, so nothing is
            // cancelled.
            val notificationId = intent.getIntExtra("notificationId", -1)
            if (notificationId != -1) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notificationId)
            }

            if (userEmail == null) {
                trySilentLoginTheCurrentUser()
            } else {
                trySilentLogin(userEmail)
            }
        }

        OfflineModeLiveData.buildLiveData(this).observe(this) { offline ->
            if (isOfflineMode != offline) {
                isOfflineMode = offline
                offlineStateChange(offline)
            }
        }

        Person.localizeMeText(this)
    }

    override fun onStart() {
        // Counted at start, as it is paired with onStop: a pause without a stop counts nothing.
        (application as? TeltadorApplication)?.activityIsResumed()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        AppUpdateService.checkAppUpdateResume(this)
    }

    override fun onStop() {
        (application as? TeltadorApplication)?.activityIsStopped()
        super.onStop()
    }

    /**
     * Runs on GlobalScope, not tied to this activity's lifecycle, and signs in only when a stored
     * current user exists and is not already connected.
     */
    internal fun trySilentLoginTheCurrentUser() = GlobalScope.launch(Dispatchers.Default) {
        val signedUser = CurrentUserRepository.instance.getCurrentUser()

        if (signedUser != null) {
            if (!signedUser.isConnected) {
                signedUser.user?.let { user ->
                    Gapi.silentLogin(user, this@BaseActivity)
                }
            }
        }
    }

    /**
     * Falls back to the current user when the email is not found in the repository.
     */
    private fun trySilentLogin(userEmail: String) = GlobalScope.launch(Dispatchers.Default) {
        val user = UserRepository.instance.getByEmail(userEmail)

        if (user != null) {
            trySilentLogin(user)
        } else {
            trySilentLoginTheCurrentUser()
        }
    }

    protected suspend fun trySilentLogin(user: User): Unit = withContext(Dispatchers.Default) {
        Gapi.silentLogin(user, this@BaseActivity)
    }

    private fun checkIfAnUserAreLogged() {
        val sharedPref = getSharedPreferences(TELTADOR_PREFERENCES, 0)
        if (sharedPref == null || !sharedPref.getBoolean(HAVE_CURRENT_USER_SHARED_PREFERENCES, false)) {
            openLoginPage()
        }
    }

    protected fun openLoginPage() {
        willOpenLoginActivity = true
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing this screen keeps the back button from returning to it without a signed-in
        // user.
        finish()
    }

    @CallSuper
    protected open fun offlineStateChange(isOffline: Boolean) = GlobalScope.launch(Dispatchers.Default) {
        // Going offline needs no work; when coming online, the order matters: wait for any sign-in
        // already running, then finish the silent login, and only then start the queue worker.
        if (isOffline) return@launch
        Gapi.instance.signInJob?.join()
        trySilentLoginTheCurrentUser().join()
        OfflineActionQueue.startWorkerIfRequired(this@BaseActivity)
    }

    internal fun getNextRequestCode() = ++nextRequestCode

    /**
     * Resumes with whichever comes first, the permission callback or the 30-second timeout; both
     * check isActive, so the continuation is resumed at most once.
     */
    suspend fun requestPermission(requestPermissions: Array<String>) = suspendCancellableCoroutine<Boolean> { cont ->
        GlobalScope.launch {
            // The request is started on the main thread, where the pending list is also read in
            // onRequestPermissionsResult.
            withContext(Dispatchers.Main) {
                startRequestPermission(RequestPermission(getNextRequestCode(), requestPermissions.toList()) {
                    if (cont.isActive) {
                        cont.resume(it)
                    }
                })
            }
            // Give up waiting for the user's answer after 30 seconds
            withContext(Dispatchers.Default) {
                delay(30000)
                if (cont.isActive) {
                    cont.resume(false)
                }
            }
        }
    }

    internal fun startRequestPermission(permission: RequestPermission) {
        // Only denied permissions are asked for; for example, if CAMERA and a location permission
        // are requested and CAMERA is already granted, only the location permission goes to the
        // system dialog.
        val permissionsToAsk = permission.permissions.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
        }

        if (permissionsToAsk.isEmpty()) {
            // Nothing to ask, so the callback succeeds at once and the request is never added to
            // the pending list.
            permission.callback(true)
        } else {
            mRequestedPermissions.add(permission)
            ActivityCompat.requestPermissions(this, permissionsToAsk.toTypedArray(), permission.requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with a request code not found in the pending list are ignored.
        mRequestedPermissions.firstOrNull { it.requestCode == requestCode }?.let {
            // Success requires every grant result to be granted. An empty result array, as when the
            // dialog is dismissed, counts as refused.
            it.callback(grantResults.isNotEmpty() && grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED })
            mRequestedPermissions.remove(it)
        }
    }
}
