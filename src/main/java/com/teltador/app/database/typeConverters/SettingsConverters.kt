/*
 * Room converters that store mobile and Firebase settings objects whole, as Gson JSON strings.
 * Neither direction accepts null, and reading has no catch, so malformed JSON surfaces as Gson's
 * exception.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.apis.model.settings.firebase.FirebaseSettings
import com.teltador.app.apis.model.settings.mobile.MobileSettings
import com.google.gson.Gson

class SettingsConverters
{

    @TypeConverter
    fun mobileSettingsToString(settings: MobileSettings): String
    {
        return Gson().toJson(settings)
    }

    @TypeConverter
    fun stringToMobileSettings(str: String): MobileSettings
    {
        // A new Gson instance is built on each call, as in the other JSON converters here.
        return Gson().fromJson(str, MobileSettings::class.java)
    }

    @TypeConverter
    fun firebaseSettingsToString(settings: FirebaseSettings): String
    {
        return Gson().toJson(settings)
    }

    @TypeConverter
    fun stringToFirebaseSettings(str: String): FirebaseSettings
    {
        return Gson().fromJson(str, FirebaseSettings::class.java)
    }
}
