package com.teltador.app.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Transaction
import com.teltador.app.apis.model.livefeed.LiveFeedActivity

@Dao
interface LiveFeedActivityDao {

    /**
     * Only the current user's rows, newest first. created_at is TEXT, so the order compares its
     * strings.
     */
    @Query("SELECT * FROM 'livefeed_activity' lfa JOIN current_user c on c.email = lfa.user_id ORDER BY created_at DESC LIMIT :limit;")
    fun getAllObservable(limit: Int): LiveData<List<LiveFeedActivity>>

    /**
     * Only the requested types, in the same order as getAllObservable.
     */
    @Query("SELECT * FROM 'livefeed_activity' lfa JOIN current_user c on c.email = lfa.user_id WHERE type IN (:types) ORDER BY created_at DESC LIMIT :limit;")
    fun getAllByTypesObservable(limit: Int, types: List<String>): LiveData<List<LiveFeedActivity>>

    /**
     * Only presence matters, so one row is enough; it emits null once no unread row of the current
     * user remains.
     */
    @Query("SELECT * FROM 'livefeed_activity' lfa JOIN current_user c on c.email = lfa.user_id WHERE is_read = 0;")
    fun haveUnreadActivityObservable(): LiveData<LiveFeedActivity?>?

    @Transaction
    @Insert(onConflict = REPLACE)
    suspend fun insertAll(activities: List<LiveFeedActivity>)

    @Query("UPDATE `livefeed_activity` SET `is_read` = 1 WHERE `activity_id` = :activityId;")
    suspend fun markActivityAsRead(activityId: String)

    /**
     * Marks every row whose user_id is this address.
     */
    @Query("UPDATE `livefeed_activity` SET `is_read` = 1 WHERE `user_id` = :userEmail;")
    suspend fun markAllActivitiesAsRead(userEmail: String)

}
