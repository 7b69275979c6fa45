/*
 * Stores a Room row saying that an email address is part of a shared thread, as seen by the
 * signed-in user. Rows are keyed by user, email and thread together and are deleted along with
 * their parent User. They are built from API payloads, with the user id taken from
 * Gapi.currentUserId rather than from the payload.
 */
package com.teltador.app.apis.model.sharing

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger

@Entity(tableName = "shared_email_user", primaryKeys = ["user_id", "user_email", "thread_id"],
  foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)])
class SharedEmailUser(
  @ColumnInfo(name = "user_id") val userId: String,
  @ColumnInfo(name = "user_email") val userEmail: String,
  @ColumnInfo(name = "thread_id") val threadId: String,
  @ColumnInfo(name = "is_owner") val isOwner: Boolean
) {

  companion object {
    private const val TAG: String = "[SharedEmailUser]";

    fun buildFromPayload(
      payload: Response.SharedEmailUser,
      threadId: String
    ): SharedEmailUser? {
      return try {
        // With no signed-in user id there is no row to key, so null is returned.
        val userId = Gapi.currentUserId();
        if (userId != null) SharedEmailUser(userId, payload.userEmail, threadId, payload.isOwner.value) else null;
      } catch (t: Throwable) {
        Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
        null
      }
    }

    /**
     * Null results are dropped, so the list can be shorter than the payloads; an empty input gives
     * an empty list.
     */
    fun buildFromPayloads(
      payloads: List<Response.SharedEmailUser>,
      threadId: String
    ): List<SharedEmailUser> {
      val shareEmailUsers: MutableList<SharedEmailUser> = mutableListOf();
      payloads.forEach {
        val shareEmailUser = this.buildFromPayload(it, threadId);
        shareEmailUser?.let { shareEmailUsers.add(it) };
      }
      return shareEmailUsers.toList();
    }
  }

}
