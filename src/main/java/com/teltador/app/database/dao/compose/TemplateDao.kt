/*
 * Room access to template rows: a lookup by id limited to one user, a read of all rows for every
 * user, and bulk upserts and deletes.
 */
package com.teltador.app.database.dao.compose

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.compose.Template

@Dao
interface TemplateDao {
    /**
     * Limited to userId; null when no such template exists.
     */
    @Query("SELECT * FROM template WHERE id = :id AND user_id = :userId LIMIT 1")
    suspend fun getFromId(id: String, userId: String): Template?

    @Query("SELECT * FROM template")
    suspend fun getAll(): List<Template>

    /**
     * Templates whose primary key already exists replace the stored rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(templates: List<Template>)

    /**
     * Rows are matched by primary key, not by user.
     */
    @Delete
    suspend fun deleteAll(templates: List<Template>)
}
