/*
 * Room converters that store a list of ticket tags as Gson JSON. Null is written as "", and an
 * empty string or any parse failure reads back as an empty list.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.apis.model.sharing.TicketTag
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class TicketTagConverters
{

    @TypeConverter
    fun ticketTagsToString(ticketTags: List<TicketTag>?): String
    {
        return if (ticketTags != null) Gson().toJson(ticketTags) else ""
    }

    @TypeConverter
    fun stringToTicketTags(str: String): List<TicketTag>
    {
        return if (str.isEmpty()) listOf()
        else try {
            // The anonymous TypeToken keeps the List<TicketTag> type through erasure, so Gson
            // builds TicketTag objects.
            val type: Type = object : TypeToken<List<TicketTag>>() {}.type
            Gson().fromJson(str, type)
        } catch (e: Throwable) {
            listOf()
        }
    }
}
