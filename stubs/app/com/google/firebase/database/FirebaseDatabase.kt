// Stands in for FirebaseDatabase of Firebase Realtime Database (firebase-database), which is not
// served here: one in-memory JSON tree per application. Writes (DatabaseReference.setValue, made
// by the backend replacement or by a run, as the real server's writers would) change the tree;
// each value listener gets its path's current value when added and again on each change at, above
// or below its path, on the main thread as the real SDK delivers it.
package com.google.firebase.database

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.util.WeakHashMap

class FirebaseDatabase private constructor() {

    /** The tree: nested LinkedHashMap<String, Any> nodes with String, Boolean, Long, Double leaves. */
    private var root: Any? = null
    private val registrations = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    internal fun addListener(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        registrations.add(path to listener)
        deliver(path, listener, valueAt(path))
    }

    internal fun removeListener(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        registrations.removeAll { it.first == path && it.second === listener }
    }

    internal fun write(path: List<String>, value: Any?) = synchronized(this) {
        val affected = registrations.filter { isPrefix(it.first, path) || isPrefix(path, it.first) }
        val before = affected.map { valueAt(it.first) }
        root = put(root, path, normalize(value))
        affected.forEachIndexed { i, (listenerPath, listener) ->
            val after = valueAt(listenerPath)
            if (after != before[i]) deliver(listenerPath, listener, after)
        }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener, value: Any?) {
        val snapshot = DataSnapshot(value)
        mainHandler.post {
            // A listener removed before its turn gets no more values, as with the real SDK.
            val registered = synchronized(this) { registrations.any { it.first == path && it.second === listener } }
            if (registered) listener.onDataChange(snapshot)
        }
    }

    private fun isPrefix(prefix: List<String>, path: List<String>) =
        prefix.size <= path.size && path.subList(0, prefix.size) == prefix

    /** The value at path as the SDK hands it out: HashMap, ArrayList, Long, Double, Boolean, String. */
    private fun valueAt(path: List<String>): Any? =
        export(path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) })

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = LinkedHashMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v!! }
        val child = put(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        // The database keeps no empty nodes.
        return map.ifEmpty { null }
    }

    companion object {
        private val instances = WeakHashMap<Any, FirebaseDatabase>()
        private val default by lazy { FirebaseDatabase() }
        private val gson = Gson()

        /** One database per application, so each Robolectric run starts from an empty tree. */
        @JvmStatic
        fun getInstance(): FirebaseDatabase = synchronized(instances) {
            val app = runCatching { ActivityThread.currentApplication() }.getOrNull()
            if (app == null) default else instances.getOrPut(app) { FirebaseDatabase() }
        }

        /** Stores a value as the server does: whole numbers as Long, lists as index-keyed nodes, objects as their fields. */
        internal fun normalize(value: Any?): Any? = when (value) {
            null -> null
            is String, is Boolean -> value
            is Byte, is Short, is Int, is Long -> (value as Number).toLong()
            is Number -> value.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 9.0E18) it.toLong() else it }
            is Enum<*> -> value.name
            is Map<*, *> -> LinkedHashMap<String, Any>().apply {
                value.forEach { (k, v) -> normalize(v)?.let { put(k.toString(), it) } }
            }.ifEmpty { null }
            is List<*> -> normalize(value.withIndex().associate { it.index.toString() to it.value })
            is Array<*> -> normalize(value.toList())
            is JsonElement -> when {
                value.isJsonNull -> null
                value.isJsonObject -> normalize(value.asJsonObject.entrySet().associate { it.key to it.value })
                value.isJsonArray -> normalize(value.asJsonArray.toList())
                value.asJsonPrimitive.isBoolean -> value.asBoolean
                value.asJsonPrimitive.isNumber -> value.asString.toLongOrNull() ?: normalize(value.asDouble)
                else -> value.asString
            }
            else -> normalize(gson.toJsonTree(value))
        }

        /** Nodes whose keys are mostly the indexes 0..n come out as lists, the rest as maps. */
        private fun export(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            val indexes = node.keys.map { (it as String).toIntOrNull()?.takeIf { i -> i >= 0 && i.toString() == it } }
            if (indexes.all { it != null } && indexes.maxOf { it!! } < 2 * node.size) {
                return ArrayList<Any?>(List(indexes.maxOf { it!! } + 1) { null }).apply {
                    node.forEach { (k, v) -> set((k as String).toInt(), export(v)) }
                }
            }
            return HashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, export(v)) } }
        }
    }
}
