/*
 * Receives push messages from Firebase Cloud Messaging, shows them as grouped system notifications
 * while the app is in the background, and prefetches the related thread data. Each data message is
 * turned into a NotificationPayload through Gson. sendNotification then posts one notification
 * and, per account and type, an InboxStyle summary whose lines pile up in inboxStyles for as long
 * as this service instance lives. Tapping, archiving and replying go through PendingIntents whose
 * request codes derive from the notification id. Whether or not anything is shown, preLoadingDatas
 * starts a coroutine that initialises storage and fetches notes, opens or the full thread,
 * depending on the type. The companion's isInBackground follows the process lifecycle and decides
 * both whether to notify and whether a new token triggers database setup.
 */
package com.teltador.app.service.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.bumptech.glide.Glide
import com.teltador.app.R
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.NotificationRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.thread.OpensRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.util.HashMap
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NotificationService : FirebaseMessagingService(), LifecycleObserver {
    /**
     * Set once the channel is registered so later notifications skip the call. It is per service
     * instance, so a new instance registers again, and below Android O it stays false because the
     * method returns first.
     */
    private var channelCreated: Boolean = false
    /**
     * One InboxStyle per typeNotId (account plus type). Each notification appends a line and
     * nothing here removes entries, so a summary lists every message of that kind received by this
     * instance.
     */
    private var inboxStyles = HashMap<Int, NotificationCompat.InboxStyle>()

    companion object {
        private const val TAG = "[NotificationService]"

        // Shared by every instance. onCreate seeds it and the ON_STOP/ON_START handlers keep it
        // current. It gates showing notifications and database setup in onNewToken, and its
        // inverse is passed to fetchFullThread.
        var isInBackground = true

        private const val CHANNEL_ID = "teltador_notification_channel_id"

        // For these types the notification id is the hash of the payload JSON, so an identical
        // payload arriving again replaces the earlier notification instead of stacking a second
        // one.
        private val uniqueNotificationTypes: List<String> = listOf(TypeNotification.NEW_EMAIL.tag, TypeNotification.NEW_ASSIGNED.tag, TypeNotification.NEW_UNASSIGNED.tag)

        // Suspends until the Firebase token task completes. A failed task is logged and resumes
        // with null instead of throwing; so is a process without a Firebase app (no Firebase
        // configuration is bundled), where getInstance throws.
        suspend fun getRegistrationToken(): String? {
            val messaging = try {
                FirebaseMessaging.getInstance()
            } catch (e: IllegalStateException) {
                Logger.error(TAG, "Exception: $e")
                return null
            }
            return suspendCancellableCoroutine { cont ->
                messaging.token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Logger.error(TAG, "Exception: ${task.exception}")
                        cont.resume(null)
                    } else {
                        cont.resume(task.result)
                    }
                }
            }
        }

        // Gson fills these fields by matching the keys of the message's data map to the property
        // names; for example, a "threadId" key sets threadId.
        data class NotificationPayload(
                val title: String,
                val body: String,
                val icon: String,
                val tag: String,
                val threadId: String,
                val messageId: String,
                val typeNotif: String,
                val email: String
        )
    }

    /**
     * tag is the string compared with the payload's typeNotif. CAMPAIGNS and KANBAN match no
     * branch below, so, like any unknown type, they get the conversation tab, a random id and no
     * preloading.
     */
    enum class TypeNotification(val tag: String) {
        NEW_EMAIL("newEmail"),
        TRACKING("tracking"),
        NOTES("notes"),
        CAMPAIGNS("campaigns"),
        NEW_UNASSIGNED("newUnassigned"),
        NEW_ASSIGNED("newAssigned"),
        KANBAN("kanban")
    }

    override fun onCreate() {
        super.onCreate()

        // Background means the process lifecycle has not reached STARTED, so no activity of the
        // app is started; the observer registered next keeps the flag in step from then on.
        isInBackground = !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onDestroy() {
        // Detaches from the process-wide lifecycle so it stops calling into this destroyed
        // service.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        super.onDestroy()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isInBackground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isInBackground = false
    }

    /**
     * Registers the new token for every stored account. When the app is in the background, the
     * database and API clients are initialised first, before the repository call.
     */
    override fun onNewToken(registrationToken: String) {
        if (isInBackground) {
            this.initializeDatabase()
        }

        NotificationRepository.instance.refreshRegistrationTokenForAllUser(registrationToken)
    }

    private fun initializeDatabase() {
        // Runs from onNewToken and again at the start of every preload coroutine, so these init
        // calls happen repeatedly over the service's life.
        applicationContext?.let { context ->
            TeltadorDatabase.init(context)
            Teltador.init(context)
        }
    }

    private fun createNotificationChannel() {
        if (this.channelCreated == true || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // If the system service is unavailable, channelCreated stays false and the next
        // notification tries again.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, applicationContext.getString(R.string.teltador_notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
            )
            this.channelCreated = true
        }
    }

    /**
     * FCM hands data messages over as a string map. It is serialised to JSON and parsed back to
     * get the typed payload, and the same JSON string later serves as the identity hash for the
     * unique types.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val payload = remoteMessage.data

            if (payload.isNotEmpty()) {
                val payloadString = Gson().toJson(remoteMessage.data)

                if (payloadString != null) {
                    val notificationPayload = Gson().fromJson<NotificationPayload>(payloadString, NotificationPayload::class.java)

                    if (notificationPayload != null) {
                        // In the foreground nothing is posted; only the preload below runs.
                        if (NotificationService.isInBackground) {
                            sendNotification(notificationPayload, payloadString)
                        }

                        // The returned Job is not awaited, so this method returns while the fetch
                        // continues.
                        preLoadingDatas(notificationPayload.email, notificationPayload.typeNotif, notificationPayload.threadId)
                    }
                }
            }
        } catch (exception: Throwable) {
            Logger.error(NotificationService.TAG, "[:onMessageReceived] Exception: ${exception.localizedMessage}")
        }
    }

    private fun sendNotification(notificationPayload: NotificationPayload, jsonPayload: String) {
        val notId: Int
        val typeNotId = notificationPayload.email.hashCode() + notificationPayload.typeNotif.hashCode()

        this@NotificationService.createNotificationChannel()

        if (NotificationService.uniqueNotificationTypes.contains(notificationPayload.typeNotif)) {
            notId = jsonPayload.hashCode()
        } else {
            notId = UUID.randomUUID().toString().hashCode()
        }

        val tag = notificationPayload.email + notificationPayload.typeNotif

        val title = Helper.fromHtml(notificationPayload.title)
        // Newlines are turned into <br> so line breaks are kept when the body is read as HTML,
        // where a plain newline counts as whitespace.
        val body = Helper.fromHtml(notificationPayload.body.replace("\n", "<br>"))
        val emailUser = notificationPayload.email

        var existedTypeNotif = true
        var inboxStyle = this@NotificationService.inboxStyles[typeNotId]
        if (inboxStyle == null) {
            existedTypeNotif = false
            inboxStyle = NotificationCompat.InboxStyle()
                    .setSummaryText(emailUser)
            this@NotificationService.inboxStyles[typeNotId] = inboxStyle
        }

        // Example: title "Hi" and body "there" give "Hi there", and the span 0..2 colours only the
        // title white in the inbox line.
        val spannable = SpannableString("${title} ${body}")

        spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, title?.length ?: 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )
        inboxStyle!!.addLine(spannable)

        // submit starts the load and returns a future; get blocks the calling thread for up to 60
        // seconds, and any failure or timeout just leaves out the large icon.
        val iconTarget = Glide.with(this@NotificationService)
                .asBitmap()
                .load("${Helper.fromHtml(notificationPayload.icon)}")
                .timeout(60 * 1000)
                .submit()
        val icon = try {
            iconTarget.get()
        } catch (exception: Throwable) {
            Logger.warn(NotificationService.TAG, "[:sendNotification.glide] Exception: ${exception.localizedMessage}")

            null
        }

        val notificationBuilder = NotificationCompat.Builder(this@NotificationService, CHANNEL_ID)
                .setGroup(tag)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(
                        NotificationCompat.BigTextStyle()
                                .bigText(body)
                                .setSummaryText(emailUser)
                )
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(this@NotificationService.buildPendingIntent(notId, notificationPayload))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this@NotificationService, R.color.teltador_red))
                .setSmallIcon(R.drawable.ic_small_notification)

        if (icon != null) {
            notificationBuilder.setLargeIcon(this@NotificationService.getRoundedCornerBitmap(icon))
        }
        // Safe to release here because the builder holds the new rounded bitmap, not Glide's
        // original.
        Glide.with(this@NotificationService).clear(iconTarget)

        // Only new-email notifications get Archive and Reply, each a separate PendingIntent
        // derived from notId.
        if (notificationPayload.typeNotif == TypeNotification.NEW_EMAIL.tag) {
            notificationBuilder.addAction(
                    0,
                    this@NotificationService.getString(R.string.archive),
                    this@NotificationService.buildArchiveIntent(notId, notificationPayload)
            )
            notificationBuilder.addAction(0, this@NotificationService.getString(R.string.reply), this@NotificationService.buildReplyIntent(notId, notificationPayload))
        }

        // The summary shares the group tag, shows the accumulated inbox lines and opens the
        // conversation using typeNotId as its request code.
        val groupNotificationBuilder = NotificationCompat.Builder(this@NotificationService, CHANNEL_ID)
                .setGroup(tag)
                .setContentText(emailUser)
                .setStyle(inboxStyle)
                .setGroupSummary(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(this@NotificationService.buildPendingIntent(typeNotId, notificationPayload))
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(this@NotificationService, R.color.teltador_red))
                .setSmallIcon(R.drawable.ic_small_notification)

        val notificationManager = NotificationManagerCompat.from(this@NotificationService)

        notificationManager.notify(notId, notificationBuilder.build())
        // The group summary is only posted once an earlier notification of this type exists
        if (existedTypeNotif) {
            notificationManager.notify(typeNotId, groupNotificationBuilder.build())
        }
    }

    /**
     * Android treats intents that differ only in extras as the same PendingIntent, so
     * notificationId as request code keeps each notification's thread and tab apart. The flags
     * start ConversationActivity on a fresh task.
     */
    private fun buildPendingIntent(notificationId: Int, payload: NotificationPayload): PendingIntent {
        val resultIntent = Intent(this, ConversationActivity::class.java)
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        resultIntent.putExtra("isLaunch", true)
        resultIntent.putExtra("userEmail", payload.email)
        resultIntent.putExtra("threadId", payload.threadId)

        val currentTab: ConversationActivity.TabType
        // Example: "tracking" opens ACTIVITY_STREAM, "notes" opens NOTES, and assigned, unassigned
        // or any other type opens CONVERSATION.
        when {
            payload.typeNotif == NotificationService.TypeNotification.NEW_ASSIGNED.tag || payload.typeNotif == NotificationService.TypeNotification.NEW_UNASSIGNED.tag -> {
                currentTab = ConversationActivity.TabType.CONVERSATION
            }
            payload.typeNotif == NotificationService.TypeNotification.TRACKING.tag -> {
                currentTab = ConversationActivity.TabType.ACTIVITY_STREAM
            }
            payload.typeNotif == NotificationService.TypeNotification.NOTES.tag -> {
                currentTab = ConversationActivity.TabType.NOTES
            }
            else -> {
                currentTab = ConversationActivity.TabType.CONVERSATION
            }
        }
        resultIntent.putExtra("currentTab", currentTab.id)

        // FLAG_IMMUTABLE only exists from API 23. ONE_SHOT lets each PendingIntent fire once.
        val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            resultIntent,
            PendingIntent.FLAG_ONE_SHOT or immutableFlag
        )

        return resultPendingIntent
    }

    private fun buildArchiveIntent(notificationId: Int, payload: NotificationPayload): PendingIntent {
        val resultIntent = Intent(this, ArchiveBroadcastReceiver::class.java)
        resultIntent.putExtra("userEmail", payload.email)
        resultIntent.putExtra("threadId", payload.threadId)
        resultIntent.putExtra("notificationId", notificationId)

        val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The constant added to notificationId keeps this request code apart from the content
        // intent built with the same id; the sum wraps on overflow.
        return PendingIntent.getBroadcast(
            this,
            -748101438 + notificationId,
            resultIntent,
            PendingIntent.FLAG_ONE_SHOT or immutableFlag
        )
    }

    private fun buildReplyIntent(notificationId: Int, payload: NotificationPayload): PendingIntent {
        val resultIntent = Intent(this, ComposeActivity::class.java)
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        resultIntent.putExtra("isLaunch", true)
        resultIntent.putExtra("userEmail", payload.email)
        resultIntent.putExtra("threadId", payload.threadId)
        resultIntent.putExtra("messageId", payload.messageId)
        resultIntent.putExtra("isReply", true)
        // Opens the composer as a reply-all to messageId in that thread, carrying the notification
        // id along.
        resultIntent.putExtra("isReplyAll", true)
        resultIntent.putExtra("notificationId", notificationId)

        val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // A different constant from the archive intent keeps this request code apart from both
        // other intents for the same notId.
        return PendingIntent.getActivity(
            this,
            108401386 + notificationId,
            resultIntent,
            PendingIntent.FLAG_ONE_SHOT or immutableFlag
        )
    }

    private fun getRoundedCornerBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        // The radius far exceeds any icon side, so the canvas scales it down to fit: a square
        // bitmap becomes a circle and other sizes a stadium shape.
        val roundPx = 10000f

        paint.isAntiAlias = true
        // Starts from fully transparent pixels so everything outside the mask stays clear.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        // SRC_IN draws the source only where the rounded mask is already opaque, cutting the
        // bitmap to that shape.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    private fun preLoadingDatas(userEmail: String, typeNotif: String, threadId: String): Job {
        // GlobalScope ties the work to no lifecycle, so it can keep running after the service is
        // destroyed. Errors are caught inside and logged with the account, type and thread.
        return GlobalScope.launch(Dispatchers.Default) {
            try {
                this@NotificationService.initializeDatabase()

                // Notes and tracking fetch their own data and then the thread; new, assigned and
                // unassigned fetch only the thread; other types fetch nothing.
                if (typeNotif == NotificationService.TypeNotification.NOTES.tag) {
                    this@NotificationService.preLoadNotes(userEmail, threadId)
                } else if (typeNotif == NotificationService.TypeNotification.TRACKING.tag) {
                    this@NotificationService.preLoadOpens(userEmail, threadId)
                } else if (typeNotif == NotificationService.TypeNotification.NEW_EMAIL.tag || typeNotif == NotificationService.TypeNotification.NEW_UNASSIGNED.tag || typeNotif == NotificationService.TypeNotification.NEW_ASSIGNED.tag) {
                    this@NotificationService.preLoadMessages(userEmail, threadId)
                }
            } catch (exception: Throwable) {
                Logger.error(NotificationService.TAG, "[:preLoadingDatas] User: ${userEmail}, type ${typeNotif}, threadId: ${threadId} Exception: ${exception.localizedMessage}", exception)
            }
        }
    }

    private suspend fun preLoadNotes(userEmail: String, threadId: String): Thread? {
        return withContext(Dispatchers.Default) {
            val appSettings = SettingsRepository.instance.getOfUserEmail(userEmail)

            if (appSettings != null) {
                // Notes are fetched only when settings exist for the account, the plan includes
                // NOTES and the Firebase notes setting is enabled; a null enabled counts as off.
                if (Plan.featureEnable(Plan.FeatureName.NOTES, userEmail)){
                    appSettings.firebaseSettings.notes?.let { notesFirebaseSettings ->
                        if (notesFirebaseSettings.enabled?.value == true) {
                            NoteRepository.instance.fetchNotesByThreadId(threadId, userEmail)
                        }
                    }
                }
            }

            // Runs even when the notes fetch was skipped, and its Thread becomes this method's
            // result.
            this@NotificationService.preLoadMessages(userEmail, threadId)
        }
    }

    private suspend fun preLoadOpens(userEmail: String, threadId: String): Thread? {
        return withContext(Dispatchers.Default) {
            // Fetches the thread's opens first, then the thread itself.
            OpensRepository.instance.fetchAllOpensByThreadId(threadId, userEmail)

            this@NotificationService.preLoadMessages(userEmail, threadId)
        }
    }

    private suspend fun preLoadMessages(userEmail: String, threadId: String): Thread? {
        return withContext(Dispatchers.Default) {
            // Returns null when there is no application context or Gapi gives no instance for the
            // account. Otherwise the full thread is fetched, with true passed while the app is in
            // the foreground.
            val context = applicationContext ?: return@withContext null
            val gapi = Gapi.startInstanceFor(userEmail, context) ?: return@withContext null

            ThreadRepository.instance.fetchFullThread(threadId, !NotificationService.isInBackground, gapi)
        }
    }
}
