/*
 * Groups Label items into one list entry, either plain or as an expandable shared inbox that
 * buildSharedInboxFrom builds with five ticketing sub-labels. initForAdapter must run with a
 * Context before computedName and computedIcon hold display values, and it also prepares each
 * child label. sortLabels reorders the children in place. copy, equals and hashCode compare by the
 * stored fields and leave the computed display fields out of equality.
 */
package com.teltador.app.apis.model.label

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.label.Label.TeltadorLabel
import com.teltador.app.apis.model.label.Label.LabelType
import com.teltador.app.helpers.extension.toCopy
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.labels.LabelRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BulkLabel(
    var labels: MutableList<Label> = mutableListOf(), var nameResId: Int? = null, var isExpandable: Boolean = false
): BaseListItem() {
    var displayName: String? = null
    var isExpanded: Boolean = false
    var icon: Int? = null
    var sharedLabelId: String? = null
    var computedName: String? = null
    var computedIcon: Drawable? = null

    /**
     * Taken from nameResId, or from sharedLabelId when there is no resource id. With neither set
     * the identifier is 0.
     */
    override val identifier: Int
        get() = nameResId?.hashCode() ?: sharedLabelId.hashCode()

    companion object {
        // Runs on the Default dispatcher and returns an expandable group of five children. All
        // five share the source label's labelId and userId, take orders 0 to 4 and are typed as
        // ticketing, and only the MINE child gets the current user's picture URL.
        suspend fun buildSharedInboxFrom(label: Label): BulkLabel {
            return withContext(Dispatchers.Default) {
                val unassigned = Label(label.labelId, TeltadorLabel.UNASSIGNED.labelName, label.userId)
                unassigned.order = 0
                unassigned.type = LabelType.TICKETING.ordinal

                val mine = Label(label.labelId, TeltadorLabel.MINE.labelName, label.userId)
                mine.order = 1
                mine.type = LabelType.TICKETING.ordinal
                mine.imageUrl = CurrentUserRepository.instance.getCurrentUser()?.user?.getPictureUrl()

                val assigned = Label(label.labelId, TeltadorLabel.ASSIGNED.labelName, label.userId)
                assigned.order = 2
                assigned.type = LabelType.TICKETING.ordinal

                val pending = Label(label.labelId, TeltadorLabel.PENDING.labelName, label.userId)
                pending.order = 3
                pending.type = LabelType.TICKETING.ordinal

                val closed = Label(label.labelId, TeltadorLabel.CLOSED.labelName, label.userId)
                closed.order = 4
                closed.type = LabelType.TICKETING.ordinal

                // Each sub-label combines the shared label with its matching repository label
                mutableListOf(unassigned, mine, assigned, pending, closed).onEach {
                    // A missing repository label comes back as null, which listOfNotNull drops, so
                    // each child holds one or two labels.
                    val repoLabel = LabelRepository.instance.getLabelFromName(it.name)
                    it.labels = listOfNotNull(label, repoLabel)
                    // Joins with the default comma-space separator: source id s1 and repository id
                    // r9 give "s1, r9", and with no repository match the result is just "s1".
                    it.labelId = it.labels.joinToString { label -> label.labelId }
                    it.isNested = true
                }.let {
                    BulkLabel(it, isExpandable = true).let { bl ->
                        bl.displayName = label.name.removePrefix("Teltador/SharedLabel/")
                        bl.icon = R.drawable.ic_shared_inbox
                        bl.sharedLabelId = label.sharedLabelId
                        bl.isExpanded = label.isExpanded
                        bl
                    }
                }
            }
        }

    }

    /**
     * Children are prepared first; when icon is null, computedIcon keeps whatever value it already
     * had.
     */
    fun initForAdapter(context: Context) {
        labels.forEach { it.initForAdapter(context) }
        computedName = getDisplayName(context)
        icon?.let { computedIcon = ContextCompat.getDrawable(context, it) }
    }

    /**
     * Only labels already in the list are marked nested; labels added later are not.
     */
    fun setIsSharedInbox() {
        isExpandable = true
        icon = R.drawable.ic_shared_inbox
        labels.forEach { it.isNested = true }
    }

    fun sortLabels(): BulkLabel {
        if (labels.size > 1)
            // The key is text, so orders compare as strings: order 10 with name a gives "10a",
            // which sorts before order 2 with name a, "2a".
            labels.sortBy { "${it.order}${it.name}" }
        return this
    }

    /**
     * Uses a non-empty displayName first, then the resource string, and gives an empty string when
     * context or nameResId is missing.
     */
    fun getDisplayName(context: Context?): String? {
        return if (!displayName.isNullOrEmpty()) displayName
        else if (context != null && nameResId != null)
            context.getString(nameResId!!)
        else ""
    }

    override fun copy(): BulkLabel {
        // filterIsInstance keeps only the Label elements of the copied list. computedIcon below is
        // assigned directly, so both objects share the same Drawable.
        val bulk = BulkLabel(labels.toCopy().filterIsInstance<Label>().toMutableList(), nameResId, isExpandable)
        bulk.displayName = displayName
        bulk.isExpanded = isExpanded
        bulk.icon = icon
        bulk.sharedLabelId = sharedLabelId
        bulk.computedName = computedName
        bulk.computedIcon = computedIcon
        return bulk
    }

    override fun equals(other: Any?): Boolean {
        // Two bulk labels count as equal when the fields that hashCode sums match. computedName and
        // computedIcon play no part in this.
        return other is BulkLabel && labels == other.labels && nameResId == other.nameResId &&
            isExpandable == other.isExpandable && displayName == other.displayName &&
            isExpanded == other.isExpanded && icon == other.icon &&
            sharedLabelId == other.sharedLabelId
    }

    override fun hashCode(): Int {
        // Sums the field hashes, and null fields add 0 through Kotlin's nullable hashCode.
        var code = super.hashCode() + labels.hashCode()
        code += nameResId.hashCode() + isExpandable.hashCode()
        code += displayName.hashCode() + isExpanded.hashCode()
        code += icon.hashCode()
        code += sharedLabelId.hashCode()
        return code
    }
}
