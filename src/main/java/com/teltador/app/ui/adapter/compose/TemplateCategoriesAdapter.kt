/*
 * Backs an expandable list whose groups are template categories and whose children are the
 * templates in each. mGroup starts as the full list passed in, and search replaces it with
 * filtered copies. Every count, group, child and id lookup goes through getGroup, whose getOrNull
 * turns an out-of-range position into null, zero or the given convertView instead of throwing.
 * search always filters from the original templateCategories, so each query is independent of the
 * one before it. Rows are inflated fresh on every call and styled by whether the category is
 * shared.
 */
package com.teltador.app.ui.adapter.compose

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.teltador.app.R
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.apis.model.compose.Template.Companion.TemplateCategory
import com.teltador.app.helpers.Helper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TemplateCategoriesAdapter(private val templateCategories: List<TemplateCategory>) : BaseExpandableListAdapter() {
    companion object {
        private const val TAG = "[TemplateCategoriesAdapter]"
    }

    /**
     * Holds the groups currently shown. search writes it only on the main thread, and the list
     * callbacks read it.
     */
    private var mGroup = templateCategories

    override fun getGroupCount(): Int = mGroup.size

    /**
     * Group ids hash the category name and child ids hash the template id, so an item keeps its id
     * across a search that still includes it.
     */
    override fun hasStableIds(): Boolean = true

    suspend fun search(str: String) = withContext(Dispatchers.Default) {
        // find templates that fulfill the search
        val simpleLoop = templateCategories.map { category ->
            val categoryNAme = category.name
            // Does a case-insensitive substring match in the default locale. An empty query keeps
            // every template, so every non-empty category comes back.
            val searchResults = category.templates.filter {
                it.name.toLowerCase(Locale.getDefault()).contains(str.toLowerCase(Locale.getDefault()))
            }
            // Builds a new category holding only the matches and leaves the original untouched, so
            // templateCategories keeps the full set for later searches.
            TemplateCategory(categoryNAme, searchResults, category.isSharedCategory)
        }.filter {
            // we don't want any categories showing that have 0 templates in them
            it.templates.isNotEmpty()
        }
        // The filtering runs on the default dispatcher, but the groups change and the redraw is
        // posted on the main thread.
        withContext(Dispatchers.Main) {
            // update groups
            mGroup = simpleLoop
            // re draw the list
            notifyDataSetChanged()
        }
    }

    /**
     * When groupPosition is beyond mGroup, getGroup gives null and the incoming convertView is
     * returned as is; otherwise a new row is inflated each time.
     */
    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? = getGroup(groupPosition)?.let { templateCategory ->
        val v = LayoutInflater.from(parent?.context)
            .inflate(R.layout.row_template_category, parent, false)
        // A shared category always shows the shared folder icon; other categories switch between
        // the open and closed icons with isExpanded.
        @DrawableRes val categoryIcon = if (templateCategory.isSharedCategory) {
            R.drawable.ic_folder_shared
        } else {
            if (isExpanded) {
                R.drawable.ic_folder_open
            } else {
                R.drawable.ic_folder
            }
        }
        @ColorRes val iconTintColor = if (templateCategory.isSharedCategory) {
            R.color.blue_light
        } else {
            R.color.grey_light_75
        }
        @ColorRes val backgroundTintColor = if (templateCategory.isSharedCategory) {
            R.color.blue_light
        } else {
            R.color.grey_more_horiz
        }
        @ColorInt val badgeTextColor = if (templateCategory.isSharedCategory) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        // A shared category shows the localized shared label instead of its own name.
        val templateCategoryName = if (templateCategory.isSharedCategory) {
            v.context.getString(R.string.shared)
        } else {
            templateCategory.name
        }
        v.apply {
            findViewById<ImageView>(R.id.ivTemplateCategory)?.setImageResource(categoryIcon)
            findViewById<ImageView>(R.id.ivTemplateCategory)?.setColorFilter(
                ContextCompat.getColor(v.context, iconTintColor),
                PorterDuff.Mode.SRC_IN
            )
            findViewById<TextView>(R.id.tvTemplateCategoryTitle)?.text = templateCategoryName
            findViewById<TextView>(R.id.tvTemplateCategoryTitle)?.setTypeface(null, if (isExpanded) Typeface.BOLD else Typeface.NORMAL)

            // The badge counts the templates in the current group, so after a search it shows only
            // the matches, for example 2 when 2 of 5 templates match.
            findViewById<TextView>(R.id.tvBadge)?.text = templateCategory.templates.size.toString()
            findViewById<TextView>(R.id.tvBadge)?.setTextColor(badgeTextColor)
            findViewById<CardView>(R.id.cvBadge)?.setCardBackgroundColor(
                ContextCompat.getColor(v.context, backgroundTintColor)
            )
        }
    } ?: convertView

    override fun getChild(groupPosition: Int, childPosition: Int): Template? =
        getGroup(groupPosition)?.templates?.getOrNull(childPosition)

    override fun getChildrenCount(groupPosition: Int): Int =
        getGroup(groupPosition)?.templates?.size ?: 0

    override fun getGroup(groupPosition: Int): TemplateCategory? =
        mGroup.getOrNull(groupPosition)

    /**
     * Falls back to 0 when no group exists at that position.
     */
    override fun getGroupId(groupPosition: Int): Long =
        getGroup(groupPosition)?.name?.hashCode()?.toLong() ?: 0L

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? = getChild(groupPosition, childPosition)?.let { template ->
        val isFromOwner = template.isShared
        val v = LayoutInflater.from(parent?.context)
            .inflate(R.layout.row_template, parent, false)
        // The owner picture is loaded and its card made visible under the same condition: the
        // template is shared and has a picture. The card therefore never shows without an image
        // request.
        if (isFromOwner && template.ownerPicture != null) {
            Helper.loadImage(v.context, template.ownerPicture, null, v.findViewById<ImageView>(R.id.ivOwnerPicture))
        }
        v.apply {
            findViewById<TextView>(R.id.tvTemplateName)?.text = template.name
            findViewById<CardView>(R.id.cvOwnerPicture)?.visibility = if (isFromOwner && template.ownerPicture != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    } ?: convertView

    /**
     * Falls back to 0 when the child is missing, the same as a missing group.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long =
        getChild(groupPosition, childPosition)?.id?.hashCode()?.toLong() ?: 0

    /**
     * Every child is selectable, so taps on any template can reach the list's child click
     * handling.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
