/*
 * Gives access to the stored current user through one shared instance, running every DAO call on
 * the IO dispatcher. Reads come back either once or as LiveData that follows the table. Writes and
 * deletes catch every Throwable and only log it, so callers never see a failure.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.user.CurrentUserDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CurrentUserRepository private constructor() {
  /**
   * Lazy, so the database is opened on first use rather than when the repository is built.
   */
  private val mCurrentUserDao: CurrentUserDao by lazy {
    TeltadorDatabase.instance.currentUserDao()
  }

  fun getCurrentUserObservable(): LiveData<CurrentUser?> =
    liveData(Dispatchers.IO) {
      // emitSource forwards each value the DAO's LiveData emits, so observers see later changes to
      // the row.
      emitSource(mCurrentUserDao.getCurrentUserObservable())
    }

  suspend fun getCurrentUser(): CurrentUser? =
    withContext(Dispatchers.IO) {
      return@withContext mCurrentUserDao.getCurrentUser()
    }

  suspend fun setCurrentUser(user: User) {
    withContext(Dispatchers.IO) {
      try {
        // The User is wrapped in a CurrentUser before insert.
        mCurrentUserDao.insert(CurrentUser(user))
      } catch (throwable: Throwable) {
        // Nothing is rethrown: constraint and cancellation errors are logged as warnings, any
        // other as an error.
        when (throwable) {
          is SQLiteConstraintException -> {
            Logger.warn(
              TAG,
              "[:setCurrentUser] SQLiteConstraintException: ${throwable.localizedMessage}",
              throwable,
            )
          }
          is CancellationException -> {
            Logger.warn(
              TAG,
              "[:setCurrentUser] CancellationException: ${throwable.localizedMessage}",
              throwable,
            )
          }
          else -> {
            Logger.error(
              TAG,
              "[:setCurrentUser] Exception: ${throwable.localizedMessage}",
              throwable,
            )
          }
        }
      }
    }
  }

  suspend fun deleteCurrentUser() {
    withContext(Dispatchers.IO) {
      try {
        // As in setCurrentUser, a failure here is logged and swallowed.
        mCurrentUserDao.deleteCurrentUser()
      } catch (throwable: Throwable) {
        Logger.error(
          TAG,
          "[:deleteCurrentUser] Exception: ${throwable.localizedMessage}",
          throwable,
        )
      }
    }
  }

  companion object {
    private const val TAG = "[CurrentUserRepository]"

    /**
     * The private constructor makes this the only instance, created on first access.
     */
    val instance: CurrentUserRepository by lazy {
      CurrentUserRepository()
    }
  }
}
