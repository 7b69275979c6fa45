package com.teltador.app.apis.model.user

class Schedule(
    val userId: String,
    val threadId: String
) {

    /**
     * Two schedules are equal when the sums of their userId and threadId hash codes match.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Schedule)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return userId.hashCode() + threadId.hashCode()
    }
}
