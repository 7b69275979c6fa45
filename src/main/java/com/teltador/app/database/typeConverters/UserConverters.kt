/*
 * Room converters that store a user's details as one Gson JSON string, writing null as "" and
 * reading null or "" back as null.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.apis.model.user.userDetail.UserDetail
import com.google.gson.Gson

class UserConverters
{
    @TypeConverter
    fun userDetailToString(userDetail: UserDetail?): String
    {
        return if (userDetail != null) Gson().toJson(userDetail) else ""
    }

    @TypeConverter
    fun stringToUserDetail(string: String?): UserDetail?
    {
        // Malformed JSON is not caught and throws from Gson.
        return if (string.isNullOrEmpty()) null else Gson().fromJson(string, UserDetail::class.java)
    }

}
