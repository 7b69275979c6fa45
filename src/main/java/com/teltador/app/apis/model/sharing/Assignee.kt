/*
 * Holds an assignee's email, first and last name and picture URL, built either from an API
 * thread-assignee payload or by splitting a team member's display name. The Room column names let
 * it be embedded in another entity. Equality goes through hashCode, which uses only the email and
 * the picture URL, so two assignees with different names can compare equal.
 */
package com.teltador.app.apis.model.sharing

import androidx.room.ColumnInfo
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.helpers.Logger

class Assignee(
  val email: String,
  @ColumnInfo(name = "first_name") val firstName: String,
  @ColumnInfo(name = "last_name") val lastName: String,
  @ColumnInfo(name = "picture_url") val pictureUrl: String
) {

  /**
   * Returns false as soon as any one of the four fields is empty.
   */
  fun isValid() = when {
    email.isEmpty() -> false
    firstName.isEmpty() -> false
    lastName.isEmpty() -> false
    pictureUrl.isEmpty() -> false
    else -> true
  }

  fun getDisplayName(): String {
    // One-word team member names give equal first and last names, so "Sam"/"Sam" displays as "Sam"
    // rather than "Sam Sam".
    return if (firstName == lastName) firstName else "${firstName} ${lastName}";
  }

  override fun equals(other: Any?) = (other as? Assignee)?.hashCode() == hashCode();

  /**
   * Sums the email and picture URL hashes; the names take no part in equality.
   */
  override fun hashCode() = this.email.hashCode() + this.pictureUrl.hashCode();

  companion object {
    private const val TAG: String = "[Assignee]";

    fun buildFromPayload(payload: Response.ThreadAssignee?): Assignee? {
      // A null payload gives null, and any throwable raised while reading it is logged and also
      // gives null.
      return try {
        if (payload != null)
          Assignee(
            email = payload.email,
            firstName = payload.firstName,
            lastName = payload.lastName,
            pictureUrl = payload.pictureUrl
          ) else null
      } catch (t: Throwable) {
        Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
        null
      }
    }

    fun buildFromTeamMember(teamMember: TeamMember): Assignee {
      // Takes the first space-separated word of the trimmed name, so "Ana Maria Lopez" gives "Ana"
      // and then a last name of "Maria Lopez", while "Sam" gives "Sam" for both.
      val firstName: String = teamMember.displayName.trim().split(" ").firstOrNull() ?: teamMember.displayName;
      // The last name is whatever remains of the display name once the first word is removed
      val lastName: String = if (firstName != teamMember.displayName) teamMember.displayName.replaceFirst(firstName, "").trim()
      else teamMember.displayName;
      // When the member has no photo URL, a fixed default image URL is used.
      return Assignee(
        email = teamMember.email,
        firstName = firstName,
        lastName = lastName,
        pictureUrl = teamMember.photoUrl ?: "https://teltador.io/assets/logo/color_100.png"
      )
    }
  }

}
