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

    @Query("SELECT * from user")
    fun getAllObservable(withMe: Boolean): LiveData<List<TeamMember>>

    /**
     * Leaves out members whose userId equals the current user's email.
     */
    @Query("SELECT * from user WHERE userId NOT IN (SELECT email from currentUser)")
    suspend fun getAll(): List<TeamMember>

    /**
     * Returns null when no member has this address.
     */
    @Query("SELECT * FROM user WHERE email=:emailAddress")
    suspend fun getOfEmailAddress(emailAddress: String): TeamMember?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(teamMembers: List<TeamMember>)

    @Delete
    suspend fun deleteTeamMembers(teamMembers: List<TeamMember>)

    /**
     * Counts every row in user, with no currentUser filter.
     */
    @Query("SELECT COUNT(*) from user")
    suspend fun teamMembersCount(): Int
}
