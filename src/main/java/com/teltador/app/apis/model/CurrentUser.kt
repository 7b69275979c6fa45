/*
 * Room entity for the signed-in account, whose primary key is always 0, so it names a single row.
 * It links an email to a User, which is either handed in or looked up by email. Validity and
 * connection state are then read from that User.
 */
package com.teltador.app.apis.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.repository.UserRepository

@Entity(tableName = "current_user")
class CurrentUser {

    @Ignore var  user: User? = null


    @Ignore constructor(user: User) {
        this.email = user.email
        this.user = user
    }

    /**
     * Room builds rows through this constructor. The id argument is unused, and isValid() turns
     * false when the email lookup returns no User.
     */
    constructor(id: Int, email: String) {
        this.email = email
        this.user = UserRepository.instance.getByEmail(email)
    }


    var email: String
    @PrimaryKey val id = 0


    fun isValid(): Boolean {
        return user != null
    }

    val isConnected: Boolean
        get() = Gapi.instance.userIsConnected(user)

    override fun equals(other: Any?): Boolean {
        return (other as? CurrentUser)?.let { currentUser -> currentUser.hashCode() == hashCode() } ?: false
    }

    override fun hashCode(): Int {
        return id + email.hashCode()
    }

    companion object {
        const val CURRENT_USER = 0
        fun isFRCUser(): Boolean =
            Gapi.currentUserId()?.endsWith("member-org.example") == true
    }
}
