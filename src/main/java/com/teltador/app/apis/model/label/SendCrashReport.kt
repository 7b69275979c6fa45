/*
 * A list item with the fixed identifier 1, so any two instances are equal because equality
 * compares that constant hash; copy makes a new instance.
 */
package com.teltador.app.apis.model.label

import com.teltador.app.apis.model.BaseListItem

class SendCrashReport: BaseListItem() {
    override val identifier: Int = 1

    override fun copy(): BaseListItem {
        return SendCrashReport()
    }

    override fun equals(other: Any?): Boolean {
        return (other as? SendCrashReport)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return identifier
    }
}
