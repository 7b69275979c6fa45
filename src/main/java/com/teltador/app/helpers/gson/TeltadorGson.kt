/*
 * Provides one shared, lenient Gson that converts the Firebase wrapper types and SnoozePreset to
 * and from plain JSON. Each deserializer accepts either strings or native JSON values. Except for
 * the long one, each deserializer catches parse failures, logs them and returns a fallback value.
 * The serializers write unwrapped values, either through a separate default Gson or by building
 * the JSON by hand.
 */
package com.teltador.app.helpers.gson

import com.teltador.app.apis.model.settings.firebase.PresetDay
import com.teltador.app.apis.model.settings.firebase.SnoozePreset
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.extension.filterNotEmpty
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import kotlin.math.roundToInt

class TeltadorGson private constructor() {

    companion object {
        private const val TAG = "[TeltadorGson]"
        /**
         * Kotlin's default lazy is synchronized, so every caller shares a single Gson.
         */
        val instance: TeltadorGson by lazy { TeltadorGson() }
    }

    /**
     * Each type is registered once with a deserializer and once with a serializer, so Gson reads
     * with the first and writes with the second.
     */
    val gson: Gson = GsonBuilder()
        .setLenient()
        .registerTypeAdapter(FirebaseBoolean::class.java, buildFirebaseBooleanDeserializer())
        .registerTypeAdapter(FirebaseBoolean::class.java, buildFirebaseBooleanSerializer())
        .registerTypeAdapter(SnoozePreset::class.java, buildSnoozePresetDeserializer())
        .registerTypeAdapter(SnoozePreset::class.java, buildSnoozePresetSerializer())
        .registerTypeAdapter(FirebaseFloat::class.java, buildFirebaseFloatDeserializer())
        .registerTypeAdapter(FirebaseFloat::class.java, buildFirebaseFloatSerializer())
        .registerTypeAdapter(FirebaseLong::class.java, buildFirebaseLongDeserializer())
        .registerTypeAdapter(FirebaseLong::class.java, buildFirebaseLongSerializer())
        .registerTypeAdapter(FirebaseInt::class.java, buildFirebaseIntDeserializer())
        .registerTypeAdapter(FirebaseInt::class.java, buildFirebaseIntSerializer())
        .registerTypeAdapter(FirebaseList::class.java, buildFirebaseListDeserializer())
        .registerTypeAdapter(FirebaseList::class.java, buildFirebaseListSerializer())
        .create()

    /**
     * The values "1" and "true", quoted or unquoted, give true, and everything else gives false.
     * For example, 1 and "1" are true, while 1.0 (text "1.0") and "TRUE" are false. wasString is
     * set only for quoted primitives. An object makes asJsonPrimitive throw, which gives false
     * with wasString left false.
     */
    private fun buildFirebaseBooleanDeserializer(): JsonDeserializer<FirebaseBoolean> {
        return JsonDeserializer<FirebaseBoolean> { json, _, _ ->
            try {
                val wasString = json.asJsonPrimitive?.isString == true
                val booleanString = json.asString
                FirebaseBoolean(booleanString == "1" || booleanString == "true").apply {
                    this.wasString = wasString
                }
            } catch (exception: Throwable) {
                Logger.error(
                    TAG,
                    "[:buildFirebaseBooleanDeserializer] Exception: ${exception.localizedMessage}",
                    exception
                )
                FirebaseBoolean(false)
            }
        }
    }

    /**
     * Always writes a JSON boolean, so a setting that was read from a string is written back as
     * true or false.
     */
    private fun buildFirebaseBooleanSerializer(): JsonSerializer<FirebaseBoolean> {
        return JsonSerializer<FirebaseBoolean> { src, _, _ ->
            Gson().toJsonTree(src.value)
        }
    }

    /**
     * Index 0 of each array is morning, 1 is afternoon and 2 is evening. For example,
     * {"hours":[9,13,18],"minutes":[0,30,0]} gives 9:00, 13:30 and 18:00. Elements after the third
     * are ignored. A missing key, a shorter array or a non-numeric element falls back to the
     * default preset.
     */
    private fun buildSnoozePresetDeserializer(): JsonDeserializer<SnoozePreset> {
        return JsonDeserializer<SnoozePreset> { json, _, _ ->
            try {
                val jsonObject = json.asJsonObject
                val hoursJson = jsonObject["hours"].asJsonArray
                val minutesJson = jsonObject["minutes"].asJsonArray

                SnoozePreset(
                    morning = PresetDay(
                        hours = hoursJson[0].asInt,
                        minutes = minutesJson[0].asInt
                    ),
                    afternoon = PresetDay(
                        hours = hoursJson[1].asInt,
                        minutes = minutesJson[1].asInt
                    ),
                    evening = PresetDay(
                        hours = hoursJson[2].asInt,
                        minutes = minutesJson[2].asInt
                    )
                )
            } catch (exception: Throwable) {
                Logger.error(
                    TAG,
                    "[:buildGson] Exception: ${exception.localizedMessage}",
                    exception
                )
                SnoozePreset.defaultSnoozePreset
            }
        }
    }

    /**
     * Writes the same two-array shape that the deserializer reads, so a preset survives a round
     * trip.
     */
    private fun buildSnoozePresetSerializer(): JsonSerializer<SnoozePreset> {
        return JsonSerializer<SnoozePreset> { src, _, _ ->
            val preset = src ?: SnoozePreset.defaultSnoozePreset
            JsonObject().apply {
                val hours = JsonArray()
                hours.add(preset.morning.hours)
                hours.add(preset.afternoon.hours)
                hours.add(preset.evening.hours)
                add("hours", hours)

                val minutes = JsonArray()
                minutes.add(preset.morning.minutes)
                minutes.add(preset.afternoon.minutes)
                minutes.add(preset.evening.minutes)
                add("minutes", minutes)
            }
        }
    }

    /**
     * Accepts 2.5 or "2.5". Input that asFloat rejects is logged as a warning along with the JSON,
     * and the result is null instead of a default value.
     */
    private fun buildFirebaseFloatDeserializer(): JsonDeserializer<FirebaseFloat?> {
        return JsonDeserializer<FirebaseFloat?> { json, _, _ ->
            try {
                FirebaseFloat(json.asFloat)
            } catch (exception: Throwable) {
                Logger.warn(
                    TAG,
                    "[:buildFirebaseFloatDeserializer] Json: $json, Exception: ${exception.localizedMessage}"
                )
                null
            }
        }
    }

    private fun buildFirebaseFloatSerializer(): JsonSerializer<FirebaseFloat?> {
        return JsonSerializer<FirebaseFloat?> { src, _, _ ->
            if (src != null) {
                JsonPrimitive(src.value)
            } else {
                null
            }
        }
    }

    /**
     * Both 42 and "42" give 42, while "4.2" and "abc" give a null value. An element that asString
     * rejects, such as an object, throws out of the parse because nothing catches it here.
     */
    private fun buildFirebaseLongDeserializer(): JsonDeserializer<FirebaseLong> {
        return JsonDeserializer<FirebaseLong> { json, _, _ ->
            FirebaseLong(json.asString.toLongOrNull())
        }
    }

    /**
     * A null value is written as JSON null.
     */
    private fun buildFirebaseLongSerializer(): JsonSerializer<FirebaseLong> {
        return JsonSerializer<FirebaseLong> { src, _, _ ->
            Gson().toJsonTree(src.value)
        }
    }

    /**
     * The text is parsed as a Float and then rounded with ties going upward, so 2.5 gives 3.
     * Non-numeric text gives 0. "NaN" also gives 0, because roundToInt throws on NaN and the catch
     * supplies the 0. Passing through Float turns 16777217 into 16777216, and values beyond the
     * Int range clamp to its limits.
     */
    private fun buildFirebaseIntDeserializer(): JsonDeserializer<FirebaseInt> {
        return JsonDeserializer<FirebaseInt> { json, _, _ ->
            try {
                FirebaseInt(json.asString.toFloatOrNull()?.roundToInt() ?: 0)
            } catch (exception: Exception) {
                Logger.error(
                    TAG,
                    "[:buildFirebaseIntDeserializer] Exception: ${exception.localizedMessage}",
                    exception
                )
                FirebaseInt(0)
            }
        }
    }

    private fun buildFirebaseIntSerializer(): JsonSerializer<FirebaseInt> {
        return JsonSerializer<FirebaseInt> { src, _, _ ->
            Gson().toJsonTree(src.value)
        }
    }

    /**
     * Each element becomes its text, so ["a",1,true] gives "a", "1" and "true", and filterNotEmpty
     * is then applied. A non-array input, or an element that asString rejects such as null or an
     * object, produces an empty list and a logged warning.
     */
    private fun buildFirebaseListDeserializer(): JsonDeserializer<FirebaseList<String>> {
        return JsonDeserializer<FirebaseList<String>> { json, _, _ ->
            try {
                FirebaseList(json.asJsonArray.toList().map { value -> value.asString ?: "" }
                    .filterNotEmpty())
            } catch (exception: Exception) {
                Logger.warn(
                    TAG,
                    "[:buildFirebaseListDeserializer] Exception: ${exception.localizedMessage}",
                    exception
                )
                FirebaseList(emptyList())
            }
        }
    }

    /**
     * Writes the strings back out as a JSON array.
     */
    private fun buildFirebaseListSerializer(): JsonSerializer<FirebaseList<String>> {
        return JsonSerializer<FirebaseList<String>> { src, _, _ ->
            Gson().toJsonTree(src.value)
        }
    }
}
