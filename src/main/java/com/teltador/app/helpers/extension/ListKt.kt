/*
 * Collection helpers that drop empty strings, copy each BaseListItem, map users to persons, and
 * merge per-element pairs of lists into one pair. flatMapPair makes two lists, hands them to
 * flatMapToPair, and gets them back filled in iteration order.
 */
package com.teltador.app.helpers.extension

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.User

fun List<String>.filterNotEmpty() = this.filter { it.isNotEmpty() }

fun List<BaseListItem>.toCopy() = this.map { it.copy() }

fun List<User>.toPersons() = this.map { it.toPerson() }

inline fun <T, R, E> Iterable<T>.flatMapPair(transform: (T) -> Pair<List<R>, List<E>>): Pair<List<R>, List<E>> {
    // count() walks the whole Iterable first, and the capacity is only a starting size that grows
    // if transforms return more items.
    val list1: MutableList<R> = ArrayList(count())
    val list2: MutableList<E> = ArrayList(count())

    return flatMapToPair(list1 to list2, transform)
}

inline fun <T, R, E> Iterable<T>.flatMapToPair(destination: Pair<MutableList<R>, MutableList<E>>, transform: (T) -> Pair<List<R>, List<E>>): Pair<List<R>, List<E>> {
    // Example: for elements a and b whose transforms give ([1],[x]) and ([2,3],[]), the result is
    // ([1,2,3],[x]).
    forEach { element ->
        transform(element).also {
            destination.first.addAll(it.first)
            destination.second.addAll(it.second)
        }
    }
    // The destination lists themselves are returned, so a caller's own mutable lists end up
    // holding the merged items.
    return destination
}
