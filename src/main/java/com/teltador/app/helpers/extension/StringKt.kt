/*
 * String helpers that prepend or append text and replace the first occurrence of a substring by
 * editing a StringBuilder copy.
 */
package com.teltador.app.helpers.extension

fun String.addPrefix(prefix: String) = "$prefix$this"

fun String.addSuffix(suffix: String) = "$this${suffix}"

// Replaces only the first occurrence of match
fun String.fastReplace(match: String, replaceWith: String): String {
    val strBuilder = StringBuilder(this)

    // With an empty match nothing is replaced and an equal string is returned.
    if (match.isNotEmpty()) {
        val len = match.length
        val index = strBuilder.indexOf(match)
        // Example: "a-b-c".fastReplace("-", "+") finds index 1 and returns "a+b-c".
        if (index >= 0) {
            strBuilder.delete(index, index + len)
            strBuilder.insert(index, replaceWith)
        }
    }
    return strBuilder.toString()
}
