/*
 * A list item with the fixed identifier 1 whose hash equals that identifier, so all instances
 * compare equal; copy builds a new instance.
 */
package com.teltador.app.apis.model.label

import com.teltador.app.apis.model.BaseListItem

class TermsAndPrivacy: BaseListItem() {
    override val identifier: Int = 1

    override fun copy(): BaseListItem {
        return TermsAndPrivacy()
    }

    override fun equals(other: Any?): Boolean {
        return (other as? TermsAndPrivacy)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return identifier
    }
}
