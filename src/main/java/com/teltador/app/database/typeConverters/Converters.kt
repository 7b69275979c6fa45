/*
 * Room type converters that store a list of label ids as one comma-separated string and a ticket
 * status as its enum constant name, with each pair of methods undoing the other.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.apis.model.sharing.ThreadAssignment.TicketStatus

class Converters
{
    @TypeConverter
    fun labelIdsToString(labelIds: List<String>?): String
    {
        if (labelIds.isNullOrEmpty()) return ""
        // A trailing comma is always appended, so ["a","b"] is stored as "a,b,"; null and empty
        // lists are both stored as "".
        return labelIds.joinToString(separator = ",", prefix = "", postfix = ",")
    }

    @TypeConverter
    fun stringToLabelIds(str: String): List<String>
    {
        // Splitting "a,b," gives ["a","b",""], and dropping the empty pieces restores ["a","b"].
        return if (str.isNotEmpty()) str.split(",").filter { it.isNotEmpty() } else listOf()
    }

    @TypeConverter
    fun ticketStatusToString(ticketStatus: TicketStatus): String
    {
        return ticketStatus.name
    }

    @TypeConverter
    fun stringToTicketStatus(value: String?): TicketStatus?
    {
        // valueOf throws for a name that matches no TicketStatus constant.
        return if (value != null) TicketStatus.valueOf(value) else null
    }
}
