/*
 * Listens to a Firebase live feed node and stores each new activity in LiveFeedRepository. Each
 * snapshot value is parsed twice. First the whole value becomes a LiveFeedActivityRealtime, then
 * its nested payload data is parsed into LiveFeedActivityPayloadData. These parts are rebuilt into
 * a LiveFeedActivityResponse, and LiveFeedActivity.buildFromPayload turns that into an entity
 * using the current user id. As with the assignment listener, parsing runs on inlineViewModel's
 * scope and the remaining work runs on viewModel's scope, both on Dispatchers.Default.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.helpers.gson.TeltadorGson
import com.teltador.app.repository.LiveFeedRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LiveFeedRealtimeListener(
   private val skipFirstCall: Boolean,
   private val inlineViewModel: RealtimeViewModel,
   private val viewModel: RealtimeViewModel,
   private val filterUserId: String?
) : ValueEventListener {
   // When set, the initial snapshot delivered on registration is ignored
   private var firstCall: Boolean = skipFirstCall
   /**
    * After the one skipped snapshot, when skipFirstCall is true, every later snapshot is
    * processed.
    */
   override fun onDataChange(dataSnapshot: DataSnapshot) {
      if (!firstCall) {
         inlineViewModel.viewModelScope.launch(Dispatchers.Default) {
            try {
               val type = object : TypeToken<LiveFeedActivity.LiveFeedActivityRealtime>() {}.type
               val json = TeltadorGson.instance.gson.toJson(dataSnapshot.value)
               val payload =
                  TeltadorGson.instance.gson.fromJson<LiveFeedActivity.LiveFeedActivityRealtime?>(
                     json,
                     type
                  )
               // This coroutine has its own try, because exceptions here are not caught by the
               // outer catch of the parsing coroutine.
               viewModel.viewModelScope.launch(Dispatchers.Default) {
                  try {
                     val userId = Gapi.instance.getUserId()
                     // The inner data is parsed before the null checks, and the safe calls let a
                     // null outer payload flow through this step to the checks below.
                     val data = TeltadorGson.instance.gson.fromJson(
                        payload?.payload?.data,
                        Response.LiveFeedActivityPayloadData::class.java
                     )

                     if (payload == null) return@launch
                     if (data == null) return@launch
                     // Without a current user id, buildFromPayload cannot be called, so the
                     // activity is dropped.
                     if (userId == null) return@launch
                     // Compared only when filterUserId is set; a null filter lets every
                     // activity pass.
                     if (filterUserId != null && payload.userId != filterUserId) return@launch

                     // The arguments are positional, so their order must match the
                     // LiveFeedActivityResponse constructor exactly. The last flag is always false
                     // for entries built here.
                     val parsePayload = Response.LiveFeedActivityResponse(
                        payload.activityId,
                        payload.threadId,
                        payload.messageId,
                        payload.userId,
                        payload.type,
                        Response.LiveFeedActivityResponsePayload(
                           data,
                           payload.payload.version
                        ),
                        payload.createdAt,
                        payload.conversationId,
                        payload.conversationItemId,
                        payload.typeId,
                        FirebaseBoolean(false)
                     )

                     // A null result means the response could not be turned into an entity, and
                     // nothing is stored.
                     val activity = LiveFeedActivity.buildFromPayload(userId, parsePayload)
                     if (activity != null) {
                        LiveFeedRepository.instance.insertAll(
                           listOf(activity)
                        )
                     }
                  } catch (e: Throwable) {
                     Logger.error(TAG, "[:startLiveFeedRealtime]", e)
                  }
               }
            } catch (e: Throwable) {
               // Reached only for failures in the first parse, not for failures in the inner
               // coroutine.
               Logger.error(TAG, "[:onDataChange] Exception: ${e.localizedMessage}", e)
            }
         }
      } else {
         firstCall = false
      }
   }


   override fun onCancelled(databaseError: DatabaseError) {
      Logger.warn(TAG, "[:onCancelled] Cancelled: ${databaseError.message}")
   }

   private companion object {
      private const val TAG = "[RealtimeViewModel]"
   }
}
