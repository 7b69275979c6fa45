/*
 * Holds a list of shared label ids. Each change assigns a new read-only copy instead of modifying
 * the existing list.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

class SharedLabelIdsList(
    var sharedlabels: List<String>?
) {

    fun fillDefaultIfNull() {
        if (sharedlabels == null) sharedlabels = listOf()
    }

    /**
     * Nothing happens when the list is null or lacks the id, and only the first matching entry is
     * removed.
     */
    fun removeSharedLabelId(sharedLabelId: String) {
        if (sharedlabels?.contains(sharedLabelId) == true) {
            sharedlabels = sharedlabels?.toMutableList()?.apply {
                remove(sharedLabelId)
            }?.toList()
        }
    }

    /**
     * A null list counts as empty, so adding "a" to null gives ["a"], and an id already present is
     * not added again.
     */
    fun addSharedLabelId(sharedLabelId: String) {
        if (sharedlabels?.contains(sharedLabelId) != true) {
            sharedlabels = (sharedlabels ?: listOf()).toMutableList().apply {
                add(sharedLabelId)
            }.toList()
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is SharedLabelIdsList) other.hashCode() == hashCode() else false
    }

    /**
     * A null list hashes to 0, the same as an empty list does.
     */
    override fun hashCode(): Int {
        return sharedlabels.hashCode()
    }
}
