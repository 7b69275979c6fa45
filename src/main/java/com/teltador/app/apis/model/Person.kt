/*
 * Represents one email participant, built directly or parsed from address-list text, and formats
 * it back for headers, HTML links or template variables. Every construction runs setup(), which
 * may save the person as a recipient, swaps in the shared "me" text for the signed-in address, and
 * splits first and last names. The companion converts between comma-separated strings and person
 * lists.
 */
package com.teltador.app.apis.model

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.features.compose.TrackerBuilder.Companion.Recipient
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.compose.RecipientRepository
import java.util.Locale

class Person(
    var displayName: String? = null,
    val email: String,
    private val allowMe: Boolean = true,
    private val saveInRoom: Boolean = true
) :
    BaseListItem() {

    override val identifier: Int = email.hashCode()

    var fullName: String? = null
    var imageUrl: String? = null
    var firstName: String? = null
    var lastName: String? = null
    val isMe: Boolean get() = email == Gapi.currentUserId()

    /**
     * Runs on construction and on each updateDisplayName call, so saving and name splitting
     * repeat. fullName is taken before the "me" swap, so first and last names keep the real name.
     */
    private fun setup() {
        if (saveInRoom) {
            saveRecipient()
        }

        // replace empty displayName by null
        if (displayName != null && displayName!!.isEmpty()) {
            displayName = null
        }

        // set full name
        fullName = displayName

        //set me
        if (allowMe && email == Gapi.currentUserId()) {
            displayName = me
        }

        // set first name
        firstName = fullName?.trim()?.split(" ")?.firstOrNull() ?: fullName

        //set last name
        lastName = if (firstName == fullName) null
        else fullName?.replaceFirst(firstName.orEmpty(), "")?.trim()
    }

    init {
        setup()
    }


    fun updateDisplayName(displayName: String?) {
        this.displayName = displayName
        setup()
    }

    private fun saveRecipient() {
        if (!TeltadorDatabase.isInitialized()) return
        RecipientRepository.instance.addOrUpdate(this)
    }

    fun printImageIn(context: Context, imageView: ImageView) {
        Helper.printImageIn(this, context, imageView)
    }

    fun getDisplayName(onlyFirstName: Boolean): String {
        // The signed-in address always reads as the "me" text here, whatever allowMe was.
        if (email == Gapi.currentUserId()) return me

        return (if (onlyFirstName) firstName ?: displayName else displayName) ?: email
    }

    fun formatted(encode: Boolean = true, allowMeIfHave: Boolean = false): String {
        val displayName: String?
        displayName = if (allowMeIfHave) this.displayName
        else fullName
        // An empty name, or one equal to the email, is dropped, leaving "<email>". Otherwise the
        // name precedes the address, either raw or as a UTF-8 base64 encoded-word for MIME
        // headers.
        return ((if (!displayName.isNullOrEmpty() && displayName != email) {
            if (!encode) "$displayName "
            else "=?UTF-8?B?${Helper.encodeStringToBase64(displayName)}?= "
        } else "") + "<$email>")
    }

    fun formattedClickable(forForward: Boolean = false): String {
        val displayName = this.displayName
        val name = if (!displayName.isNullOrEmpty() && displayName != email) "${TextUtils.htmlEncode(displayName)} " else ""
        val encodedEmail = TextUtils.htmlEncode(email)
        val emailStr = "&lt;<a href=\"mailto:$encodedEmail\" target=\"_blank\">$encodedEmail</a>&gt;"


        // Forward headers wrap the name in a strong tag and the address in a span; otherwise name
        // and link are simply joined.
        return if (forForward) "<strong class=\"gmail_sendername\" dir=\"auto\">$name</strong><span dir=\"auto\">$emailStr</span>"
        else name + emailStr
    }

    fun toRecipient(): Recipient {
        return Recipient(displayName ?: "", email)
    }

    /**
     * Returns the value of the given template field, or the raw variable
     * when that value is empty; null for an unknown field.
     */
    fun getVariableField(fullVariable: String, field: String): String? {
        val f = when (field.trim()) {
            "name" -> displayName ?: ""
            "email" -> email
            "fname" -> firstName ?: ""
            "lname" -> lastName ?: ""
            else -> null
        }
        return f?.let { if (f.isNotEmpty()) f else fullVariable }
    }

    override fun toString(): String {
        return displayName ?: email
    }

    override fun copy(): Person {
        // saveInRoom is not passed, so the copy takes its default and saves again, while setup
        // recomputes names from the current displayName.
        return Person(displayName, email, allowMe)
    }

    override fun equals(other: Any?): Boolean {
        return (other as? Person)?.let { person -> person.hashCode() == hashCode() } ?: false
    }

    override fun hashCode(): Int {
        // super.hashCode() is the email hash, so the same email under different display names
        // normally compares unequal.
        return super.hashCode() + (displayName?.hashCode() ?: 0) + email.hashCode()
    }

    companion object {

        /**
         * Stays "me" until localizeMeText runs; persons set up earlier keep the text they already
         * received.
         */
        private var me = "me"

        fun localizeMeText(context: Context) {
            me = context.getString(R.string.person_is_me).lowercase(
                Locale.getDefault()
            )
        }

        fun getSomeone(): Person {
            return Person("Someone", "someone@unknown.com", false)
        }

        fun fromString(str: String, allowMe: Boolean = true, saveInRoom: Boolean = true): List<Person> {
            val liste = mutableListOf<Person>()
            if (str.isEmpty() || str.isBlank()) return liste.toList()
            var rawEmail: String? = null
            // Pieces are buffered in rawEmail until one contains "@". A quoted name holding a
            // comma first yields a piece without "@", which gets its comma back and is prefixed to
            // the next piece.
            str.split(",").forEach {
                rawEmail =
                    ("${rawEmail?:""}$it")

                // The greedy match takes the text between the first < and the last >. Without
                // brackets the whole buffer becomes the email.
                val email = ("<(.*)>".toRegex().find(rawEmail!!)?.groupValues?.get(1)
                    ?: rawEmail!!)
                        .lowercase(Locale.getDefault()).trim()

                if (email.indexOf("@") != -1) {
                    // substringBefore with an empty default gives a bare address an empty name,
                    // which is then replaced by the email.
                    var displayName: String? = rawEmail!!
                        .substringBefore("<","")
                        .replace("\"", "")
                        .replace("\\", "")
                        .trim()
                    if (displayName!!.isEmpty()) {
                        displayName = email
                    }

                    liste.add(
                        Person(
                            displayName,
                            email,
                            allowMe,
                            saveInRoom
                        )
                    )
                    rawEmail = null
                } else rawEmail += ","
            }
            return liste.toList()
        }

        fun arrayToString(persons: List<Person?>, encode: Boolean = true): String {
            return persons
                .filterNotNull()
                .joinToString(",") { it.formatted(encode) }
        }

        fun arrayToStringClickable(persons: List<Person>): String {
            return persons.joinToString(",") { it.formattedClickable() }
        }

        fun arrayToRecipients(persons: List<Person>): List<Recipient> {
            return persons.map { it.toRecipient() }
        }

        fun arrayToPerson(emails: List<String>): List<Person> {
            return emails.map { Person(it, it, false) }
        }
    }
}
