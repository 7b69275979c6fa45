/*
 * Room access to per-shared-label counts: bulk upserts, a one-shot read for a set of
 * shared_label_id values, and LiveData lists for all rows or for one shared label, each re-run
 * when the table changes.
 */
package com.teltador.app.database.dao.labels

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.label.SharedInboxLabelCount

@Dao
interface SharedInboxLabelCountDao {
    /**
     * A count row whose primary key is already stored is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sharedInboxLabelCounts: List<SharedInboxLabelCount>)

    /**
     * Each listed id that has rows adds them to the result; ids with no row add nothing.
     */
    @Query("SELECT * FROM shared_inbox_label_count WHERE shared_label_id  in (:sharedLabelIds)")
    suspend fun getFromSharedLabelIds(sharedLabelIds: List<String>): List<SharedInboxLabelCount>

    @Query("SELECT * FROM shared_inbox_label_count")
    fun getAllObservable(): LiveData<List<SharedInboxLabelCount>>

    /**
     * The single id is bound into the IN clause, so it works as an equality match and can still
     * emit several rows.
     */
    @Query("SELECT * FROM shared_inbox_label_count WHERE shared_label_id  in (:sharedLabelId)")
    fun getBySharedLabelIdObservable(sharedLabelId: String): LiveData<List<SharedInboxLabelCount>>
}
