/*
 * Stores a signed-in account as a Room row keyed by email and turns it into picture URLs, team
 * members and people. Token refresh is shared per email through a map of jobs: a call that finds
 * the token near expiry either starts a job or joins the one already running, then returns the
 * same User. saveDetail maps a server detail payload into UserDetail and saves the user only when
 * that detail changed. Equality and hashing use only email, display name, image URL and detail.
 */
package com.teltador.app.apis.model.user

import android.content.Context
import android.widget.ImageView
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.user.userDetail.Alias
import com.teltador.app.apis.model.user.userDetail.Credit
import com.teltador.app.apis.model.user.userDetail.UserDetail
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.UserRepository

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * email is both the primary key and under a unique index, so there is at most one row per email.
 */
@Entity(tableName = "user", indices = [Index(value = ["email"], name = "idx_u_user_pk", unique = true)])
class User(
    @PrimaryKey var email: String,
    @ColumnInfo(name = "display_name") var displayName: String,
    @ColumnInfo(name = "image_url") var imageUrl: String,
    @ColumnInfo(name = "firebase_token") var firebaseToken: String?,
    @ColumnInfo(name = "access_token") var accessToken: String,
    @ColumnInfo(name = "refresh_token") var refreshToken: String,
    var expires: String,
    @ColumnInfo(name = "first_name") var firstName: String?,
    @ColumnInfo(name = "last_name") var lastName: String?,
    var created: Boolean
) {
    /**
     * Not a constructor parameter, so a new User has no detail until saveDetail sets it. It drives
     * getPictureUrl and equality.
     */
    var
            detail: UserDetail? = null

    @ColumnInfo(name = "onboarding_done") var onboardingDone: Boolean = false

    fun printImageIn(context: Context, imageView: ImageView) {
        Helper.printImageIn(this, context, imageView)
    }

    // Uses the account image when no Teltador picture is set, or when the Teltador picture is only the default logo
    fun getPictureUrl(useOnlyTeltadorPictureUrl: Boolean = false): String =
        run {
            // An empty Teltador picture counts as unset. With useOnlyTeltadorPictureUrl, the default
            // logo URL is returned as is.
            detail?.picture?.takeIf { it.isNotEmpty() }?.run {
                // Example: a custom picture with the flag false is not the logo, so the custom URL
                // is returned. The logo with the flag false gives imageUrl.
                if (
                    !useOnlyTeltadorPictureUrl &&
                    (detail?.picture == null ||
                    detail?.picture?.contains("https://teltador.io/assets/logo/color_100.png") == true)
                )
                    imageUrl else detail?.picture ?: imageUrl
            } ?: imageUrl
        }

    /**
     * Equality compares email, display name, image URL and detail. Tokens,
     * expiry and flags never affect it.
     */
    override fun equals(other: Any?): Boolean {
        return (other is User).let {
            it && (other as User).let { o -> o.email == email && o.displayName == displayName && o.imageUrl == imageUrl && o.detail == detail }
        }
    }

    /**
     * Sums the hashes of the same four fields equals compares, so equal users get equal hashes. A
     * null detail adds 0.
     */
    override fun hashCode(): Int {
        var result = email.hashCode()
        result += displayName.hashCode()
        result += imageUrl.hashCode()
        result += detail?.hashCode() ?: 0
        return result
    }

    companion object {
        private const val TAG = "[User]"

        /**
         * Keyed by email and shared by every User instance. Each read and write holds this map's
         * lock.
         */
        internal val refreshTeltadorTokenJobs = mutableMapOf<String, Job>()

        internal fun getRefreshTeltadorTokenJobOf(userEmail: String) = synchronized(refreshTeltadorTokenJobs) { refreshTeltadorTokenJobs[userEmail] }
    }

    /**
     * Returns null when no refresh is needed; otherwise it returns this User once the job ends,
     * whether or not the token changed. expires must parse as a Long in epoch milliseconds, or
     * toLong throws. Example: with now at 1,000,000 and expires at 1,250,000, 1,250,000 <
     * 1,300,000, so it refreshes.
     */
    suspend fun refreshTeltadorToken(forceRefresh: Boolean = false, teltadorInstance: Teltador = Teltador.instance): User? = withContext(
        Dispatchers.Default
    ) {
        // Only refresh when forced or when the token expires within the next five minutes
        if (!forceRefresh && expires.toLong() >= Calendar.getInstance().timeInMillis + 300000) return@withContext null

        synchronized(refreshTeltadorTokenJobs) {
        // True when no job is stored (null != false) or the stored job has ended, so at most one
        // refresh per email runs at a time. Calling getRefreshTeltadorTokenJobOf here re-enters
        // the same monitor, which the JVM allows.
        if (getRefreshTeltadorTokenJobOf(email)?.run { isCompleted || isCancelled } != false)
            // launch makes the job a child of this withContext scope, so cancelling the caller
            // that started it also cancels the refresh for others joining it.
            refreshTeltadorTokenJobs[email] = launch(Dispatchers.Default) {
                // A null response leaves everything unchanged.
                UserRepository.instance.refreshTeltadorToken(refreshToken)?.apply {
                    // A partial response leaves the stored token, expiry and Teltador instance
                    // token unchanged.
                    if (allFieldAreNotNull()) {
                        // Only this in-memory User changes; nothing here calls save().
                        this@User.accessToken = token
                        // this@apply selects the response's expires, not the user's own field.
                        this@User.expires = this@apply.expires
                        teltadorInstance.accessToken = this@User.accessToken
                    }
                }
                return@launch
            }
        }

        // Joined outside the lock because a synchronized block can't suspend. It waits whether
        // this call or another started the job.
        getRefreshTeltadorTokenJobOf(email)?.join()

        return@withContext this@User
    }

    /**
     * A missing credit timestamp becomes 0L.
     */
    suspend fun saveDetail(detail: Response.UserDetail): Unit = withContext(Dispatchers.Default) {
        detail.run {
            UserDetail(
                admin,
                Alias.buildFromPayloads(aliases),
                Credit(
                    credits._timestamp.value ?: 0L,
                    credits.followups.value,
                    credits.notes.value,
                    credits.rules.value,
                    credits.scheduled.value,
                    credits.snoozed.value,
                    credits.templates.value,
                    credits.todos.value
                ),
                email,
                firstName,
                id,
                lastName,
                name,
                picture,
                plan
            )
        }.let {
            // Skips the database write when the built detail equals the stored one.
            if (this@User.detail != it) {
                this@User.detail = it
                save()
            }
        }
    }

    suspend fun save(): Unit = withContext(Dispatchers.Default) {
        UserRepository.instance.updateOrSave(this@User)
    }

    /**
     * Null when Gapi.currentUserId() gives no id. getPictureUrl(true) keeps the default logo
     * instead of replacing it with the account image.
     */
    fun toTeamMember(): TeamMember? = run {
        Gapi.currentUserId()?.run {
            TeamMember(
                this,
                displayName,
                email,
                getPictureUrl(true),
                ""
            )
        }
    }

    /**
     * The default getPictureUrl replaces the default logo with the account image.
     */
    fun toPerson(): Person = Person(displayName, email, false).also {
        it.imageUrl = getPictureUrl()
    }
}
