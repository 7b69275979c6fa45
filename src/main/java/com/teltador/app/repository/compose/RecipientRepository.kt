/*
 * Keeps a local table of email recipients and fills it from the user's Gmail messages. findContact
 * runs a Gmail message search for the term; fetchFullMessages batch-fetches header metadata for
 * ids not processed before; saveContacts turns each sender, To, Cc and Bcc person into a Recipient
 * and writes them through insertAll. addOrUpdate writes a single person or recipient, inserting
 * only when the email is new or its stored name changes. The companion holds a synchronized list
 * of processed message ids shared by every search, and both Gmail calls wait for the Gapi sign-in
 * job and yield nothing when it hasn't completed or no credential exists.
 */
package com.teltador.app.repository.compose

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.BatchRequest
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.UserRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only reachable through the companion's instance, so every caller shares one repository and one
 * DAO.
 */
class RecipientRepository private constructor() {
    /**
     * Lazy, so the database is first opened on the first DAO use rather than at construction.
     */
    private val mRecipientDao by lazy { TeltadorDatabase.instance.recipientDao() }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses still create a
         * single repository.
         */
        val instance: RecipientRepository by lazy { RecipientRepository() }

        /**
         * List of all message ids that were tested
         */
        private val messageIdsTested: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

        private const val TAG = "[RecipientRepository]"
    }

    /**
     * The builder runs on IO once the result has an active observer and forwards every value the
     * DAO's LiveData emits.
     */
    fun getAllObservable(): LiveData<List<Recipient>> =
            liveData(Dispatchers.IO) {
                emitSource(mRecipientDao.getAllObservable())
            }

    suspend fun getByEmail(email: String): Recipient? {
        return withContext(Dispatchers.IO) {
            mRecipientDao.getByEmail(email)
        }
    }

    /**
     * Launched in GlobalScope, so the write outlives the caller; join keeps the returned Job
     * active until the inner write finishes, and a person that fromPerson maps to null is skipped.
     */
    fun addOrUpdate(person: Person): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            Recipient.fromPerson(person)?.let { addOrUpdate(it).join() }
        }
    }

    fun addOrUpdate(recipient: Recipient): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            val existingRecipient = getByEmail(recipient.email)
            // A copy of the stored row, so a new name makes it differ from that row and is stored.
            val recipientFound = existingRecipient?.let { Recipient(it.userId, it.email, it.name) }
                    ?: recipient

            // Update name if at least one of the two condition met
            // 1. Name of the found recipient is empty string
            // 2. New name length is more than 0 and is different from email
            if (recipientFound.name.isEmpty() || (recipient.name.length > 0 && recipient.name != recipient.email)) {
                // Example: stored name "" takes any new name, even one equal to the email; stored
                // "Ann" with new "Anna" becomes "Anna"; stored "Ann" with a new empty name or a
                // name equal to the email stays "Ann".
                recipientFound.name = recipient.name
            }
            // Insert when no recipient was stored for this email yet or its name changed
            if (existingRecipient != recipientFound) {
                // With nothing stored, existingRecipient is null, so the comparison is always true
                // and the incoming recipient itself is inserted.
                insert(recipientFound)
            }
        }
    }

    /**
     * Failures never reach the caller: constraint violations and cancellation are logged as
     * warnings, anything else as an error, and the call returns normally.
     */
    suspend fun insert(recipient: Recipient) {
        return withContext(Dispatchers.IO) {
            try {
                mRecipientDao.insert(recipient)
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                    }
                    else -> {
                        Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
                    }
                }
            }
        }
    }

    suspend fun insertAll(recipients: List<Recipient>) {
        return withContext(Dispatchers.IO) {
            try {
                // Only insert when the user of the first recipient is known
                if (UserRepository.instance.getByEmail(recipients.firstOrNull()?.userId ?: "") != null) {
                    mRecipientDao.insertAll(recipients)
                }
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${e.localizedMessage}", e)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insertAll] CancellationException: ${e.localizedMessage}", e)
                    }
                    else -> {
                        Logger.error(TAG, "[:insertAll] Exception: ${e.localizedMessage}", e)
                    }
                }
            }
        }
    }

    /**
     * Returns nothing; found contacts land in the database, where getAllObservable picks them up.
     */
    suspend fun findContact(search: String) {
        return withContext(Dispatchers.Default) {
            // Get the matching message ids by calling the Gmail api
            val response = fetchMessageIds(search) ?: return@withContext

            // Do nothing if no messages found
            response.messages?.let { fetchFullMessages(it) }
        }
    }

    private suspend fun fetchMessageIds(search: String): Response.SearchRecipientMessageListResult? {
        // Gmail treats terms in braces as alternatives, so a message matches if the term appears
        // anywhere or in any address field; at most 20 ids come back and fields trims each entry
        // to its id.
        val request = GapiRequest("GET", "{userId}/messages", null,
                mapOf(
                        "userId" to "me",
                        "maxResults" to "20",
                        "q" to "{ $search from:$search to:$search cc:$search bcc:$search }",
                        "fields" to "messages(id)",
                        "prettyPrint" to false
                )
        )

        return withContext(Dispatchers.Default) {
            val gapi = Gapi.instance

            // Waits for sign-in; a null signInJob makes the check below false, so no request is
            // sent.
            gapi.signInJob?.join()

            if (gapi.signInJob?.isCompleted == true && gapi.hasCredential()) {
                try {
                    // Call the Gmail messages api
                    val response = CallGoogleApi(request, gapi).executeRequest()

                    // Any network or parse failure in this block becomes null, which findContact
                    // treats as no result.
                    Gson().fromJson(response, Response.SearchRecipientMessageListResult::class.java)
                } catch (e: Throwable) {
                    // Do nothing if fail
                    null
                }
            } else {
                null
            }
        }
    }

    private suspend fun fetchFullMessages(messages: List<Response.MessageListResult>) {
        return withContext(Dispatchers.Default) {
            val requests = mutableListOf<GapiRequest>()
            for (response in messages) {
                val messageId = response.id

                // Do the next task only if message id hasn't been tested yet
                if (!messageIdsTested.contains(messageId)) {
                    // METADATA format with only the four address headers keeps each batched
                    // response small.
                    requests.add(
                            GapiRequest("GET", "{userId}/messages/$messageId", null,
                                    mapOf(
                                            "userId" to "me",
                                            "format" to Thread.ThreadFormat.METADATA,
                                            "metadataHeaders" to ArrayList<String>().apply {
                                                addAll(arrayOf("From", "To", "Cc", "Bcc"))
                                            },
                                            // Need id and payload(headers) to get the complete message object
                                            "fields" to "id, payload(headers)",
                                            "prettyPrint" to false
                                    )
                            )
                    )
                }
            }

            // A failed batch, missing sign-in or null batch result becomes an empty list, so
            // saveContacts still runs but writes nothing.
            saveContacts(
                    withContext(Dispatchers.Default) {
                        val gapi = Gapi.instance

                        gapi.signInJob?.join()

                        if (gapi.signInJob?.isCompleted == true && gapi.hasCredential()) {
                            try {
                                // Call the Gmail messages api
                                BatchRequest(requests, gapi).start()?.let {
                                    // Cast response back to a list of messages
                                    Gson().fromJson<List<Message>>(it, object : TypeToken<List<Message>>() {}.type)
                                }
                            } catch (e: Throwable) {
                                // Do nothing if fail
                                null
                            }
                        } else {
                            null
                        }
                    } ?: listOf()
            )
        }
    }

    /**
     * Each returned message yields its sender plus every To, Cc and Bcc person, and the same
     * person in several messages is listed once per appearance.
     */
    private suspend fun saveContacts(messages: List<Message>) {
        return withContext(Dispatchers.Default) {
            val recipients = mutableListOf<Person>()
            // Ids are recorded here, only for messages the batch actually returned, so ids whose
            // fetch failed are requested again on a later search.
            for (message in messages) {
                // Keep track of message ids that were tested
                messageIdsTested.add(message.id)

                // Add recipients to the list of contacts
                recipients.addAll(
                        listOf(
                                message.getSender(false, false),
                                *message.getTo(false, false).toTypedArray(),
                                *message.getCc(false, false).toTypedArray(),
                                *message.getBcc(false, false).toTypedArray()
                        )
                )
            }

            // Save all users contact informations
            insertAll(
                    recipients
                            .mapNotNull { Recipient.fromPerson(it) }
            )
        }
    }
}
