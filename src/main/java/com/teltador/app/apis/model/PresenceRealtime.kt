/*
 * Represents a realtime presence event for one user origin as a BaseListItem, and copy()
 * duplicates all four fields.
 */
package com.teltador.app.apis.model

class PresenceRealtime(val action: String,
                       val userOrigin: String,
                       var userDisplayName: String?,
                       var userPictureUrl: String?) : BaseListItem() {
    /**
     * identifier uses only action and userOrigin, so changing the mutable display name or picture
     * keeps the identifier but changes hashCode.
     */
    override val identifier = action.hashCode() + userOrigin.hashCode()

    override fun copy() = PresenceRealtime(action, userOrigin, userDisplayName, userPictureUrl)

    override fun equals(other: Any?): Boolean {
        val otherPresence = other as? PresenceRealtime
        return otherPresence != null && otherPresence.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return super.hashCode() + action.hashCode() + userOrigin.hashCode() +
                (userDisplayName?.hashCode() ?: 0) + (userPictureUrl?.hashCode() ?: 0)
    }

}
