/*
 * A Room entity for a known email recipient of a user, keyed by email and user_id and
 * cascade-deleted with the User. It converts to and from Person and supports case-insensitive
 * search over name plus email.
 */
package com.teltador.app.apis.model.compose

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.User

import java.util.Locale

@Entity(tableName = "recipient", primaryKeys = ["email", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_recipient_fk")])
class Recipient(@ColumnInfo(name = "user_id") val userId: String,
                val email: String,
                name: String) {
    var name = name
    /**
     * Example: Recipient(u, "a@x", "a@x") stores name "" so the email is not shown twice.
     */
    init {
        if (name == email) {
            this.name = ""
        }
    }

    fun toPerson() = Person(name, email, false)

    fun contain(word: String): Boolean {
        // Name and email are joined without a separator, so a word spanning the join also matches.
        // Example: "Ann" and "ann@x" give "annann@x", and " ANN " or "nann" matches.
        val mergeEmailName = "$name$email".trim().lowercase(Locale.getDefault())
        val trimmedWord = word.trim().lowercase(Locale.getDefault())
        return mergeEmailName.contains(trimmedWord)
    }

    override fun equals(other: Any?): Boolean {
        val otherRecipient = other as? Recipient
        return otherRecipient != null && otherRecipient.userId == userId &&
                otherRecipient.email == email && otherRecipient.name == name
    }

    override fun hashCode(): Int {
        // name is mutable, so reassigning it changes hashCode; a Recipient held in a hash set
        // should not be renamed.
        return userId.hashCode() + email.hashCode() + name.hashCode()
    }

    override fun toString(): String {
        return ""
    }

    companion object {
        private const val TAG = "[Recipient]"

        fun arrayToPersons(recipients: List<Recipient>): List<Person> = recipients.map { it.toPerson() }

        fun fromPerson(person: Person): Recipient? {
            // Returns null when no user is signed in. A null fullName becomes "", matching the
            // init rule's empty name.
            return Gapi.currentUserId()?.let { Recipient(userId = it, person.email, person.fullName ?: "") }
        }
    }
}
