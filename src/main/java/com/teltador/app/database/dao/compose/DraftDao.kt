/*
 * Room access to stored drafts: reads and observation by uuid, a lookup by draft_id limited to the
 * current user's rows, a delete limited to one user, and saves that overwrite on conflict.
 */
package com.teltador.app.database.dao.compose

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.compose.Draft

@Dao
interface DraftDao {
    /**
     * Unlike getByDraftId, this lookup is not limited to any user; it returns null when no row has
     * the uuid.
     */
    @Query("SELECT * FROM draft WHERE uuid = :uuid")
    suspend fun getByUuid(uuid: String): Draft?

    /**
     * Only drafts of the current user.
     */
    @Query("SELECT d.* FROM draft d JOIN current_user c on c.email = d.user_id WHERE d.draft_id = :draftId")
    suspend fun getByDraftId(draftId: String): Draft?

    @Query("SELECT * FROM draft WHERE uuid = :uuid")
    fun getByUuidObservable(uuid: String): LiveData<Draft?>

    /**
     * Only the draft of the given user is removed.
     */
    @Query("DELETE FROM draft WHERE user_id = :userId AND uuid = :uuid")
    suspend fun delete(userId: String, uuid: String)

    /**
     * A draft whose primary key is already stored replaces the whole row, so one call covers both
     * first save and later edits.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(draft: Draft)
}
