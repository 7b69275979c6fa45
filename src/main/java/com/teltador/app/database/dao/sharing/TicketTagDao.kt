/*
 * Keeps the ticket tags in Room and reads them all, by tag id or by name. Writes replace rows on a
 * key conflict.
 */
package com.teltador.app.database.dao.sharing

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.sharing.TicketTag

@Dao
interface TicketTagDao {

    /**
     * Emits every stored tag and emits again whenever the ticket_tag table changes.
     */
    @Query("SELECT * FROM ticket_tag")
    fun getAllObservable(): LiveData<List<TicketTag>>

    @Query("SELECT * FROM ticket_tag")
    suspend fun getAll(): List<TicketTag>

    @Query("SELECT * FROM ticket_tag WHERE tag_id=:tagId")
    suspend fun getByTagId(tagId: String): TicketTag

    /**
     * Matches the whole name with =, which in SQLite is case-sensitive.
     */
    @Query("SELECT * FROM ticket_tag WHERE name=:name")
    suspend fun getByName(name: String): TicketTag

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(ticketTag: TicketTag)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<TicketTag>)

    @Delete
    suspend fun deleteAll(tags: List<TicketTag>)
}
