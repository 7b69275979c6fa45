/*
 * Room access to recipient rows: a lookup by email, an observed list in rowid order, and upserts
 * of one or many rows.
 */
package com.teltador.app.database.dao.compose

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.compose.Recipient

@Dao
interface RecipientDao {
    /**
     * When several rows share the email, LIMIT 1 returns only one of them; null when none match.
     */
    @Query("SELECT * FROM recipient WHERE email = :email LIMIT 1")
    suspend fun getByEmail(email: String): Recipient?

    @Query("SELECT * FROM recipient ORDER BY rowid ASC")
    fun getAllObservable(): LiveData<List<Recipient>>

    /**
     * An existing row with the same primary key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recipient: Recipient)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(recipients: List<Recipient>)
}
