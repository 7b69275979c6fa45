/*
 * List entry for the navigation bar header carrying the user list; its fixed identifier 1 plus the
 * list's hash decide equality.
 */
package com.teltador.app.apis.model

import com.teltador.app.apis.model.user.User

class NavBarHeader(
    val users: List<User>
) : BaseListItem() {

    override val identifier: Int = 1

    override fun copy(): BaseListItem {
        return NavBarHeader(users)
    }

    override fun equals(other: Any?): Boolean {
        return (other as? NavBarHeader)?.let { fragment -> fragment.hashCode() == hashCode() } ?: false
    }

    override fun hashCode(): Int {
        return identifier + users.hashCode()
    }

}
