/*
 * Room access to sequence rows: a lookup by sequence_id limited to one user, unfiltered observed
 * and one-shot lists, and replace-on-conflict inserts and bulk deletes.
 */
package com.teltador.app.database.dao.compose

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.compose.Sequence

@Dao
interface SequenceDao {
    /**
     * Limited to one user; null when absent.
     */
    @Query("SELECT * FROM sequence WHERE sequence_id = :sequenceId AND user_id = :userId LIMIT 1")
    suspend fun getById(sequenceId: String, userId: String): Sequence?

    @Query("SELECT * FROM sequence")
    fun getAllObservable(): LiveData<List<Sequence>>

    /**
     * Returns the sequences of every user, unlike getById.
     */
    @Query("SELECT * FROM sequence")
    suspend fun getAll(): List<Sequence>

    /**
     * Both insert methods overwrite a stored row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(sequence: Sequence)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sequences: List<Sequence>)

    /**
     * Rows are matched by primary key; entries with no stored row delete nothing.
     */
    @Delete
    suspend fun deleteAll(sequences: List<Sequence>)
}
