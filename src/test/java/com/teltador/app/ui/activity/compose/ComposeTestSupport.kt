package com.teltador.app.ui.activity.compose

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.PlanRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.ui.activity.BaseActivity
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.gmail.GmailServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.jsoup.Jsoup
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import com.teltador.app.R
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import java.util.Base64

/**
 * Stands in for the editor page's JavaScript, which Robolectric's WebView does not run: the body
 * is the #teltador_message element of the last page loaded, read back by getContentOfWebView's
 * script (JSON-encoded base64, as a device answers) and changed by insertAtCursor, and the page
 * reports itself loaded after the load call returns, as a device does.
 */
@Implements(WebView::class)
class EditorWebViewShadow : ShadowWebView() {
    var body = ""

    @Implementation
    public override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        body = Jsoup.parse(data ?: "").getElementById("teltador_message")?.html() ?: ""
        Handler(Looper.getMainLooper()).post { performSuccessfulPageLoadClientCallbacks() }
    }

    @Implementation
    public override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        callback?.onReceiveValue("\"" + Base64.getEncoder().encodeToString(body.toByteArray()) + "\"")
    }

    @Implementation
    public override fun loadUrl(url: String?) {
        super.loadUrl(url)
        // insertAtCursor("...") with no selection puts the data at the top of the message.
        Regex("^javascript:insertAtCursor\\(\"(.*)\"\\);$", RegexOption.DOT_MATCHES_ALL).find(url ?: "")?.let {
            val data = it.groupValues[1].replace("\\r", "\r").replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\")
            body = "<span>$data</span>$body"
        }
    }
}

/** The replacement servers and a signed-in account, as the sign-in job leaves them. */
object ComposeTestSupport {
    private var previousGmailUrl: String? = null

    /** Room emptied, both replacements seeded (a fresh Gmail one) and [email] signed in. */
    fun start(email: String, gmailSeed: String, backendSeed: String): GmailServer {
        val context = RuntimeEnvironment.getApplication()
        previousGmailUrl = System.getProperty("teltador.gmail.url")
        val gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail.url)
        gmail.seed(gmailSeed)
        BackendServer.shared.seed(backendSeed)
        Thread { runCatching { TeltadorDatabase.init(context); TeltadorDatabase.instance.clearAllTables() } }.apply { start(); join() }
        BaseActivity.isOfflineMode = false
        // A device being tapped on is in touch mode: a view that clears its focus does not pull it back.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        background { signInNow(context, email) }
        return gmail
    }

    fun stop(gmail: GmailServer) {
        gmail.stop()
        previousGmailUrl?.let { System.setProperty("teltador.gmail.url", it) } ?: System.clearProperty("teltador.gmail.url")
    }

    private suspend fun signInNow(context: Context, email: String) {
        online(context)
        System.setProperty("teltador.signin.account", email)
        // Google sign-in records the account as granted to the app once the user has picked it.
        context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
            .putStringSet("granted", setOf(email)).putString("default", email).commit()
        BaseActivity.initializeApp(context)
        val token = UserRepository.instance.teltadorSignIn("code:$email")!!
        val user = User(email, email.substringBefore("@"), "", token.firebaseToken, token.accessToken, token.refreshToken,
            token.expires, email.substringBefore("@"), "", token.created)
        user.save()
        CurrentUserRepository.instance.setCurrentUser(user)
        Teltador.instance.accessToken = user.accessToken
        Teltador.instance.userEmail = email
        Gapi.instance.silentLogin(user, context, false)
        Gapi.instance.signInJob?.join()
        UserRepository.instance.fetchUserDetail(false)
        PlanRepository.instance.fetchPlans(false)
        SettingsRepository.instance.fetchSettings(false)
        context.getSharedPreferences(BaseActivity.TELTADOR_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(BaseActivity.HAVE_CURRENT_USER_SHARED_PREFERENCES, true).commit()
    }

    /** A device on a connected, validated network, as WorkManager's network constraint asks. */
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /** Picks [file] with the attachment button, as the documents app returns it. */
    fun attach(activity: ComposeActivity, file: android.net.Uri) {
        activity.findViewById<android.view.View>(R.id.iMenuIconAttachment).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(file))
        waitFor { activity.findViewById<com.teltador.app.ui.components.AttachmentList>(R.id.alAttachments).attachments?.size == 1 }
    }

    /** The editor's body as the page holds it. */
    fun body(activity: Activity): String = Shadow.extract<EditorWebViewShadow>(activity.findViewById(R.id.mwvBody)).body

    /** Runs [block] off the main thread (the app's suspend calls hop to it) while the main looper turns. */
    fun background(block: suspend () -> Unit) {
        val job = GlobalScope.async(Dispatchers.Default) { block() }
        waitFor(60_000) { job.isCompleted }
        runBlocking { job.await() }
    }

    /** Runs the main looper until [done] holds, letting background work go on meanwhile. */
    fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Virtual time moves on too, for what the app posts with a delay (WorkManager's delays).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
