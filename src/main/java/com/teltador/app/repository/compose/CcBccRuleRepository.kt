/*
 * Keeps locally stored Cc/Bcc rules in step with a remote endpoint and exposes them to observers.
 * A caller observes buildCcBccRulesLiveData, which attaches the DAO's observable query and then
 * runs fetchAll. fetchAll parses the remote payload into rules, inserts them, and deletes local
 * rules absent from the payload, so observers receive the synced rows. Database calls run on
 * Dispatchers.IO and share one lazily created instance.
 */
package com.teltador.app.repository.compose

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.compose.CcBccRule
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CcBccRuleRepository private constructor() {
    /**
     * The DAO is resolved on first use, so creating the repository does not touch the database.
     */
    private val mCcBccRuleDao by lazy { TeltadorDatabase.instance.ccBccRuleDao() }

    suspend fun insertAll(rules: List<CcBccRule>) {
        withContext(Dispatchers.IO) {
            // Failures are logged and not rethrown, so fetchAll still reaches deleteAll after a
            // failed insert.
            try { mCcBccRuleDao.insertAll(rules) }
            catch (t: Throwable) {
                when {
                    (t is SQLiteConstraintException) -> Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${t.localizedMessage}", t)
                    (t is CancellationException) -> Logger.warn(TAG, "[:insertAll] CancellationException: ${t.localizedMessage}", t)
                    else -> Logger.error(TAG, "[:insertAll] Exception: ${t.localizedMessage}", t)
                }
            }
        }
    }

    suspend fun getAll() = withContext(Dispatchers.IO) { mCcBccRuleDao.getAll() }

    fun buildCcBccRulesLiveData() = liveData<List<CcBccRule>>(context = Dispatchers.IO) {
        // The local query is attached before syncing, so observers see stored rows at once and
        // then each change the sync writes.
        emitSource(mCcBccRuleDao.getAllObservable())
        fetchAll()
    }

    suspend fun deleteAll(rules: List<CcBccRule>) {
        withContext(Dispatchers.IO) {
            try { mCcBccRuleDao.deleteAll(rules) }
            catch (t: Throwable) { Logger.error(TAG, "[:deleteAll] Exception: ${t.localizedMessage}", t) }
        }
    }

    // Syncs local rules with the remote ones: stores the fetched rules and removes local rules missing remotely.
    suspend fun fetchAll() {
        withContext(Dispatchers.Default) {
            // A null response, or one with any null field, skips the sync entirely: nothing is
            // inserted or deleted.
            Teltador.fetch(Endpoints::fetchCcBccRules, true, Teltador.instance, 3)
                ?.takeIf { it.allFieldAreNotNull() }?.let { response ->
                    mutableListOf<CcBccRule?>().let { remoteCcBccRules ->
                        (response.data as? LinkedTreeMap<*, *>)?.forEach { (id, tree) ->
                            Gson().toJson(tree)?.let { Gson().fromJson(it, Response.RulesResponse::class.java) }
                                ?.let { ccBccRulesResponse ->
                                    ccBccRulesResponse.id = id as? String ?: ccBccRulesResponse.id
                                    remoteCcBccRules.add(CcBccRule.buildFromPayload(ccBccRulesResponse))
                                }
                        }

                        (getAll()?.filter { it !in remoteCcBccRules } ?: emptyList()).apply {
                            insertAll(remoteCcBccRules.filterNotNull())
                            deleteAll(this)
                        }
                    }
                }
        }
    }

    companion object {
        private const val TAG = "[CcBccRuleRepository]"

        val instance by lazy { CcBccRuleRepository() }
    }
}
