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
     * Returns null when no draft has this uuid.
     */
    @Query("SELECT * FROM draft WHERE uuid = :uuid LIMIT 1")
    suspend fun getByUuid(uuid: String): Draft?

    @Query("SELECT * FROM draft WHERE draftId = :draftId LIMIT 1")
    suspend fun getByDraftId(draftId: String): Draft?

    @Query("SELECT * FROM draft WHERE uuid = :uuid LIMIT 1")
    fun getByUuidObservable(uuid: String): LiveData<Draft?>

    /**
     * The uuid argument is compared with tinyUuid, not uuid, and only drafts of the given user are
     * removed.
     */
    @Query("DELETE FROM draft WHERE tinyUuid = :uuid AND userId = :userId")
    suspend fun delete(userId: String, uuid: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(draft: Draft)
}
