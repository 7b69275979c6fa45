/*
 * Room converters that store a list of plan features as Gson JSON, writing null as "" and reading
 * "" or null back as an empty list.
 */
package com.teltador.app.database.typeConverters

import androidx.room.TypeConverter
import com.teltador.app.apis.model.plans.PlanFeature
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PlanConverters
{

    @TypeConverter
    fun planFeaturesToString(features: List<PlanFeature>?): String
    {
        return if (features != null) Gson().toJson(features) else ""
    }

    @TypeConverter
    fun stringToPlanFeatures(str: String?): List<PlanFeature>
    {
        if (str == null || str.isEmpty()) return listOf()
        // Malformed JSON is not caught here, so Gson's exception reaches the caller.
        return Gson().fromJson(str, object : TypeToken<List<PlanFeature>>() {}.type)
    }
}
