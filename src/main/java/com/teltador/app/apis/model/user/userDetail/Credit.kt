/*
 * Holds counters stamped with a timestamp, with value equality over all eight fields. The counters
 * are var, so equals and the summed hashCode change whenever a counter is changed.
 */
package com.teltador.app.apis.model.user.userDetail

class Credit(
    val timestamp: Long,

    var followups: Int,
    var notes: Int,
    var rules: Int,
    var scheduled: Int,
    var snoozed: Int,
    var templates: Int,
    var todos: Int,
) {
    override fun equals(other: Any?) = other is Credit && other.timestamp == timestamp &&
        other.followups == followups && other.notes == notes && other.rules == rules &&
        other.scheduled == scheduled && other.snoozed == snoozed &&
        other.templates == templates && other.todos == todos

    /**
     * Changing a counter after the Credit has been put in a hash set or used as a map key changes
     * its hash, so it can no longer be found there.
     */
    override fun hashCode() =
        timestamp.hashCode() +
        followups +
        notes +
        rules +
        scheduled +
        snoozed +
        templates +
        todos
}
