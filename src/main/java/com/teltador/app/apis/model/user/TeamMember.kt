/*
 * Room entity for a team member saved under the signed-in user. Its key is the user id plus the
 * email, and its rows are deleted along with the owning User row. The companion builds instances
 * from API payloads and gives each one the current user id rather than anything from the payload.
 * An instance can become an Assignee or be duplicated with copy, and both equality and the list
 * identifier come from summed hash codes.
 */
package com.teltador.app.apis.model.user

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.sharing.Assignee
import com.teltador.app.helpers.Logger

@Entity(tableName = "team_member", primaryKeys = ["user_id", "email_address"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)])
class TeamMember(
    @ColumnInfo(name = "user_id") val userId : String,
    @ColumnInfo(name = "display_name") val displayName : String,
    @ColumnInfo(name = "email_address") val email: String,
    @ColumnInfo(name = "photo_url") var photoUrl: String?,
    val role : String
    ) : BaseListItem() {

    /**
     * This flag is not stored by Room, so a loaded row starts unselected, yet it still counts in
     * hashCode and equals, so toggling it changes equality.
     */
    @Ignore var isSelected : Boolean = false

    fun toAssignee() : Assignee {

        return Assignee.buildFromTeamMember(this)

    }

    /**
     * isSelected is not a constructor parameter, so it is copied over by hand; without that step a
     * selected member's copy would not equal the original.
     */
    override fun copy(): TeamMember {
        val teamMember = TeamMember(userId, displayName, email, photoUrl, role)
        teamMember.isSelected = isSelected
        return teamMember
    }

    override val identifier: Int get() {
        // This sums the hashes of the two primary key columns, and the Int sum wraps around on
        // overflow.
        return userId.hashCode() + email.hashCode()
    }

    /**
     * Members are equal when their summed hashCode values match; any argument that is not a
     * TeamMember, null included, yields false.
     */
    override fun equals(other: Any?): Boolean {
        val otherModel = other as? TeamMember
        return otherModel?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {

        // A null photoUrl adds 0, since Kotlin's hashCode on a null reference returns 0.
        return super.hashCode() +
                userId.hashCode() +
                displayName.hashCode() +
                email.hashCode() +
                photoUrl.hashCode() +
                role.hashCode() +
                isSelected.hashCode()

    }

    override fun toString(): String {
        return this.displayName
    }

    companion object {
        private const val TAG = "[TeamMember]"

        fun buildFromPayload(payload : Response.TeamMember) : TeamMember? {

            try {

                // With no signed-in user id the payload is dropped and null is returned.
                val currentUserId = Gapi.currentUserId() ?: return null

                return TeamMember(
                    currentUserId,
                    payload.displayName,
                    payload.email,
                    payload.photoURL,
                    payload.role
                )

            } catch (t: Throwable) {
                // Any throwable is logged together with the payload and turned into null, so one
                // bad entry does not stop buildFromPayloads.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
                return null
            }

        }

        fun buildFromPayloads(payloads : List<Response.TeamMember>) : List<TeamMember> {

            val results = ArrayList<TeamMember>()

            for (payload in payloads) {
                // Payloads that build to null are skipped, so the result can be shorter than the
                // input, and an empty input gives an empty list.
                val model = buildFromPayload(payload) ?: continue
                results.add(model)
            }

            return results

        }
    }

}
