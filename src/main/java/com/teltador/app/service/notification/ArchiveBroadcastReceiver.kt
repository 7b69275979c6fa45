package com.teltador.app.service.notification

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.label.Label
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.thread.ThreadRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Archives a thread from a notification action by removing its INBOX label.
 */
class ArchiveBroadcastReceiver : BroadcastReceiver() {
	companion object {
		private const val TAG = "[ArchiveBroadcastReceiver]"
	}

	override fun onReceive(c: Context?, i: Intent?) {
		// Runs on Default, not the main thread, because login and the thread lookup are slow. The
		// broadcast is kept open until the work ends, so the process is not dropped before it.
		val pendingResult = goAsync()
		GlobalScope.launch(Dispatchers.Default) {
			val context = c ?: return@launch
			val intent = i ?: return@launch

			try {
				TeltadorDatabase.init(context)
				Teltador.init(context)

				val userEmail = intent.getStringExtra("userEmail") ?: return@launch
				val threadId = intent.getStringExtra("threadId") ?: return@launch
				// -1 means there is no notification to cancel.
				val notificationId = intent.getIntExtra("notificationId", -1)

				// The notification is cancelled before login and lookup, so it is dismissed even
				// if archiving fails.
				if (notificationId != -1) {
					(context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notificationId)
				}

				// A separate instance for the push's account, so the app's signed-in user stays the same.
				val gapi = Gapi.startInstanceFor(userEmail, context) ?: return@launch

				// An empty threadId still cancels the notification and logs in, but archives
				// nothing.
				if (threadId.isEmpty()) return@launch

				val thread = ThreadRepository.instance.getById(threadId, userEmail) ?: return@launch

				ThreadRepository.instance.modifyLabelIds(listOf(thread), emptyList(), listOf(Label.LabelSystem.INBOX.id), false, gapi)
			} catch (e: Throwable) {
				return@launch Logger.error(TAG, "[:onReceive] Exception: ${e.localizedMessage}")
			}
		}.invokeOnCompletion { pendingResult?.finish() }
	}
}
