package com.teltador.app.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import androidx.room.Transaction
import com.teltador.app.apis.model.livefeed.LiveFeedActivity

@Dao
interface LiveFeedActivityDao {

    /**
     * Only rows with an empty type, newest first; uid breaks ties between equal timestamps so the
     * order stays stable.
     */
    @Query("SELECT * FROM live_feed_activity WHERE type = '' ORDER BY timestamp DESC, uid ASC LIMIT :limit")
    fun getAllObservable(limit: Int): LiveData<List<LiveFeedActivity>>

    /**
     * Rows with an empty type are always included alongside the requested types.
     */
    @Query("SELECT * FROM live_feed_activity WHERE type = '' OR type IN (:types) ORDER BY timestamp DESC, uid ASC LIMIT :limit")
    fun getAllByTypesObservable(limit: Int, types: List<String>): LiveData<List<LiveFeedActivity>>

    /**
     * Only presence matters, so one row is enough; it emits null once no unread row with an empty
     * type remains.
     */
    @Query("SELECT * FROM live_feed_activity WHERE type = '' AND `read` = 0 LIMIT 1")
    fun haveUnreadActivityObservable(): LiveData<LiveFeedActivity?>?

    @Transaction
    @Insert(onConflict = REPLACE)
    suspend fun insertAll(activities: List<LiveFeedActivity>)

    @Query("UPDATE live_feed_activity SET `read` = 1 WHERE uid = :activityId")
    suspend fun markActivityAsRead(activityId: String)

    /**
     * Matches the address in either user_id or object_id.
     */
    @Query("UPDATE live_feed_activity SET `read` = 1 WHERE user_id = :userEmail OR object_id = :userEmail")
    suspend fun markAllActivitiesAsRead(userEmail: String)

}
