package com.teltador.app.database.dao.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.CurrentUser

@Dao
interface CurrentUserDao {

    /**
     * The current user is kept as one row with id 0 by default. The current_user subqueries in
     * other DAOs read email from this table.
     */
    @Query("SELECT * FROM current_user WHERE id = :id")
    fun getCurrentUserObservable(id: Int = 0): LiveData<CurrentUser?>

    @Query("SELECT * FROM current_user WHERE id = :id")
    suspend fun getCurrentUser(id: Int = 0): CurrentUser?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: CurrentUser)

    /**
     * Once this row is gone, every query scoped by current_user returns nothing.
     */
    @Query("DELETE FROM current_user WHERE id = :id")
    suspend fun deleteCurrentUser(id: Int = 0)
}
