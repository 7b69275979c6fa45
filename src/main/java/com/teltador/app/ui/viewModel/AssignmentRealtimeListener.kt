/*
 * Listens to a Firebase node and turns each update into a thread assignment, tags or status change
 * on a view model. Each snapshot value is written to JSON with Gson and read back as a
 * ThreadAssignmentRealtime. Parsing runs in a coroutine on inlineViewModel's scope, and the
 * handling runs in a second coroutine on viewModel's scope. Both use Dispatchers.Default, so
 * onDataChange returns right away. A thread id filter and an optional thread preload limit and
 * extend what each update does.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.teltador.app.repository.thread.ThreadRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Parsing stops when inlineViewModel's scope is cancelled, and handling stops when viewModel's
 * scope is cancelled, so the two view models may have different lifetimes.
 */
class AssignmentRealtimeListener(
   private val skipFirstCall: Boolean,
   private val inlineViewModel: RealtimeViewModel,
   private val viewModel: RealtimeViewModel,
   private val filterThreadId: String?,
   private val loadThread: Boolean,
) : ValueEventListener {
   // When set, the initial snapshot delivered on registration is ignored
   private var firstCall = skipFirstCall
   /**
    * firstCall is set to false only on the skipped call, so at most one snapshot is ignored.
    */
   override fun onDataChange(dataSnapshot: DataSnapshot) {
      if (!firstCall) {
         inlineViewModel.viewModelScope.launch(Dispatchers.Default) {
            try {
               val type = object : TypeToken<ThreadAssignment.ThreadAssignmentRealtime>() {}.type
               // A missing or deleted node gives a null value, which becomes JSON null and parses
               // to null, so it is dropped at the realtime null check.
               val json = TeltadorGson.instance.gson.toJson(dataSnapshot.value)
               val realtime = TeltadorGson.instance.gson.fromJson<ThreadAssignment.ThreadAssignmentRealtime?>(
                  json,
                  type
               )
               viewModel.viewModelScope.launch(Dispatchers.Default) {
                  if (realtime == null) return@launch
                  // With filterThreadId "a", an update for thread "b" returns here, and neither a
                  // handler nor a preload runs.
                  if (filterThreadId != null && realtime.threadId != filterThreadId) return@launch
                  // A type string other than these three matches no branch, but the preload below
                  // still runs.
                  when (realtime.type) {
                     "assignment" -> {
                        viewModel.handleAssignmentRealtime(
                           realtime.threadId,
                           realtime.assigneeEmail
                        )
                     }

                     "tags" -> {
                        viewModel.handleTagsRealtime(realtime.threadId, realtime.value)
                     }

                     "status" -> {
                        viewModel.handleStatusRealtime(realtime.threadId, realtime.value)
                     }
                  }
                  if (loadThread) {
                     ThreadRepository.instance.preloadThreadForList(realtime.threadId)
                  }
               }
            } catch (e: Throwable) {
               // This catch covers only parsing. Exceptions thrown inside the inner launched
               // coroutine do not reach it.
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
