/*
 * A Room entity for a per-user Cc/Bcc rule, keyed by id and user_id and deleted in cascade with
 * its User row. getRecipientsToModify uses trigger to pick whom to check, then matches condition
 * against their emails; buildRecipients then places the rule's recipients in cc or bcc according
 * to field. buildFromPayload stamps the current user id onto a server rule.
 */
package com.teltador.app.apis.model.compose

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger

import java.util.Locale

@Entity(tableName = "cc_bcc_rule", primaryKeys = ["id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_cc_bcc_rule_fk")])
class CcBccRule(val id: String,
                @ColumnInfo(name = "user_id") val userId: String,
                val field: String,
                val condition: String,
                val trigger: String,
                val recipients: List<String>,
                val exceptions: List<String>) {

    // A recipient listed as an exception makes the rule remove its recipients instead of adding them
    fun getRecipientsToModify(from: Person, to: List<Person>): RecipientsToModify? {
        // Example: with exceptions ["b@x"] and a to list containing b@x, the rule fires whatever
        // the condition, with addRecipient false.
        val containToAsException = to.any { person -> exceptions.contains(person.email) }
        // An unknown trigger returns null here, before the exception check is used, so even an
        // exception match yields nothing.
        val personsToCheck = getPersonsToCheck(from, to) ?: return null
        // Example: trigger "from", condition "a@x", sender a@x, no exception in to: condition met,
        // recipients added.
        val isConditionMet = containToAsException || personsToCheck.any { person -> person.email == condition }
        return if (isConditionMet) buildRecipients(addRecipient = !containToAsException) else null
    }

    private fun getPersonsToCheck(from: Person, to: List<Person>): List<Person>? {
        // Trimming and lowercasing let " To " or "FROM" match; any other value disables the rule.
        return when (trigger.trim().lowercase(Locale.getDefault())) {
            "from" -> listOf(from)
            "to" -> to
            else -> null
        }
    }

    private fun buildRecipients(addRecipient: Boolean = true): RecipientsToModify? {
        val recipientsPersons = Person.arrayToPerson(recipients)
        // Any field other than cc or bcc, after the same normalizing, gives null, so the rule has
        // no effect.
        return when (field.trim().lowercase(Locale.getDefault())) {
            "cc" -> RecipientsToModify(recipientsPersons, emptyList(), addRecipient)
            "bcc" -> RecipientsToModify(emptyList(), recipientsPersons, addRecipient)
            else -> null
        }
    }

    /**
     * exceptions is left out of both equals and hashCode, so rules differing only in exceptions
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherCcBccRule = other as? CcBccRule
        return otherCcBccRule != null && otherCcBccRule.id == id && otherCcBccRule.userId == userId &&
                otherCcBccRule.field == field && otherCcBccRule.condition == condition &&
                otherCcBccRule.trigger == trigger && otherCcBccRule.recipients == recipients
    }

    override fun hashCode(): Int {
        return id.hashCode() + userId.hashCode() + field.hashCode() + condition.hashCode() + trigger.hashCode() +
                recipients.hashCode()

    }

    companion object {
        private const val TAG = "[CcBccRule]"

        fun buildFromPayload(payload: Response.RulesResponse): CcBccRule? {
            return try {
                // With no current user the result is null. A null exceptions list is stored as
                // empty.
                Gapi.currentUserId()?.let {
                    CcBccRule(payload.id,
                        it,
                        payload.field,
                        payload.condition,
                        payload.trigger,
                        payload.recipients,
                        payload.exceptions ?: emptyList())
                }
            } catch (t: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
                null
            }
        }

        /**
         * buildRecipients fills only one of cc and bcc. addRecipient false means those people are
         * to be removed.
         */
        data class RecipientsToModify(val cc: List<Person>, val bcc: List<Person>, val addRecipient: Boolean = true)
    }
}
