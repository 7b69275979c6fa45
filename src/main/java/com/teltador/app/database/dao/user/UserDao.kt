/*
 * Keeps the signed-in accounts in the user table, keyed by email. It lists them, replaces or
 * updates whole rows, and rewrites single columns such as profile info, credentials and onboarding
 * state.
 */
package com.teltador.app.database.dao.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.teltador.app.apis.model.user.User

@Dao
interface UserDao {
    /**
     * Rows sort by display_name and email, both ascending.
     */
    @Query("SELECT * FROM user ORDER BY display_name, email ASC")
    fun getAllSortedObservable(): LiveData<List<User>>

    /**
     * Unlike getAllSortedObservable, the rows come back in no defined order.
     */
    @Query("SELECT * FROM user")
    fun getAllObservable(): LiveData<List<User>>

    @Query("SELECT * FROM user")
    suspend fun getAll(): List<User>

    /**
     * A blocking read that must run off the main thread; returns null for an unknown email.
     */
    @Query("SELECT * FROM user WHERE email=:email")
    fun getByEmail(email: String): User?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: User)

    /**
     * Room matches the row by primary key; a user that is not stored is left unwritten.
     */
    @Update
    suspend fun update(user: User)

    /**
     * Null arguments store NULL in those columns, and the other columns keep their values.
     */
    @Query("UPDATE user SET display_name=:displayName, image_url=:imageUrl, last_name=:lastName, first_name=:firstName WHERE email=:email")
    suspend fun updateUserInfo(
        email: String,
        displayName: String?,
        imageUrl: String?,
        lastName: String?,
        firstName: String?
    )

    /**
     * Writes the token and its expiry together; an unknown email changes nothing.
     */
    @Query("UPDATE user SET access_token=:accessToken, expires=:expires WHERE email=:email")
    suspend fun updateUserCredential(email: String, accessToken: String, expires: String)

    /**
     * Sets the flag to 1 and does not clear it again.
     */
    @Query("UPDATE user SET onboarding_done=1 WHERE email =:userEmail")
    suspend fun setOnboardingDone(userEmail: String)

    @Query("DELETE FROM user WHERE email=:email")
    suspend fun deleteUser(email: String)
}
