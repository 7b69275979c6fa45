/*
 * Room converters that store a message's attachments and headers as Gson JSON. Writing attachments
 * strips their in-memory data and uri, and reading rebuilds each uri from the stored uriString.
 * Headers that fail to parse are logged and read back as an empty list.
 */
package com.teltador.app.database.typeConverters

import android.net.Uri
import androidx.room.TypeConverter
import com.teltador.app.apis.model.thread.Header
import com.teltador.app.apis.model.thread.message.Attachment
import com.teltador.app.helpers.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MessageConverters
{

    @TypeConverter
    fun attachmentsToString(attachments: List<Attachment>?): String
    {
        if (attachments == null) return ""
        // This clears the fields on the caller's own Attachment objects, so after saving they no
        // longer hold data or uri in memory either.
        attachments.forEach()
        {
            it.data = null
            it.uri = null
        }
        return Gson().toJson(attachments)
    }

    @TypeConverter
    fun stringToAttachments(str: String?): List<Attachment>
    {
        // Null or empty input gives an empty list, and malformed JSON is not caught here, so
        // Gson's exception reaches the caller.
        val attachments: List<Attachment> = if (str == null || str.isEmpty()) listOf()
        else Gson().fromJson(str, object : TypeToken<List<Attachment>>()
        {}.type)
        // The uri is not stored, rebuild it from its string form
        attachments.forEach()
        {
            val uriString = it.uriString
            if (!uriString.isNullOrEmpty()) it.uri = Uri.parse(uriString)
        }
        return attachments
    }

    @TypeConverter
    fun headersToString(headers: List<Header>?): String
    {
        return if (headers != null) Gson().toJson(headers) else ""
    }

    @TypeConverter
    fun stringToHeaders(str: String?): List<Header>
    {
        return try {
            if (str == null || str.isEmpty()) listOf()
            else Gson().fromJson(str, object : TypeToken<List<Header>>() {}.type)
        } catch (e: Throwable) {
            // The raw stored string is logged with the error so the failing value can be seen.
            Logger.error(TAG, "[:stringToHeaders] Exception: ${e.localizedMessage} \n $str", e)
            listOf()
        }
    }

    companion object
    {
        private const val TAG = "[MessageConverters]"
    }


}
