/*
 * Stores one Settings row for each user id. The rows are read either for an explicit user or for
 * the email held in current_user.
 */
package com.teltador.app.database.dao.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.settings.Settings

@Dao
interface SettingsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(settings: Settings)

    /**
     * Returns null when this user has no stored settings.
     */
    @Query("SELECT * FROM settings WHERE user_id = :userId")
    suspend fun get(userId: String): Settings?

    @Query("SELECT * FROM settings WHERE user_id IN (SELECT email FROM current_user)")
    fun getOfCurrentUserObservable(): LiveData<Settings?>

    /**
     * Returns null when current_user is empty or holds no matching settings.
     */
    @Query("SELECT * FROM settings WHERE user_id IN (SELECT email FROM current_user)")
    suspend fun getOfCurrentUser(): Settings?

}
