package com.teltador.app.database.dao.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.user.TeamMember

@Dao
interface TeamMemberDao {

    /**
     * Without withMe, the current user's own member row is left out.
     */
    @Query("SELECT * FROM team_member WHERE :withMe OR email_address NOT IN (SELECT email FROM current_user)")
    fun getAllObservable(withMe: Boolean): LiveData<List<TeamMember>>

    /**
     * Leaves out the member whose address is the current user's email.
     */
    @Query("SELECT * FROM team_member WHERE email_address NOT IN (SELECT email FROM current_user)")
    suspend fun getAll(): List<TeamMember>

    /**
     * Returns null when no member has this address.
     */
    @Query("SELECT * FROM team_member WHERE email_address=:emailAddress")
    suspend fun getOfEmailAddress(emailAddress: String): TeamMember?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(teamMembers: List<TeamMember>)

    @Delete
    suspend fun deleteTeamMembers(teamMembers: List<TeamMember>)

    /**
     * Counts every row in team_member, with no current_user filter.
     */
    @Query("SELECT COUNT(*) FROM team_member")
    suspend fun teamMembersCount(): Int
}
