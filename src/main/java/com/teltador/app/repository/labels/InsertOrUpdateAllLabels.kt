package com.teltador.app.repository.labels

import com.teltador.app.apis.model.label.Label
import com.teltador.app.helpers.Logger

/**
 * Labels already stored for userId keep their local expanded state; every label is then written,
 * replacing the stored row with the same id.
 */
internal suspend fun LabelRepository.insertOrUpdateAllWork(labels: List<Label>, userId: String?) {
    try {
        val storedLabels = userId?.let { mLabelDao.getAllOfUser(it) } ?: emptyList()
        labels.forEach { label ->
            storedLabels.firstOrNull { it.labelId == label.labelId }?.let { label.isExpanded = it.isExpanded }
        }
        mLabelDao.insertAll(labels)
    } catch (e: Throwable) {
        Logger.error("[LabelRepository]", "[:insertOrUpdateAll] Exception: ${e.localizedMessage}", e)
    }
}
