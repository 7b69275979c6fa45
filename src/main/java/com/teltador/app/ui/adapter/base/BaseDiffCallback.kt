/*
 * Tells DiffUtil that two items are the same entry when their identifiers match, and that a row
 * needs no rebind only when the items are equal.
 */
package com.teltador.app.ui.adapter.base

import androidx.recyclerview.widget.DiffUtil

import com.teltador.app.apis.model.BaseListItem

class BaseDiffCallback : DiffUtil.ItemCallback<BaseListItem>() {
  override fun areItemsTheSame(oldItem: BaseListItem, newItem: BaseListItem) =
          oldItem.identifier == newItem.identifier

  override fun areContentsTheSame(oldItem: BaseListItem, newItem: BaseListItem) =
          oldItem == newItem
}
