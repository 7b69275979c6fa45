/*
 * Keeps the local team-member table in step with the server's team list and exposes reads of that
 * table. A single lazily created instance wraps the DAO and runs each database call on the IO
 * dispatcher. fetchTeamMembers downloads the team, adds the current user, drops entries whose
 * display name is "invited" in any case, and inserts the rest. It then deletes stored rows whose
 * email is absent from that new list. Insert and delete failures are logged rather than rethrown.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.user.TeamMemberDao
import com.teltador.app.helpers.Logger
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamMemberRepository private constructor() {
    companion object {
        /* Instance */
        private const val TAG = "[TeamMemberRepository]"
        val instance by lazy { TeamMemberRepository() }
    }

    /**
     * DAO
     */
    private val mTeamMemberDao: TeamMemberDao by lazy { TeltadorDatabase.instance.teamMemberDao() }

    /**
     * Have Team Members
     */
    suspend fun haveTeamMembers(): Boolean {
        return withContext(Dispatchers.IO) {
            // Requires at least two stored rows, so a table holding a single member returns false.
            return@withContext (mTeamMemberDao.teamMembersCount() > 1)
        }
    }

    /**
     * Get All Team Members
     */
    fun getAllObservable(withMe: Boolean = true): LiveData<List<TeamMember>> = liveData(Dispatchers.IO) {
        // emitSource forwards the DAO's LiveData, so observers receive new lists as the table
        // changes rather than a one-time snapshot.
        emitSource(mTeamMemberDao.getAllObservable(withMe))
    }

    /* Get All */
    suspend fun getAll() = withContext(Dispatchers.IO) { mTeamMemberDao.getAll() }
    suspend fun getOfEmailAddress(emailAddress: String) = withContext(Dispatchers.IO) { mTeamMemberDao.getOfEmailAddress(emailAddress) }

    /* Insert Team Members */
    suspend fun insertAll(teamMembers: List<TeamMember>) {
        withContext(Dispatchers.IO) {
            try {
                mTeamMemberDao.insertAll(teamMembers)
            } catch (e: Throwable) {
                // Constraint and cancellation errors are logged as warnings and anything else as
                // an error. None is rethrown, so fetchTeamMembers still goes on to its delete
                // step.
                when (e) {
                    is SQLiteConstraintException ->
                        Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${e.localizedMessage}", e)

                    is CancellationException ->
                        Logger.warn(TAG, "[:insertAll] CancellationException: ${e.localizedMessage}", e)

                    else ->
                        Logger.error(TAG, "[:insertAll] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    /* Delete Team Members */
    suspend fun deleteTeamMembers(teamMembers : List<TeamMember>) {
        withContext(Dispatchers.IO) {
            try {
                // An empty list skips the DAO call entirely.
                if (teamMembers.isNotEmpty()) {
                    mTeamMemberDao.deleteTeamMembers(teamMembers)
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "[:deleteTeamMembers] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    /**
     * Fetch Team Members
     */
    fun fetchTeamMembers(): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            // A null result from fetch ends the job without touching the database.
            val result = Teltador.fetch(
                Endpoints::getTeamDetails,
                true,
                Teltador.instance,
                3,
            ) ?: return@launch
            // Only a response with every field set and a meta code of 200 changes the table. Any
            // other response leaves the stored rows as they were.
            if (result.allFieldAreNotNull()) {
                if (result.meta.code == 200) {
                    val teamMembers = ArrayList<TeamMember>()
                    teamMembers.addAll(TeamMember.buildFromPayloads(result.data))

                    /* Current User */
                    val currentUser = CurrentUserRepository.instance.getCurrentUser()
                    currentUser?.user?.toTeamMember()?.let { teamMembers.add(it) }

                    /* Remove the "Invited" User */
                    val newTeamMembers = teamMembers.filter { teamMember ->
                        return@filter (teamMember.displayName.lowercase(Locale.getDefault()) != "invited")
                    }

                    /* Get Existing Items */
                    val existingItems = getAll() ?: emptyList()

                    /* Filter Out Old Items */
                    val itemsToBeDeleted = existingItems.filter { o ->
                        return@filter (newTeamMembers.firstOrNull { t -> o.email == t.email } == null)
                    }

                    /* Insert Team Members */
                    insertAll(newTeamMembers)

                    /* Delete Non-Active Team Members */
                    deleteTeamMembers(itemsToBeDeleted)
                }
            }
        }
    }

}
