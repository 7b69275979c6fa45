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

    @Query("SELECT * FROM label WHERE labelId = :labelId LIMIT 1")
    suspend fun getByLabelId(labelId: String): Label?

    @Query("SELECT * FROM label WHERE labelId IN (:labelIds)")
    suspend fun getByLabelIds(labelIds: List<String>): List<Label>

    @Query("SELECT * FROM label WHERE userId = :userId")
    suspend fun getAllOfUser(userId: String): List<Label>

    /**
     * Filters only on the name, not the user, so when several users' labels are stored any
     * matching row may come back.
     */
    @Query("SELECT * FROM label WHERE labelName = :labelName LIMIT 1")
    suspend fun getByLabelName(labelName: String): Label?

    @Query("SELECT * FROM label WHERE sharedLabelId = :sharedLabelId LIMIT 1")
    suspend fun getBySharedLabelId(sharedLabelId: String): Label?

    @Query("SELECT * FROM label")
    suspend fun getAll(): List<Label>

    @Query("SELECT labelId FROM label")
    suspend fun getAllLabelIds(): List<String>

    @Query("SELECT * FROM label ORDER BY labelOrder ASC")
    fun getAllObservable(): LiveData<List<Label>>

    /**
     * Only labels with a sharedLabelId, in labelOrder; re-emits on any change to the label table.
     */
    @Query("SELECT * FROM label WHERE sharedLabelId IS NOT NULL ORDER BY labelOrder ASC")
    fun getAllSharedLabelsObservable(): LiveData<List<Label>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(label: Label)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(labels: List<Label>)

    /**
     * Rows are matched by primary key; labels not yet stored are not inserted.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(labels: List<Label>)

    @Delete
    suspend fun deleteLabels(labels: List<Label>)

    @Query("DELETE FROM label WHERE labelId = :labelId")
    suspend fun deleteLabelId(labelId: String)
}
