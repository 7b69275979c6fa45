/*
 * Holds one row of the live feed filter list, either a title row or an activity type row, with a
 * mutable checked flag.
 */
package com.teltador.app.apis.model.livefeed

import com.teltador.app.ui.activity.LiveFeedActivity.LiveFeedFilterActivityType

class LiveFeedFilterItem(
        val text: String,
        val isTitle: Boolean = false,
        val type: LiveFeedFilterActivityType = LiveFeedFilterActivityType.NONE
) {
    var isChecked: Boolean = false
    
    /**
     * The copy carries over isChecked, which the constructor cannot take.
     */
    fun clone(): LiveFeedFilterItem {
        return LiveFeedFilterItem(this.text, this.isTitle, this.type).apply {
            this.isChecked = this@LiveFeedFilterItem.isChecked
        }
    }
    
    override fun equals(other: Any?): Boolean {
        return if (other is LiveFeedFilterItem) {
            other.text == text && other.isTitle == isTitle && other.isChecked == isChecked && other.type == type
        } else {
            false
        }
    }
    
    /**
     * Type is left out of the sum, and items that are equal under equals still get equal hashes.
     */
    override fun hashCode(): Int {
        return text.hashCode() + isTitle.hashCode() + isChecked.hashCode()
    }
}
