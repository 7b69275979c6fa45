/*
 * Stores one Room row per thread and signed-in user, holding the ticket state: the pending and
 * closed flags, the assignee columns embedded with an "assignee_" prefix, the tags and the sharing
 * type. Rows are built from an API sharing payload, or as an open, unassigned "inbox" default for
 * a bare thread id. The two flags give a status, and that status gives a label name. save writes
 * the row through the repository on a background coroutine. Tag edits replace the list rather than
 * changing it in place.
 */
package com.teltador.app.apis.model.sharing

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Embedded
import androidx.room.Index
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.ThreadAssignmentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The user_id index supports the foreign key to User, whose rows cascade-delete these.
 */
@Entity(tableName = "thread_assignment", primaryKeys = ["thread_id", "user_id"],
  foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
  indices = [Index(value = ["user_id"], name = "idx_thread_assignment_fk")])
class ThreadAssignment(
  @ColumnInfo(name = "user_id") val userId: String,
  @ColumnInfo(name = "thread_id") val threadId: String,
  @ColumnInfo(name = "is_pending") var isPending: Boolean,
  @ColumnInfo(name = "is_closed") var isClosed: Boolean,
  @Embedded(prefix = "assignee_") var assignee: Assignee?,
  var tags: List<TicketTag>,
  @ColumnInfo(name = "sharing_type") val sharingType: String
) {

  data class SharedThreadIdRealtime(val threadId: String);

  data class ThreadAssignmentRealtime(
    val threadId: String,
    val type: String,
    val assigneeEmail: String?,
    val value: String?
  );

  enum class TicketStatus(val id: String) {
    OPEN("open"),
    PENDING("pending"),
    CLOSED("closed");
  }

  /**
   * Any flag pair other than exactly one set gives OPEN, so pending plus closed together reads as
   * OPEN.
   */
  val currentStatus: TicketStatus
    get() {
      return when {
        isPending && !isClosed -> TicketStatus.PENDING
        !isPending && isClosed -> TicketStatus.CLOSED
        else -> TicketStatus.OPEN
      }
    }

  /**
   * OPEN tickets split into MINE, ASSIGNED or UNASSIGNED by comparing the assignee email with the
   * signed-in user id.
   */
  val ticketingLabelName: String
    get() = when(currentStatus) {
      TicketStatus.OPEN -> {
        if (assignee?.email == Gapi.currentUserId())
          Label.TeltadorLabel.MINE.labelName
        else if (assignee?.email != null)
          Label.TeltadorLabel.ASSIGNED.labelName
        else Label.TeltadorLabel.UNASSIGNED.labelName
      }
      TicketStatus.CLOSED -> Label.TeltadorLabel.CLOSED.labelName
      TicketStatus.PENDING -> Label.TeltadorLabel.PENDING.labelName
    }

  /**
   * Returns at once with the insert still running, so a caller needing the row stored must join
   * the Job.
   */
  fun save(): Job = GlobalScope.launch(Dispatchers.Default) {
    ThreadAssignmentRepository.getInstance().insert(this@ThreadAssignment);
  }

  fun addTag(tag: TicketTag) {
    // A fresh list keeps copies made by clone unaffected; duplicate tags are not filtered.
    this.tags = this.tags.toMutableList().also { it.add(tag) }.toList();
  }

  fun removeTag(tag: TicketTag) {
    // Removes every tag with a matching tagId, not only the first.
    this.tags = this.tags.filter { it.tagId != tag.tagId };
  }

  /**
   * The "inbox" default made by buildFromThreadId is not ticketing.
   */
  fun isTicketing() = listOf("assignment", "both").contains(this.sharingType);

  override fun equals(other: Any?) = (other as? ThreadAssignment)?.hashCode() == hashCode();

  /**
   * sharingType is left out, so rows that differ only in sharing type count as equal.
   */
  override fun hashCode(): Int = Helper.hashCode(this.userId, this.threadId, this.isPending, this.isClosed, this.assignee, this.tags);

  companion object {
    private const val TAG: String = "[ThreadAssignment]";

    fun buildFromPayload(payload: Response.ThreadSharingData): ThreadAssignment? {
      return try {
        val userId = Gapi.currentUserId();
        if (userId != null) ThreadAssignment(
          userId,
          payload.threadId,
          payload.status.isPending == 1,
          payload.status.isClosed == 1,
          Assignee.buildFromPayload(payload.assignee),
          TicketTag.buildFromPayloads(payload.tags),
          payload.sharingType
        ) else null
      } catch (t: Throwable) {
        Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
        // Errors from the assignee or tag builders land here too, dropping the whole assignment.
        null
      }
    }

    fun buildFromThreadId(threadId: String): ThreadAssignment? {
      return Gapi.currentUserId()?.let {
        ThreadAssignment(userId = it, threadId = threadId, isPending = false, isClosed = false, assignee = null, tags = listOf(), sharingType = "inbox")
      }
    }
  }

  /**
   * A shallow copy shares the assignee and the tag list, but addTag and removeTag reassign the
   * list, so tag edits on one copy do not show in the other.
   */
  fun clone() = ThreadAssignment(
    userId = this.userId,
    threadId = this.threadId,
    isPending = this.isPending,
    isClosed = this.isClosed,
    assignee = this.assignee,
    tags = this.tags,
    sharingType = this.sharingType
  );
}
