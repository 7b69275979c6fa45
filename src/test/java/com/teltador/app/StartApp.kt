package com.teltador.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.gmail.GmailServer
import java.io.File

/**
 * The app's start (README "Start"): `mvn -B test -Dtest=StartApp`.
 *
 * Robolectric is the device. This brings up the replacement servers (stubs/servers), launches the launcher activity that the manifest names, created with the
 * manifest's Application, follows the app's own activities it starts (e.g. HomeActivity sends a
 * user with no stored account to LoginActivity), and saves what the last one shows to
 * target/start.png, drawn with Robolectric's native graphics.
 *
 * Its name does not end in "Test", so `mvn test` does not run it.
 * Settings: teltador.start.wait (ms to let the app work after each start, default 3000),
 * teltador.start.screenshot (file, default target/start.png), plus the servers' own properties
 * (backend.seed, teltador.gmail.seed) and teltador.signin.account for the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        startServers()

        val app = RuntimeEnvironment.getApplication()
        var intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("The manifest names no launcher activity")
        var activity: Activity = launch(intent)
        // Follows the activities the app starts, at most a few hops.
        repeat(5) {
            val next = shadowOf(activity).nextStartedActivity
                ?.takeIf { it.component?.packageName == app.packageName } ?: return@repeat
            intent = next
            activity = launch(intent)
        }
        println("[StartApp] shown: ${activity.javaClass.name} (application ${app.javaClass.name})")

        val file = File(System.getProperty("teltador.start.screenshot") ?: "target/start.png")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[StartApp] screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        println("[StartApp] start: ${activityClass.name}")
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        idle(System.getProperty("teltador.start.wait")?.toLong() ?: 3000L)
        return activity
    }

    /** Lets the app's background work finish while the main looper runs what it posts. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The replacement servers on free ports of 127.0.0.1; the app reaches them through
     * teltador.api.url and teltador.gmail.url.
     */
    private fun startServers() {
        // BackendServer.shared starts once and sets teltador.api.url.
        val backend = BackendServer.shared
        System.getProperty("backend.seed")?.let { backend.seed(File(it).readText()) }
        println("[StartApp] backend replacement: ${backend.url}")

        val gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail.url)
        System.getProperty("teltador.gmail.seed")?.let { gmail.seed(File(it)) }
        println("[StartApp] Gmail replacement: ${gmail.url}")
    }
}
