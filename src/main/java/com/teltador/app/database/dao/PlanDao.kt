/*
 * Room access to stored plans. Each insert replaces rows that conflict on the primary key, and
 * reads are filtered by user_id.
 */
package com.teltador.app.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.teltador.app.apis.model.plans.Plan

@Dao
interface PlanDao {

    @Insert(onConflict = REPLACE)
    suspend fun insert(plan: Plan)

    @Insert(onConflict = REPLACE)
    suspend fun insertAll(plans: List<Plan>)

    /**
     * Both the plan name and the user id must match; it returns null when no row matches.
     */
    @Query("SELECT * FROM `plan` WHERE name = :plan AND user_id = :userId")
    suspend fun getPlanOfUserId(plan: String, userId: String): Plan?

    @Query("SELECT * FROM `plan` WHERE user_id = :userId")
    suspend fun getAllOfUserId(userId: String): List<Plan>

}
