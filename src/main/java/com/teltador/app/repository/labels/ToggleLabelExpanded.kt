/*
 * Flips a label's expanded flag, then saves just that label through the repository's DAO.
 */
package com.teltador.app.repository.labels

import com.teltador.app.apis.model.label.Label

internal suspend fun toggleIsExpanded(label: Label, repository: LabelRepository) {
  label.isExpanded = !label.isExpanded
  repository.mLabelDao.updateAll(listOf(label))
}
