/*
 * Room access to the cc_bcc_rule table: a LiveData read that re-runs whenever the table changes,
 * plus one-shot suspend reads, bulk upserts and bulk deletes.
 */
package com.teltador.app.database.dao.compose

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.compose.CcBccRule

@Dao
interface CcBccRuleDao {
    @Query("SELECT * FROM cc_bcc_rule")
    fun getAllObservable(): LiveData<List<CcBccRule>>

    @Query("SELECT * FROM cc_bcc_rule")
    suspend fun getAll(): List<CcBccRule>

    /**
     * A rule whose primary key is already stored replaces the old row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rules: List<CcBccRule>)

    @Delete
    suspend fun deleteAll(rules: List<CcBccRule>)
}
