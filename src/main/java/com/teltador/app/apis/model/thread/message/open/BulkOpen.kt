/*
 * Groups Open records under one BulkOpensTypes bucket with a localized heading, and uses the
 * bucket's ordinal as its identifier, so each bucket type gets its own. The mutable isFirstBulk
 * flag is carried over by copy and counts toward equality.
 */
package com.teltador.app.apis.model.thread.message.open

import android.content.Context
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.ui.viewModel.conversation.ActivityStreamViewModel.BulkOpensTypes

class BulkOpen(val type: BulkOpensTypes, val opens: List<Open>) : BaseListItem() {
    override val identifier: Int = type.ordinal

    var isFirstBulk = false

    /**
     * Every type besides TODAY, YESTERDAY and THIS_WEEK maps to the older-than-a-week string.
     */
    fun getName(context: Context): String {
        return when(type) {
            BulkOpensTypes.TODAY -> context.getString(R.string.today)
            BulkOpensTypes.YESTERDAY -> context.getString(R.string.yesterday)
            BulkOpensTypes.THIS_WEEK -> context.getString(R.string.this_week)
            else -> context.getString(R.string.older_than_a_week)
        }
    }

    override fun copy(): BulkOpen {
        return BulkOpen(type, opens).apply {
            isFirstBulk = this@BulkOpen.isFirstBulk
        }
    }

    /**
     * Equality only compares the summed hash codes.
     */
    override fun equals(other: Any?) = (other as? BulkOpen)?.hashCode() == hashCode()
    override fun hashCode() = super.hashCode() +
                type.value.hashCode() +
                opens.hashCode() +
                isFirstBulk.hashCode()
}
