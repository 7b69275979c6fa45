/*
 * Holds thirteen nullable settings sections, each a mutable property. fillDefaultIfNull lets each
 * present section that has its own fillDefaultIfNull fill in its missing parts, and replaces each
 * null section with a fixed default. haveOldStringBoolean starts a background coroutine that calls
 * checkIfWasStringBoolean on every present section and on the five notification subsections.
 * equals and hashCode both cover all thirteen sections, so results can change after either method
 * mutates them.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.apis.model.settings.firebase.notifications.NewAssigned
import com.teltador.app.apis.model.settings.firebase.notifications.NewEmails
import com.teltador.app.apis.model.settings.firebase.notifications.NewNotes
import com.teltador.app.apis.model.settings.firebase.notifications.NewUnassigned
import com.teltador.app.apis.model.settings.firebase.notifications.Notifications
import com.teltador.app.apis.model.settings.firebase.notifications.ReadEmails
import com.teltador.app.apis.model.settings.firebase.notifications.ReadEmailsStatus
import com.teltador.app.apis.model.settings.firebase.notifications.SharedLabelIdsList
import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

data class FirebaseSettings(
        var assignEmail: AssignEmail?,
        var schedule: Schedule?,
        var snooze: Snooze?,
        var notes: Notes?,
        var followup: Followup?,
        var receipts: Receipts?,
        var template: Template?,
        var ccbcc: Ccbcc?,
        var sendLabel: SendLabel?,
        var noSubject: NoSubject?,
        var notifications: Notifications?,
        var trackers: Trackers?,
        var smtpTracking: SmtpTracking?
) {

    /**
     * Trackers, receipts, snooze, schedule and notifications have their own fillDefaultIfNull, so
     * the safe call runs first. If the section is null, that call does nothing, and the next line
     * builds a default. Defaults built here are not passed through their own fillDefaultIfNull.
     */
    fun fillDefaultIfNull() {
        if (smtpTracking == null) {
            smtpTracking = SmtpTracking(FirebaseBoolean(true))
        }

        trackers?.fillDefaultIfNull()
        // A null trackers section becomes enabled, with an empty list and the value 1.
        if (trackers == null) trackers = Trackers(FirebaseBoolean(true), emptyList(), 1)

        if (noSubject == null) noSubject = NoSubject(FirebaseBoolean(false))

        if (sendLabel == null) sendLabel = SendLabel(FirebaseBoolean(false))

        if (ccbcc == null) {
            ccbcc = Ccbcc(FirebaseBoolean(true))
        }

        if (template == null) template = Template(FirebaseBoolean(true))

        receipts?.fillDefaultIfNull()
        if (receipts == null) receipts = Receipts(true, FirebaseBoolean(true), 1)

        if (followup == null) followup = Followup(FirebaseBoolean(true))

        if (notes == null) notes = Notes(FirebaseBoolean(true))

        snooze?.fillDefaultIfNull()
        // Both flags are false, and the preset comes from SnoozePreset.defaultSnoozePreset.
        if (snooze == null) snooze = Snooze(FirebaseBoolean(false), FirebaseBoolean(false), SnoozePreset.defaultSnoozePreset)

        schedule?.fillDefaultIfNull()
        // The default schedule stores these three literal strings as its list.
        if (schedule == null) schedule = Schedule(FirebaseBoolean(true), listOf("in 1 hour", "in 2 hours", "in 4 hours"))

        if (assignEmail == null) assignEmail = AssignEmail(FirebaseBoolean(true))

        notifications?.fillDefaultIfNull()
        // Every notification flag defaults to true, the read-email status to 1, and both label-id
        // lists to empty.
        if (notifications == null) notifications = Notifications(FirebaseBoolean(true),
                NewAssigned(FirebaseBoolean(true)),
                NewEmails(FirebaseBoolean(true)),
                NewNotes(FirebaseBoolean(true)),
                NewUnassigned(FirebaseBoolean(true)),
                ReadEmails(FirebaseBoolean(true), ReadEmailsStatus(1)),
                SharedLabelIdsList(emptyList()),
                SharedLabelIdsList(emptyList())
        )
    }

    /**
     * The launch uses GlobalScope, so the coroutine is not tied to any caller's lifecycle. It runs
     * on Dispatchers.Default, and the Job is returned at once. A caller that needs the checks
     * finished must join it.
     */
    fun haveOldStringBoolean(): Job = GlobalScope.launch(Dispatchers.Default) {
        // The parent notifications object is visited before its subsections. Any section that is
        // null at this moment is skipped.
        notifications?.checkIfWasStringBoolean()
        notifications?.newAssigned?.checkIfWasStringBoolean()
        notifications?.newEmails?.checkIfWasStringBoolean()
        notifications?.newNotes?.checkIfWasStringBoolean()
        notifications?.newUnassigned?.checkIfWasStringBoolean()
        notifications?.readEmails?.checkIfWasStringBoolean()
        // The top-level sections are visited in alphabetical order, unlike the constructor order.
        assignEmail?.checkIfWasStringBoolean()
        ccbcc?.checkIfWasStringBoolean()
        followup?.checkIfWasStringBoolean()
        noSubject?.checkIfWasStringBoolean()
        notes?.checkIfWasStringBoolean()
        receipts?.checkIfWasStringBoolean()
        schedule?.checkIfWasStringBoolean()
        sendLabel?.checkIfWasStringBoolean()
        smtpTracking?.checkIfWasStringBoolean()
        snooze?.checkIfWasStringBoolean()
        template?.checkIfWasStringBoolean()
        trackers?.checkIfWasStringBoolean()
    }

    // Two settings objects are considered equal when every section matches
    override fun equals(other: Any?): Boolean {
        // The data class's generated equals is replaced, but it still compares the same thirteen
        // fields. A null section and a default-filled section compare unequal. For example, one
        // object with snooze null and another after fillDefaultIfNull differ until both are
        // filled.
        return other is FirebaseSettings &&
                assignEmail == other.assignEmail &&
                schedule == other.schedule &&
                snooze == other.snooze &&
                notes == other.notes &&
                followup == other.followup &&
                receipts == other.receipts &&
                template == other.template &&
                ccbcc == other.ccbcc &&
                sendLabel == other.sendLabel &&
                noSubject == other.noSubject &&
                trackers == other.trackers &&
                smtpTracking == other.smtpTracking &&
                notifications == other.notifications
    }

    // Plain sum of the field hash codes, null fields count as 0
    override fun hashCode(): Int {
        // Equal objects have equal sections, so their sums match, which keeps hashCode consistent
        // with equals. The Int addition wraps on overflow.
        return (assignEmail?.hashCode() ?: 0) +
                (schedule?.hashCode() ?: 0) +
                (snooze?.hashCode() ?: 0) +
                (notes?.hashCode() ?: 0) +
                (followup?.hashCode() ?: 0) +
                (receipts?.hashCode() ?: 0) +
                (template?.hashCode() ?: 0) +
                (ccbcc?.hashCode() ?: 0) +
                (sendLabel?.hashCode() ?: 0) +
                (noSubject?.hashCode() ?: 0) +
                (trackers?.hashCode() ?: 0) +
                (smtpTracking?.hashCode() ?: 0) +
                (notifications?.hashCode() ?: 0)
    }
}
