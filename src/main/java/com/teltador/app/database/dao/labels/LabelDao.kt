/*
 * Room access to label rows. Reads find labels by label_id, name, shared_label_id or user_id, or
 * return all rows or only their ids. Two LiveData lists sorted by the order column re-run on every
 * change to the table, one of them limited to shared labels. Writes insert or update in bulk with
 * replace-on-conflict, and delete either by entity or by label_id.
 */
package com.teltador.app.database.dao.labels

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.teltador.app.apis.model.label.Label

@Dao
interface LabelDao {

    /**
     * Returns null when no label has the id.
     */
    @Query("SELECT * FROM label WHERE label_id = :labelId LIMIT 1")
    suspend fun getByLabelId(labelId: String): Label?

    @Query("SELECT * FROM label WHERE label_id IN (:labelIds)")
    suspend fun getByLabelIds(labelIds: List<String>): List<Label>

    /**
     * Filters by user_id; all other reads here span every user.
     */
    @Query("SELECT * FROM label WHERE user_id = :userId")
    suspend fun getAllOfUser(userId: String): List<Label>

    /**
     * Names must match exactly; if several labels share a name, LIMIT 1 returns only one of them.
     */
    @Query("SELECT * FROM label WHERE name = :labelName LIMIT 1")
    suspend fun getByLabelName(labelName: String): Label?

    @Query("SELECT * FROM label WHERE shared_label_id = :sharedLabelId LIMIT 1")
    suspend fun getBySharedLabelId(sharedLabelId: String): Label?

    @Query("SELECT * FROM label")
    suspend fun getAll(): List<Label>

    /**
     * Loads only the id column, which costs less than getAll when callers only need ids.
     */
    @Query("SELECT label_id FROM label")
    suspend fun getAllLabelIds(): List<String>

    /**
     * order sits in backquotes because it is an SQL keyword; without them the query would not
     * parse.
     */
    @Query("SELECT * FROM label ORDER BY `order` ASC")
    fun getAllObservable(): LiveData<List<Label>>

    /**
     * Only labels with a shared_label_id, in `order`; re-emits on any change to the label table.
     */
    @Query("SELECT * FROM label WHERE shared_label_id IS NOT NULL ORDER BY `order` ASC")
    fun getAllSharedLabelsObservable(): LiveData<List<Label>>

    /**
     * Both insert methods replace any stored label with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(label: Label)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(labels: List<Label>)

    /**
     * Rows are matched by primary key, so labels that are not yet stored are not added by this
     * call.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(labels: List<Label>)

    /**
     * Removes the given labels by primary key; deleteLabelId below does the same when the caller
     * has only the id.
     */
    @Delete
    suspend fun deleteLabels(labels: List<Label>)

    @Query("DELETE FROM label WHERE label_id = :labelId")
    suspend fun deleteLabelId(labelId: String)
}
