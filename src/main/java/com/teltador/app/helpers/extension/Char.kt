package com.teltador.app.helpers.extension

/**
 * True for a, e, i, o and u in either case, e.g. to choose "an" over "a".
 */
fun Char.isVowel() = lowercaseChar() in "aeiou"
