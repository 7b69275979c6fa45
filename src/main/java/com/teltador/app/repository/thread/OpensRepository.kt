/*
 * Fetches a mail thread's open and link-open records from the Teltador API, turns them into Open
 * rows and stores them through the opens DAO, while also exposing DAO queries as LiveData.
 * fetchAllOpensByThreadId runs the two private fetchers one after the other. Each fetcher returns
 * null when its account gate or the response check fails, so callers can tell a failure apart from
 * an empty result. The merged rows are inserted once, then again from the avatar callback. The
 * private constructor leaves the lazily built companion instance as the only shared object.
 */
package com.teltador.app.repository.thread

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.api.Response.TrackOpens
import com.teltador.app.apis.api.Response.TrackOpensResponse
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.firebase.FirebaseSettings
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.thread.OpensDao
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.AvatarsRepository
import com.teltador.app.repository.SettingsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OpensRepository private constructor() {

	/**
	 * The DAO is resolved on first use, so the database instance is only touched when a repository
	 * method first needs it.
	 */
	private val mOpensDao: OpensDao by lazy { TeltadorDatabase.instance.opensDao() }

	suspend fun insertAll(opens: List<Open>) {
		withContext(Dispatchers.IO) {
			try {
				// Every failure is logged and swallowed here, so callers never see an insert
				// error. A CancellationException is logged as a warning, just like a constraint
				// violation.
				mOpensDao.insertAll(opens)
			} catch (throwable: Throwable) {
				when (throwable) {
					is SQLiteConstraintException -> Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${throwable.localizedMessage}", throwable)
					is CancellationException     -> Logger.warn(TAG, "[:insertAll] CancellationException: ${throwable.localizedMessage}", throwable)
					else                         -> Logger.error(TAG, "[:insertAll] Exception: ${throwable.localizedMessage}", throwable)
				}
			}
		}
	}

	fun getCountByThreadIdObservable(threadId: String): LiveData<Int> =
		liveData(Dispatchers.IO) {
			// emitSource forwards every later DAO emission, so the returned LiveData follows count
			// changes for the thread.
			emitSource(mOpensDao.getCountByThreadIdObservable(threadId))
		}

	fun getAllObservable(threadId: String?): LiveData<List<Open>> =
		liveData(Dispatchers.IO) {
			// With a null threadId nothing is emitted, so observers get no value at all rather
			// than an empty list.
			threadId?.let { emitSource(mOpensDao.getAllObservable(it)) }
		}

	suspend fun muteThread(threadId: String?) =
		withContext(Dispatchers.Default) {
			Teltador.call(
				Endpoints::muteThread,
				Teltador.instance,
				Request.MuteThreadBody(threadId ?: return@withContext null),
				awaitSignIn = true,
				retryLeft = 3
			)
		}

	suspend fun fetchAllOpensByThreadId(threadId: String?, userEmail: String? = null) {
		withContext(Dispatchers.Default) {
			// The two requests run in sequence, and the link request starts only after the opens
			// request finishes.
			val opens: List<TrackOpens>? = getOpensByThread(threadId, userEmail)
			val linkOpens: List<TrackOpens>? = getLinkOpensByThread(threadId, userEmail)

			// Only the both-null case stops here. For example, opens = [] with linkOpens = null
			// still goes on and inserts an empty list.
			if (opens == null && linkOpens == null) {
				return@withContext
			}

			val list: MutableList<TrackOpens> = mutableListOf<TrackOpens>()
			opens?.let { list.addAll(it) }
			linkOpens?.let { list.addAll(it) }

			val opensList: List<Open> = Open.buildFromPayloads(list.toList())
			insertAll(opensList)
			// Store the opens again once their avatars have been fetched
			AvatarsRepository.instance.fetchAvatarsFromOpens(opensList) {
				insertAll(opensList)
			}
		}
	}

	private suspend fun getOpensByThread(threadId: String?, userEmail: String? = null): List<TrackOpens>? {
		return withContext(Dispatchers.Default) {

			// For a specific account, both the plan feature and the read receipts setting must be on
			userEmail?.let {
				val isFeatureEnable: Boolean = Plan.featureEnable(Plan.FeatureName.TRACKING_STATISTICS, it)
				if (!isFeatureEnable) {
					return@withContext null
				}

				val settings: FirebaseSettings? = SettingsRepository.instance.getOfUserEmail(it)?.firebaseSettings
				val isTrackingEnable      =  settings?.receipts?.enabled?.value	?: false
				if (!isTrackingEnable) {
					return@withContext null
				}
			}

			val response: TrackOpensResponse? = if (userEmail == null) {
				Teltador.call(
					Endpoints::getOpensByThread,
					Teltador.instance,
					threadId,
					false,
					awaitSignIn = true,
					retryLeft = 3
				)
			} else {
				// If no per-account service can be created, response is null and the method
				// returns null.
				Teltador.createInstanceService(userEmail)?.let {
					Teltador.call(
						Endpoints::getOpensByThread,
						it,
						threadId,
						false,
						awaitSignIn = false,
						retryLeft = 3
					)
				}
			}

			// An empty list means a successful 200 with no data, while null means a missing,
			// incomplete or non-200 response.
			return@withContext if (response != null && response.allFieldAreNotNull() && response.meta.status == 200) {
				response.data ?: emptyList()
			} else {
				null
			}
		}
	}

	private suspend fun getLinkOpensByThread(threadId: String?, userEmail: String? = null): List<TrackOpens>? {
		return withContext(Dispatchers.Default) {
			userEmail?.let {
				val isFeatureEnable: Boolean = Plan.featureEnable(Plan.FeatureName.LINK_TRACKING, it)
				if (!isFeatureEnable) {
					return@withContext null
				}

				val settings              = SettingsRepository.instance.getOfUserEmail(it)?.firebaseSettings
				// This reads the same receipts.enabled flag that getOpensByThread checks. Only the
				// plan feature differs between the two gates.
				val isLinkTrackingEnabled = settings?.receipts?.enabled?.value ?: false
				if (!isLinkTrackingEnabled) {
					return@withContext null
				}
			}

			val response: TrackOpensResponse? = if (userEmail == null) {
				Teltador.call(
					Endpoints::getLinkOpensByThread,
					Teltador.instance,
					threadId,
					awaitSignIn = true,
					retryLeft = 3
				)
			} else {
				Teltador.createInstanceService(userEmail)?.let {
					Teltador.call(
						Endpoints::getLinkOpensByThread,
						it,
						threadId,
						awaitSignIn = false,
						retryLeft = 3
					)
				}
			}

			return@withContext if (response != null && response.allFieldAreNotNull() && response.meta.status == 200) {
				response.data ?: emptyList()
			} else {
				null
			}
		}
	}

	companion object {
		private val TAG = "[OpensRepository]"

		/**
		 * lazy is synchronized by default, so concurrent first accesses still build a single
		 * repository.
		 */
		val instance: OpensRepository by lazy {
			OpensRepository()
		}
	}
}
