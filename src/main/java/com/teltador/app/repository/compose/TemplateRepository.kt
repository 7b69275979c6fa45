/*
 * Stores and reads Template rows through a lazily obtained DAO, and refreshes them from the
 * server. Database reads and writes run on the IO dispatcher, and the steps that combine them run
 * on Default. fetchTemplates loads the user's own templates, then the shared ones, and passes the
 * merged list to removeOldAndSaveNew. That method inserts the new list, then deletes stored
 * entries missing from it. insertAll rethrows errors and deleteAll only logs them, so a failed
 * insert stops the refresh and a failed delete does not.
 */
package com.teltador.app.repository.compose

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.compose.TemplateDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository of [Template].
 * It holds the DAO related to the given type and fetches templates from the API.
 */
class TemplateRepository private constructor() {
    /**
     * Resolved on first use, so creating the repository does not touch the database singleton.
     */
    private val mTemplateDao: TemplateDao by lazy {
        TeltadorDatabase.instance.templateDao()
    }

    suspend fun getAll(): List<Template>? =
        withContext(Dispatchers.IO) { mTemplateDao.getAll() }


    suspend fun getTemplateCategories(): List<Template.Companion.TemplateCategory> =
        withContext(Dispatchers.Default) {
            // A null result from getAll is treated as an empty list, so categories are built from
            // nothing rather than failing.
            Template.arrayToCategory(getAll() ?: listOf())
        }

    suspend fun getFromId(id: String?): Template? =
        withContext(Dispatchers.IO) {
            // Lookups are scoped to the current Gapi user id; with a null id or no user, the DAO
            // is not queried and null is returned.
            val userId: String? = Gapi.instance.userId
            return@withContext if (id != null && userId != null) mTemplateDao.getFromId(id, userId) else null
        }

    /**
     * Insert [Template]s to the Database.
     */
    suspend fun insertAll(templates: List<Template>) {
        withContext(Dispatchers.IO) {
            // Every Throwable, cancellation included, is logged here and rethrown, so
            // callers can tell whether the insert succeeded.
            try {
                mTemplateDao.insertAll(templates)
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException ->
                        Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: " + e.localizedMessage, e)
                    is CancellationException ->
                        Logger.warn(TAG, "[:insertAll] CancellationException: " + e.localizedMessage, e)
                    else ->
                        Logger.error(TAG, "[:insertAll] Exception: " + e.localizedMessage, e)
                }
                throw e
            }
        }
    }

    /**
     * Any failure, a constraint violation included, is logged and not rethrown, so
     * removeOldAndSaveNew still completes normally.
     */
    suspend fun deleteAll(templates: List<Template>) {
        withContext(Dispatchers.IO) {
            try {
                mTemplateDao.deleteAll(templates)
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException ->
                        Logger.warn(TAG, "[:deleteAll] SQLiteConstraintException: " + e.localizedMessage, e)
                    else ->
                        Logger.error(TAG, "[:deleteAll] Exception: " + e.localizedMessage, e)
                }
            }
        }
    }

    /**
     * Saves the given templates and deletes the stored ones whose id is not among them.
     */
    suspend fun removeOldAndSaveNew(templates: List<Template>) {
        withContext(Dispatchers.Default) {
            // Stale entries are computed before inserting and matched by id only. Because
            // insertAll rethrows its errors, deleteAll is skipped if the insert failed.
            val oldTemplates = getAll()?.filter { old -> templates.none { it.id == old.id } } ?: listOf()
            insertAll(templates)
            deleteAll(oldTemplates)
        }
    }

    suspend fun fetchTemplates(): Boolean =
        withContext(Dispatchers.Default) {
            val templates: MutableList<Template>
            val templatesResponse: Response.FetchTemplatesResponse? =
                Teltador.fetch(Endpoints::fetchTemplates, true, Teltador.instance, 3)

            // The own-templates response is required: unless it is non-null, fully populated and
            // has status 200, the refresh returns false before the shared fetch or any database
            // write.
            if (templatesResponse == null) {
                return@withContext false
            } else if (templatesResponse.allFieldAreNotNull() && templatesResponse.meta.status == 200) {
                templates = Template.buildFromPayloads(templatesResponse.data).toMutableList()
            } else {
                return@withContext false
            }

            val sharedTemplatesResponse: Response.FetchSharedTemplatesResponse? =
                Teltador.fetch(Endpoints::fetchSharedTemplates, true, Teltador.instance, 3)

            // A null shared response fails the whole refresh. A response that is present but
            // invalid only skips the shared templates, and the own templates are still saved.
            if (sharedTemplatesResponse == null) {
                return@withContext false
            } else if (sharedTemplatesResponse.allFieldAreNotNull() &&
                sharedTemplatesResponse.meta.status == 200 &&
                sharedTemplatesResponse.data.allFieldAreNotNull()
            ) {
                // Shared templates are built with the flag set to true and appended after the own
                // ones; for example, 4 own plus 2 shared gives a list of 6.
                templates.addAll(
                    Template.buildFromPayloads(
                        sharedTemplatesResponse.data.templates, true
                    )
                )
            }

            // An empty merged list returns false and leaves the stored templates untouched, so an
            // empty server answer never clears the store.
            if (templates.isNotEmpty()) {
                try {
                    removeOldAndSaveNew(templates)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    return@withContext false
                }
                return@withContext true
            }

            return@withContext false
        }

    companion object {
        private const val TAG = "[TemplateRepository]"

        /**
         * Singleton.
         */
        val instance: TemplateRepository by lazy {
            // The default lazy mode is synchronized, so concurrent first accesses share a single
            // instance.
            TemplateRepository()
        }
    }
}
