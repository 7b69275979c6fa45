/*
 * Room converters that flatten the fields of a compose draft into strings. Persons go through
 * Person's own text format without encoding, byte arrays go through UTF-8 text, and the tracker
 * builder, the picked time and the filled variables go through Gson JSON. Each null value is
 * written as an empty string, and each reader treats an empty string as null or as an empty list.
 * The JSON readers also turn any parse failure into that same empty result instead of throwing.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.features.compose.TrackerBuilder
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class DraftConverters
{
    @TypeConverter
    fun personToString(person: Person?): String
    {
        return person?.formatted(encode = false) ?: ""
    }

    @TypeConverter
    fun stringToPerson(str: String): Person
    {
        // Only the first person parsed from the string is kept.
        return Person.fromString(str, saveInRoom = false).first()
    }

    @TypeConverter
    fun personsToString(persons: List<Person>?): String
    {
        return Person.arrayToString(persons ?: listOf(), encode = false)
    }

    @TypeConverter
    fun stringToPersons(str: String): List<Person>
    {
        return Person.fromString(str, saveInRoom = false)
    }

    @TypeConverter
    fun byteArrayToString(byteArray: ByteArray?): String
    {
        // The bytes are decoded as UTF-8, and stringToByteArray re-encodes them with toByteArray,
        // whose default charset is UTF-8. The round trip therefore holds for bytes that form valid
        // UTF-8.
        return if (byteArray == null) "" else byteArray.toString(Charsets.UTF_8)
    }

    @TypeConverter
    fun stringToByteArray(str: String): ByteArray
    {
        return str.toByteArray()
    }

    @TypeConverter
    fun trackerBuilderToString(trackerBuilder: TrackerBuilder?): String
    {
        return if (trackerBuilder != null) Gson().toJson(trackerBuilder) else ""
    }

    @TypeConverter
    fun stringToTrackerBuilder(str: String): TrackerBuilder?
    {
        return if (str.isEmpty()) null else try {
            Gson().fromJson(str, TrackerBuilder::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    @TypeConverter
    fun timePickedToString(timePicked: TeltadorTimePickerDialog.Companion.TimePicked?): String
    {
        return if (timePicked == null) "" else Gson().toJson(timePicked)
    }

    @TypeConverter
    fun stringToTimePicked(str: String): TeltadorTimePickerDialog.Companion.TimePicked?
    {
        return if (str.isEmpty()) null else try {
            Gson().fromJson(str, TeltadorTimePickerDialog.Companion.TimePicked::class.java)
        } catch (e: Throwable) {
            null
        }
    }

    @TypeConverter
    fun variablesFilledToString(variables: List<Sequence.Companion.VariableFilled>?): String
    {
        return if (variables == null) "" else Gson().toJson(variables)
    }

    @TypeConverter
    fun stringToVariablesFilled(str: String): List<Sequence.Companion.VariableFilled>
    {
        return if (str.isEmpty()) listOf() else try {
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // drop, so Gson builds VariableFilled objects rather than plain maps.
            val type: Type = object : TypeToken<List<Sequence.Companion.VariableFilled>>()
            {}.type
            Gson().fromJson(str, type)
        } catch (e: Throwable) {
            listOf()
        }
    }
}
