/*
 * Shows a list of Person accounts, whose null entries act as action rows, in either a spinner
 * header or a plain list. updateList replaces the backing list and notifies the adapter on the
 * main thread. Positions and count come from that list, nulls included. getView picks the compact
 * header layout when mForSpinner is set and the full account row otherwise. getDropDownView turns
 * each null slot into either an add-account row or, at the last position, a terms-and-privacy row.
 * Tapping the add-account row starts Gapi.signIn in spinner mode only, and the header flags are
 * read each time a header row is bound.
 */
package com.teltador.app.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.helpers.Helper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Click on an item defined as the header won't be caught at the moment
 */
class AccountAdapter(context: Context, private val mForSpinner: Boolean = true) : ArrayAdapter<Person>(context, R.layout.row_current_account), View.OnClickListener  {

    companion object {
        private const val TAG = "[AccountAdapter]"
    }

    /**
     * Fetched once from the context and used to inflate every row type below.
     */
    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Kept exactly as passed in, nulls included, so that null slots become action rows: for [a,
     * null, null] the count is 3, position 1 is add-account and position 2 is terms.
     */
    private var mPersons: List<Person?> = emptyList()
    /**
     * Runs on Dispatchers.Default and does nothing when the new list equals the current one by
     * content, so an unchanged list causes no redraw. The lists change on the main thread, with
     * their notification.
     */
    suspend fun updateList(persons: List<Person?>) {
       withContext(Dispatchers.Default) {
           if (persons != mPersons) {
               withContext(Dispatchers.Main) {
                   this@AccountAdapter.mPersons = persons
                   this@AccountAdapter.allPersons.clear()
                   // Only this side list is filtered, so [a, null, a] gives allPersons [a] while
                   // getCount stays 3.
                   this@AccountAdapter.allPersons.addAll(persons.filterNotNull().distinct())

                   notifyDataSetChanged()
               }
           }
       }
    }

    /**
     * Its indexes do not match adapter positions once nulls or duplicates are dropped; it changes
     * only inside updateList.
     */
    val allPersons: MutableList<Person> = mutableListOf()
    /**
     * An out-of-range position yields null instead of throwing, so it renders like an action slot.
     */
    override fun getItem(position: Int) : Person? = mPersons.getOrNull(position)

    /**
     * White header text when true, black when false; a change shows only when a header row is next
     * bound.
     */
    var headerLightText = true
    /**
     * When true the header shows only the email, even if a display name exists.
     */
    var headerCompactView = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
        if (mForSpinner) getSpinnerHeaderView(position, convertView, parent)
        else getDefaultView(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
        if (getItem(position) == null) {
            // Only the null at the very last position becomes the terms row, and every other null
            // becomes add-account; for a list ending in a non-null account no terms row appears.
            if (position == count - 1) getTermsAndPrivacyView(convertView, parent)
            else getAddAccountView(convertView, parent)
        } else {
            getDefaultView(position, convertView, parent)
        }

    private fun getSpinnerHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A recycled view is rebound in place with the same rules as a fresh one below.
        if (convertView != null) {
            val account = getItem(position)

            if (account != null) {
                val textColor = if (headerLightText) Color.WHITE else Color.BLACK

                convertView.findViewById<TextView>(R.id.tvDisplayName)?.setTextColor(textColor)
                convertView.findViewById<TextView>(R.id.tvEmail)?.setTextColor(textColor)

                // The email moves into the name slot and its own row is hidden, so a single line
                // is shown.
                if (account.displayName.isNullOrEmpty() || headerCompactView) {
                    convertView.findViewById<TextView>(R.id.tvDisplayName)?.text = account.email
                    convertView.findViewById<TextView>(R.id.tvEmail)?.visibility = View.GONE
                } else {
                    convertView.findViewById<TextView>(R.id.tvDisplayName)?.text = account.displayName
                    convertView.findViewById<TextView>(R.id.tvEmail)?.text = account.email
                    convertView.findViewById<TextView>(R.id.tvEmail)?.visibility = View.VISIBLE
                }
            }

            return convertView
        }

        return this@AccountAdapter.mInflater.inflate(R.layout.row_current_account, parent, false).apply {
            val account = getItem(position)

            if (account != null) {
                val textColor = if (headerLightText) Color.WHITE else Color.BLACK

                findViewById<TextView>(R.id.tvDisplayName)?.setTextColor(textColor)
                findViewById<TextView>(R.id.tvEmail)?.setTextColor(textColor)

                if (account.displayName.isNullOrEmpty() || headerCompactView) {
                    findViewById<TextView>(R.id.tvDisplayName)?.text = account.email
                    findViewById<TextView>(R.id.tvEmail)?.visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvDisplayName)?.text = account.displayName
                    findViewById<TextView>(R.id.tvEmail)?.text = account.email
                    findViewById<TextView>(R.id.tvEmail)?.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * A null account takes the first branch, because isNullOrEmpty is true for null, and leaves
     * the texts and picture unset.
     */
    private fun getDefaultView(position: Int, convertView: View?, parent: ViewGroup): View {
        return this@AccountAdapter.mInflater.inflate(R.layout.row_account, parent, false).apply {
            val account = getItem(position)
            if (account?.displayName.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tvDisplayName).text = account?.email
                findViewById<TextView>(R.id.tvEmail).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvDisplayName).text = account?.displayName
                findViewById<TextView>(R.id.tvEmail).text = account?.email
                findViewById<TextView>(R.id.tvEmail).visibility = View.VISIBLE
            }

            // The scale is reset to 1, the size that getAddAccountView changes to 1.2.
            findViewById<ImageView>(R.id.ivProfilePicture).scaleX = 1f
            findViewById<ImageView>(R.id.ivProfilePicture).scaleY = 1f

            // The picture is requested only for non-null accounts.
            account?.printImageIn(context, findViewById<ImageView>(R.id.ivProfilePicture))
        }
    }

    private fun getAddAccountView(convertView: View?, parent: ViewGroup): View {
        return this@AccountAdapter.mInflater.inflate(R.layout.row_account, parent, false).apply {
            findViewById<TextView?>(R.id.tvDisplayName)?.text = context.getString(R.string.add_new_account)
            findViewById<ImageView>(R.id.ivProfilePicture).setImageResource(R.drawable.ic_account_circle_grey_darken_24dp)
            findViewById<ImageView>(R.id.ivProfilePicture).scaleX = 1.2f
            findViewById<ImageView>(R.id.ivProfilePicture).scaleY = 1.2f
            findViewById<TextView>(R.id.tvEmail)?.visibility = View.GONE

            // Routes the tap to onClick below, which signs in only when mForSpinner is set.
            setOnClickListener(this@AccountAdapter)
        }
    }

    private fun getTermsAndPrivacyView(convertView: View?, parent: ViewGroup): View {
        return this@AccountAdapter.mInflater.inflate(R.layout.row_terms_and_privacy, parent, false).apply {
            // The app-version block in this shared layout is hidden for the dropdown.
            findViewById<LinearLayout?>(R.id.llAppVersion)?.visibility = View.GONE

            // Each label opens its own link through Helper.openLink with the row's context.
            findViewById<TextView?>(R.id.tvTerms)?.setOnClickListener {
                Helper.openLink(context, "https://app-vendor.example/legal/terms?ref=mobile")
            }

            findViewById<TextView?>(R.id.tvPrivacy)?.setOnClickListener {
                Helper.openLink(context, "https://app-vendor.example/legal/privacy?ref=mobile")
            }
        }
    }

    /**
     * Counts null entries too, so action rows occupy real positions.
     */
    override fun getCount(): Int = mPersons.count()


    override fun onClick(v: View?) {
        // In list mode the click is ignored.
        if (mForSpinner) {
            Gapi.signIn(context)
        }
    }
}
