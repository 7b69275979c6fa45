/*
 * Connects preference screens to an in-memory Settings tree. Reads are answered at once from
 * `settings`. Writes run in a coroutine launched in `scope` and are serialized by one mutex. Each
 * write sets the matching field and then goes through saveSettings. That method queues keys
 * prefixed "firebase/" with SettingsRepository, minus the prefix, and calls settings.save(). Keys
 * starting with "notifications.newUnassigned." carry a shared label id and map a frequency choice
 * onto two shared-label lists. The get methods don't take the mutex.
 */
package com.teltador.app.database

import androidx.preference.PreferenceDataStore
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.settings.firebase.notifications.Notifications
import com.teltador.app.apis.model.settings.mobile.BulkAction
import com.teltador.app.apis.model.settings.mobile.SwipeActions
import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.repository.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Settings is a var, so callers can swap the tree this store reads and writes. Writes already
 * running keep mutating whichever object they read from `settings` when they reached it.
 */
class SettingsDataStore(var settings: Settings) : PreferenceDataStore() {

    /**
     * Every put launches its coroutine here. With the GlobalScope default, pending writes are tied
     * to no lifecycle unless the scope is reassigned.
     */
    var scope: CoroutineScope = GlobalScope

    /**
     * Held across the field update and both save steps, so two writes never interleave their
     * mutation and persistence.
     */
    private val mutex = Mutex()

    /**
     * The prefix of each key decides persistence. "firebase/" keys are also queued remotely, with
     * the rest of the string as the remote key, e.g. "firebase/followup.enabled" is queued as
     * "followup.enabled". "mobile/" keys only reach settings.save().
     */
    enum class SettingTypes(val type: String) {
        DEFAULT_ALIAS("mobile/defaultAlias"),
        FOLLOW_UP_ENABLED("firebase/followup.enabled"),
        TEMPLATE_ENABLED("firebase/template.enabled"),
        NOTES_ENABLED("firebase/notes.enabled"),
        SHARE_ENABLED("firebase/assignEmail.enabled"),
        SCHEDULE_ENABLED("firebase/schedule.enabled"),
        SNOOZE_ENABLED("firebase/snooze.enabled"),
        TELTADOR_SIGNATURE_ENABLED("mobile/teltadorSignature.enabled"),
        TELTADOR_SIGNATURE_DOUBLE_DOTS("mobile/teltadorSignature.doubleDots"),
        TELTADOR_SIGNATURE_INSERT_BEFORE("mobile/teltadorSignature.insertBefore"),
        SWIPE("mobile/swipe.enabled"),
        SWIPE_ACTION_LEFT("mobile/swipe.action.left.type"),
        SWIPE_ACTION_RIGHT("mobile/swipe.action.right.type"),
        BULK("mobile/bulkAction.enabled"),
        BULK_ACTION("mobile/bulkAction.action.type"),
        TRACKING("firebase/receipts.enabled"),
        TRACKING_ALL("firebase/receipts.forall"),
        TRACKING_PRE_RECIPIENT("firebase/smtpTracking.enabled"),
        NOTIFICATIONS("firebase/notifications.enabled"),
        NOTIFICATIONS_NEW_ASSIGNED("firebase/notifications.newAssigned.enabled"),
        NOTIFICATIONS_NEW_EMAILS("firebase/notifications.newEmails.enabled"),
        NOTIFICATIONS_NEW_NOTES("firebase/notifications.newNotes.enabled"),
        NOTIFICATIONS_NEW_UNASSIGNED("firebase/notifications.newUnassigned.enabled"),
        NOTIFICATIONS_NEW_OPEN("firebase/notifications.readEmails.enabled"),
        OPENS_TYPE("firebase/notifications.readEmails.status.value")
    }

    /**
     * Null keys are ignored. The when has no else, so an unknown key changes no field but is still
     * passed to saveSettings. A null parent such as followup skips the assignment through ?., yet
     * the value is still saved and queued.
     */
    override fun putBoolean(key: String?, value: Boolean) {
        // UNDISPATCHED starts the body on the calling thread. If the mutex is free, the field
        // assignment happens before putBoolean returns. Only saveSettings then moves to
        // Dispatchers.Default.
        scope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { mutex.withLock {
            key?.let { theKey ->
                when (theKey) {
                    // Remote-backed flags are wrapped in FirebaseBoolean; the mobile ones below
                    // take the plain Boolean.
                    SettingTypes.FOLLOW_UP_ENABLED.type -> settings.firebaseSettings.followup?.enabled = FirebaseBoolean(value)
                    SettingTypes.TEMPLATE_ENABLED.type -> settings.firebaseSettings.template?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTES_ENABLED.type -> settings.firebaseSettings.notes?.enabled = FirebaseBoolean(value)
                    SettingTypes.SHARE_ENABLED.type -> settings.firebaseSettings.assignEmail?.enabled = FirebaseBoolean(value)
                    SettingTypes.SCHEDULE_ENABLED.type -> settings.firebaseSettings.schedule?.enabled = FirebaseBoolean(value)
                    SettingTypes.SNOOZE_ENABLED.type -> settings.firebaseSettings.snooze?.enabled = FirebaseBoolean(value)
                    SettingTypes.TELTADOR_SIGNATURE_ENABLED.type -> settings.mobileSettings.signature.enabled = value
                    SettingTypes.TELTADOR_SIGNATURE_DOUBLE_DOTS.type -> settings.mobileSettings.signature.doubleDots = value
                    SettingTypes.TELTADOR_SIGNATURE_INSERT_BEFORE.type -> settings.mobileSettings.signature.insertBefore = value
                    SettingTypes.SWIPE.type -> settings.mobileSettings.swipe.enabled = value
                    SettingTypes.BULK.type -> settings.mobileSettings.blockAction.enabled = value
                    SettingTypes.TRACKING.type -> settings.firebaseSettings.receipts?.enabled = FirebaseBoolean(value)
                    SettingTypes.TRACKING_ALL.type -> settings.firebaseSettings.receipts?.forall = value
                    SettingTypes.TRACKING_PRE_RECIPIENT.type -> settings.firebaseSettings.smtpTracking?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTIFICATIONS.type -> settings.firebaseSettings.notifications?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTIFICATIONS_NEW_ASSIGNED.type -> settings.firebaseSettings.notifications?.newAssigned?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTIFICATIONS_NEW_EMAILS.type -> settings.firebaseSettings.notifications?.newEmails?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTIFICATIONS_NEW_NOTES.type -> settings.firebaseSettings.notifications?.newNotes?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTIFICATIONS_NEW_UNASSIGNED.type -> settings.firebaseSettings.notifications?.newUnassigned?.enabled = FirebaseBoolean(value)
                    SettingTypes.NOTIFICATIONS_NEW_OPEN.type -> settings.firebaseSettings.notifications?.readEmails?.enabled = FirebaseBoolean(value)
                }
                // The raw Boolean is forwarded, not the FirebaseBoolean wrapper, so the remote
                // update queue receives true or false.
                saveSettings(theKey, value)
            }
        } }
    }

    /**
     * Reads without the mutex. A value written by a put still waiting for the lock is not yet
     * visible here. Any key not listed, and null, returns defValue.
     */
    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return when (key) {
            SettingTypes.FOLLOW_UP_ENABLED.type -> settings.firebaseSettings.followup?.enabled?.value
                    ?: defValue
            SettingTypes.TEMPLATE_ENABLED.type -> settings.firebaseSettings.template?.enabled?.value
                    ?: defValue
            SettingTypes.NOTES_ENABLED.type -> settings.firebaseSettings.notes?.enabled?.value
                    ?: defValue
            SettingTypes.SHARE_ENABLED.type -> settings.firebaseSettings.assignEmail?.enabled?.value
                    ?: defValue
            SettingTypes.SCHEDULE_ENABLED.type -> settings.firebaseSettings.schedule?.enabled?.value
                    ?: defValue
            SettingTypes.SNOOZE_ENABLED.type -> settings.firebaseSettings.snooze?.enabled?.value
                    ?: defValue
            // Returned directly with no defValue fallback, unlike the nullable doubleDots and
            // insertBefore below.
            SettingTypes.TELTADOR_SIGNATURE_ENABLED.type -> settings.mobileSettings.signature.enabled
            SettingTypes.TELTADOR_SIGNATURE_DOUBLE_DOTS.type -> settings.mobileSettings.signature.doubleDots
                    ?: defValue
            SettingTypes.TELTADOR_SIGNATURE_INSERT_BEFORE.type -> settings.mobileSettings.signature.insertBefore
                    ?: defValue
            SettingTypes.SWIPE.type -> settings.mobileSettings.swipe.enabled
            SettingTypes.BULK.type -> settings.mobileSettings.blockAction.enabled
            SettingTypes.TRACKING.type -> settings.firebaseSettings.receipts?.enabled?.value
                    ?: defValue
            SettingTypes.TRACKING_ALL.type -> settings.firebaseSettings.receipts?.forall
                    ?: defValue
            SettingTypes.TRACKING_PRE_RECIPIENT.type -> settings.firebaseSettings.smtpTracking?.enabled?.value
                    ?: defValue
            SettingTypes.NOTIFICATIONS.type -> settings.firebaseSettings.notifications?.enabled?.value
                    ?: defValue
            SettingTypes.NOTIFICATIONS_NEW_ASSIGNED.type -> settings.firebaseSettings.notifications?.newAssigned?.enabled?.value
                    ?: defValue
            SettingTypes.NOTIFICATIONS_NEW_EMAILS.type -> settings.firebaseSettings.notifications?.newEmails?.enabled?.value
                    ?: defValue
            SettingTypes.NOTIFICATIONS_NEW_NOTES.type -> settings.firebaseSettings.notifications?.newNotes?.enabled?.value
                    ?: defValue
            SettingTypes.NOTIFICATIONS_NEW_UNASSIGNED.type -> settings.firebaseSettings.notifications?.newUnassigned?.enabled?.value
                    ?: defValue
            SettingTypes.NOTIFICATIONS_NEW_OPEN.type -> settings.firebaseSettings.notifications?.readEmails?.enabled?.value
                    ?: defValue
            else -> defValue
        }
    }

    /**
     * Runs on Dispatchers.Default and is only called from inside the mutex, so remote queuing and
     * the local save happen in write order.
     */
    private suspend fun saveSettings(key: String, value: Any?) {
        withContext(Dispatchers.Default) {
            // A null value ends the call: nothing is queued and settings.save() is not called.
            value ?: return@withContext
            if (key.startsWith("firebase/")) {
                // For example, "firebase/receipts.forall" becomes "receipts.forall" before it is
                // handed to enqueueUpdateSettingInFirebase.
                val theKey = key.replace("firebase/", "")
                SettingsRepository.instance.enqueueUpdateSettingInFirebase(theKey, value)
            }
            // Runs for every non-null value, whether or not it was also queued remotely.
            settings.save()
        }
    }

    /**
     * Null keys end the coroutine before any change. Known keys set a field and fall through to
     * the final save. Every other key goes to the else branch, which ends with its own saves.
     */
    override fun putString(key: String?, value: String?) {
        scope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { mutex.withLock {
            key ?: return@launch
            when (key) {
                // Non-numeric or null input becomes 0. For example, "3" stores 3, "abc" stores 0.
                SettingTypes.DEFAULT_ALIAS.type -> settings.mobileSettings.defaultAlias = value?.toIntOrNull()
                        ?: 0
                SettingTypes.OPENS_TYPE.type -> settings.firebaseSettings.notifications?.readEmails?.status?.value = value?.toIntOrNull()
                        ?: 0
                // A null value resets the swipe type to the archive action; the right side falls
                // back to snooze instead.
                SettingTypes.SWIPE_ACTION_LEFT.type -> settings.mobileSettings.swipe.action.left.type = value
                        ?: SwipeActions.archive.type
                SettingTypes.SWIPE_ACTION_RIGHT.type -> settings.mobileSettings.swipe.action.right.type = value
                        ?: SwipeActions.snooze.type
                SettingTypes.BULK_ACTION.type -> {
                    settings.mobileSettings.blockAction.action.type = value
                            ?: BulkAction.archiveAll.type
                }
                else -> {
                    // Keys of this form carry a shared label id and its unassigned notification frequency
                    if (key.startsWith("notifications.newUnassigned.") && value != null) {
                        // For example, "notifications.newUnassigned.L7" gives sharedLabelId "L7".
                        val sharedLabelId = key.substring("notifications.newUnassigned.".length)
                        // A value matching none of the three ids leaves both lists unchanged,
                        // though they are still saved below.
                        when (value) {
                            // Not notified: the label is removed from both lists.
                            Notifications.WorkspaceUnassignedNotificationFrequency.NO_NOTIFICATIONS.id -> {
                                settings.firebaseSettings.notifications?.newMessages?.removeSharedLabelId(sharedLabelId)
                                settings.firebaseSettings.notifications?.unassigned?.removeSharedLabelId(sharedLabelId)
                            }
                            // One notification per conversation: the label is kept in the
                            // unassigned list only.
                            Notifications.WorkspaceUnassignedNotificationFrequency.EACH_CONVERSATION.id -> {
                                settings.firebaseSettings.notifications?.newMessages?.removeSharedLabelId(sharedLabelId)
                                settings.firebaseSettings.notifications?.unassigned?.addSharedLabelId(sharedLabelId)
                            }
                            // One notification per message: the label is added to both lists.
                            Notifications.WorkspaceUnassignedNotificationFrequency.EACH_MESSAGE.id -> {
                                settings.firebaseSettings.notifications?.newMessages?.addSharedLabelId(sharedLabelId)
                                settings.firebaseSettings.notifications?.unassigned?.addSharedLabelId(sharedLabelId)
                            }
                        }
                    }
                    // Both lists are saved for every key reaching this branch, including keys
                    // without the newUnassigned prefix. A missing notifications section sends an
                    // empty list. Each call runs settings.save() once, so this branch saves twice.
                    saveSettings("firebase/notifications.newMessages.sharedlabels", settings.firebaseSettings.notifications?.newMessages?.sharedlabels
                            ?: listOf<String>())
                    saveSettings("firebase/notifications.unassigned.sharedlabels", settings.firebaseSettings.notifications?.unassigned?.sharedlabels
                            ?: listOf<String>())
                    // Skips the final saveSettings below, since the lists were already persisted.
                    return@launch
                }
            }
            // Numeric strings are forwarded as Int, so "2" is saved as 2 while "archive" stays a
            // String. A null value reaches saveSettings as null and is not saved.
            saveSettings(key, value?.toIntOrNull() ?: value)
        } }
    }

    /**
     * Like getBoolean, reads without the mutex. For shared-label keys it rebuilds the frequency id
     * from list membership, reversing the mapping putString applies.
     */
    override fun getString(key: String?, defValue: String?): String? {
        return when (key) {
            // Always a number string, never defValue, since defaultAlias is read as non-null.
            SettingTypes.DEFAULT_ALIAS.type -> settings.mobileSettings.defaultAlias.toString()
            // Falls back to defValue when notifications, readEmails, status or its value is null.
            SettingTypes.OPENS_TYPE.type -> settings.firebaseSettings.notifications?.readEmails?.status?.value?.toString()
                    ?: defValue
            SettingTypes.SWIPE_ACTION_LEFT.type -> settings.mobileSettings.swipe.action.left.type
            SettingTypes.SWIPE_ACTION_RIGHT.type -> settings.mobileSettings.swipe.action.right.type
            SettingTypes.BULK_ACTION.type -> settings.mobileSettings.blockAction.action.type
            else -> {
                // Keys that are null or lack this prefix return defValue.
                if (key?.startsWith("notifications.newUnassigned.") == true) {
                    val sharedLabelId = key.substring("notifications.newUnassigned.".length)
                    // The frequency starts at NO_NOTIFICATIONS and is raised only by the
                    // membership checks below.
                    var value = Notifications.WorkspaceUnassignedNotificationFrequency.NO_NOTIFICATIONS.id
                    // A label in the unassigned list gives EACH_CONVERSATION. A label also in
                    // newMessages gives EACH_MESSAGE. A label only in newMessages still reads as
                    // NO_NOTIFICATIONS, because newMessages is checked only once the label is in
                    // the unassigned list.
                    val isEnabled = (settings.firebaseSettings.notifications?.unassigned?.sharedlabels?.contains(sharedLabelId)
                            ?: false)
                    if (isEnabled) {
                        value = Notifications.WorkspaceUnassignedNotificationFrequency.EACH_CONVERSATION.id
                        if (settings.firebaseSettings.notifications?.newMessages?.sharedlabels?.contains(sharedLabelId) == true) {
                            value = Notifications.WorkspaceUnassignedNotificationFrequency.EACH_MESSAGE.id
                        }
                    }
                    value
                } else {
                    defValue
                }
            }
        }
    }
}
