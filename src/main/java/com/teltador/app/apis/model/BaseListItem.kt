/*
 * Base for list entries whose equality and hash come only from the integer identifier each
 * subclass supplies.
 */
package com.teltador.app.apis.model

abstract class BaseListItem {

    abstract val identifier: Int

    override fun equals(other: Any?): Boolean {
        return (other as? BaseListItem)?.let { item -> item.hashCode() == hashCode() } ?: false
    }

    override fun hashCode(): Int {
        return identifier
    }

    abstract fun copy(): BaseListItem
}
