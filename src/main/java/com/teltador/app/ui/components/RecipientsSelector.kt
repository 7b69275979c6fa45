/*
 * A chip-style recipient picker: text typed into an autocomplete field becomes a Person, which is
 * looked up in the adapter's recipients or the repository, added to selectedRecipients, and shown
 * as a Chip in the chip group. Removing a recipient finds its chip by the absolute hash of its
 * email. Most work runs in GlobalScope coroutines on Default and switches to Main for view
 * changes, while selectedRecipients is guarded by synchronizing on the list itself. Every remove,
 * and every add that is not a duplicate, passes a snapshot of the list to the listener if one is
 * set. The hasFocus setter switches between an expanded editing state and a collapsed single-line
 * state that commits pending text.
 */
package com.teltador.app.ui.components

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.teltador.app.R
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.helpers.Avatar
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.compose.RecipientRepository
import com.teltador.app.ui.adapter.compose.RecipientAdapter
import com.google.android.material.chip.Chip
import kotlinx.android.synthetic.main.selector_recipients.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecipientsSelector(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    var snackbarManager: SnackbarManager? = null

    private var listener: RecipientsSelectorListener? = null
    /**
     * The view changes are posted to Main, so they happen after the setter returns. Below API 23
     * imm is null and the keyboard is left alone. Losing focus commits typed text with
     * removeIfInvalid set, so invalid text is silently cleared instead of raising a snackbar.
     */
    var hasFocus: Boolean = false
        set(value) {
            field = value

            GlobalScope.launch(Dispatchers.Main) {
                val imm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) context.getSystemService(InputMethodManager::class.java) else null

                if (value) {
                    actvRecipients.requestFocus()
                    cgRecipients.isSingleLine = false
                    imm?.hideSoftInputFromWindow(windowToken, 0)
                    imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                } else {
                    actvRecipients.clearFocus()
                    cgRecipients.isSingleLine = true
                    addNewRecipient(removeIfInvalid = true)
                }
            }
        }

    /**
     * Internal code locks on this list before touching it; callers that mutate it directly bypass
     * that lock and the chip views.
     */
    val selectedRecipients: MutableList<Person> = mutableListOf()

    private val mAdapter: RecipientAdapter = RecipientAdapter(context, emptyList())

    init {
        inflate(context, R.layout.selector_recipients, this)
        initAttrs(attrs)
        actvRecipients?.imeOptions = EditorInfo.IME_ACTION_DONE
        actvRecipients?.threshold = 0
        actvRecipients?.setAdapter(mAdapter)
        actvRecipients?.dropDownVerticalOffset = Helper.intToDp(8, context)
        mAdapter.onStartToFindContacts {
            GlobalScope.launch(Dispatchers.Main) {
                pbSearching?.visibility = View.VISIBLE
            }
        }
        mAdapter.onEndToFindContacts {
            GlobalScope.launch(Dispatchers.Main) {
                pbSearching?.visibility = View.INVISIBLE
            }
        }
        // Forwarding only real changes avoids rerunning the setter, which would post another
        // keyboard toggle.
        actvRecipients?.setOnFocusChangeListener { _, hasFocus ->
            if (this.hasFocus != hasFocus) {
                this.hasFocus = hasFocus
            }
        }
        // Delete on an empty input removes the last selected recipient
        actvRecipients?.setOnKeyListener { _, keyCode, event ->
            val editText = actvRecipients

            // Acting only on ACTION_UP removes one recipient per key press. Returning false still
            // lets the field handle the key.
            if (editText?.text != null && editText.text.isEmpty() && selectedRecipients.isNotEmpty() && event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                removePerson(selectedRecipients.last())
            }
            false
        }
        actvRecipients?.setOnItemClickListener { parent, view, position, id ->
            recipientClicked(position)
        }
        actvRecipients?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addNewRecipient()
            }
            // Every editor action is consumed, not just DONE.
            return@setOnEditorActionListener true
        }
        llRecipients?.setOnClickListener {
            hasFocus = true
        }
    }

    /**
     * The adapter is refreshed off the main thread, then refiltered with the current text so the
     * open dropdown shows the new data.
     */
    fun updateRecipients(recipients: List<Recipient>) = GlobalScope.launch(Dispatchers.Default) {
        mAdapter.update(recipients)

        withContext(Dispatchers.Main) {
            mAdapter.filter.filter(actvRecipients?.text)
        }
    }

    private fun recipientClicked(position: Int) = GlobalScope.launch(Dispatchers.Default) {
        val recipient = mAdapter.getItem(position)?.toPerson()

        // Clicking a suggestion that is already selected toggles it off. This check uses Person
        // equality, while addRecipient deduplicates by email.
        if (recipient != null && !selectedRecipients.contains(recipient)) { addRecipient(recipient) } else if (recipient != null) { removePerson(recipient) }
    }

    fun hasRecipients(): Boolean = selectedRecipients.isNotEmpty()

    fun addRecipients(persons: List<Person>) = GlobalScope.launch(Dispatchers.Default) {
        persons.forEach {
            addRecipient(it)
        }
    }

    suspend fun addRecipient(person: Person): Unit = withContext(Dispatchers.Default) {
        // The adapter's loaded recipients are checked first, and the repository only if none
        // matches.
        var recipient: Recipient? = mAdapter.allRecipients.firstOrNull { it.email == person.email }
        if (recipient == null) {
            recipient = RecipientRepository.instance.getByEmail(person.email)
        }

        val personToAdd = if (person.displayName.isNullOrEmpty() || person.displayName == person.email) recipient?.toPerson() ?: person else person

        withContext(Dispatchers.Main) {
            // The input is cleared before the duplicate check, so typing an existing address still
            // empties the field.
            actvRecipients?.text?.clear()
        }

        synchronized(selectedRecipients) {
            if (selectedRecipients.any { it.email == personToAdd.email }) {
                // This leaves the whole withContext block, so a duplicate adds no chip, no
                // repository write and no listener call.
                return@withContext
            }

            selectedRecipients.add(personToAdd)
        }

        withContext(Dispatchers.Main) {
            (inflate(context, R.layout.chip_recipient, null) as? Chip)?.let { chip ->
                cgRecipients?.let { group ->
                    chip.id = Math.abs(personToAdd.email.hashCode())
                    chip.text = if (personToAdd.displayName.isNullOrEmpty()) personToAdd.email else personToAdd.displayName
                    chip.chipIcon = BitmapDrawable(chip.context.resources, Avatar(personToAdd.email, personToAdd.displayName).build())

                    // Both callbacks return true, so Glide leaves the target alone. On failure the
                    // generated avatar stays; on success the icon is set by hand.
                    Helper.loadImage(chip.context, personToAdd.imageUrl, null, null, object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            return true
                        }
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            if (resource != null) {
                                chip.chipIcon = resource
                            }

                            return true
                        }
                    })
                    chip.setOnCloseIconClickListener {
                        // When the selector is collapsed, the first tap on the close icon only
                        // focuses it; removal needs a second tap.
                        if (!putFocus()) {
                            removePerson(personToAdd)
                        }
                    }
                    chip.setOnClickListener {
                        putFocus()
                    }

                    // Index childCount - 1 puts the chip before the group's last child, keeping
                    // that child at the end. With an empty group the index is -1, which appends.
                    group.addView(chip, (cgRecipients?.childCount ?: 0) - 1)
                }
            }
        }

        // The repository is updated only after the chip has been queued on Main.
        RecipientRepository.instance.addOrUpdate(personToAdd)

        listener?.onRecipientsSelectedChanges(this@RecipientsSelector.id, synchronized(selectedRecipients) { selectedRecipients.toList() })
    }

    private fun initAttrs(attrs: AttributeSet) {
        // The array holds a single attribute, so index 0 reads it. Assigning hasFocus runs the
        // full setter during init.
        val ta = context?.obtainStyledAttributes(attrs, listOf(R.attr.hasFocus).toIntArray())

        hasFocus = ta?.getBoolean(0, false) == true

        ta?.recycle()
    }

    /**
     * Returns true only when this call moved the selector from unfocused to focused, which lets
     * chip handlers treat a first tap as focus only.
     */
    fun putFocus(): Boolean {
        var hasPutFocus = false
        if (!hasFocus) {
            hasFocus = true
            hasPutFocus = true
        }

        return hasPutFocus
    }

    fun removeRecipients(persons: List<Person>) = GlobalScope.launch(Dispatchers.Default) {
        persons.forEach {
            removePerson(it)
        }
    }

    private fun removePerson(person: Person) = GlobalScope.launch(Dispatchers.Default) {
        // Removal uses Person equality; the listener still gets the remaining list even if the
        // person was not present.
        val remaining = synchronized(selectedRecipients) {
            selectedRecipients.remove(person)
            selectedRecipients.toList()
        }

        listener?.onRecipientsSelectedChanges(id, remaining)

        withContext(Dispatchers.Main) {
            actvRecipients?.text?.clear()
            // The chip is located by the same absolute email hash used when it was created.
            cgRecipients?.findViewById<Chip?>(Math.abs(person.email.hashCode()))?.let { chip ->
                cgRecipients?.removeView(chip)
            }
        }
    }

    /**
     * Empty or whitespace-only text does nothing. Only text matching the platform email pattern
     * becomes a recipient.
     */
    private fun addNewRecipient(removeIfInvalid: Boolean = false) = GlobalScope.launch(Dispatchers.Default) {
        val text = actvRecipients.text.toString().trim()

        if (text.isNotEmpty()) {
            if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                val person = Person.fromString(text, false).firstOrNull()
                if (person != null) {
                    // Blanking a name that merely repeats the email lets addRecipient fill it from
                    // the stored recipient.
                    if (person.email == person.displayName) { person.updateDisplayName("") }
                    addRecipient(person)
                }
            } else {
                withContext(Dispatchers.Main) {
                    if (removeIfInvalid) {
                        actvRecipients?.text?.clear()
                    } else {
                        snackbarManager?.show(R.string.invalid_email)
                    }
                }
            }
        }
    }

    fun setRecipientsSelectorListener(newListener: RecipientsSelectorListener) {
        listener = newListener
    }

    interface RecipientsSelectorListener {
        /**
         * Called from coroutines running on a background dispatcher, with the selector's view id
         * and a snapshot of the selection.
         */
        suspend fun onRecipientsSelectedChanges(id: Int, recipients: List<Person>): Job
    }


    companion object {
        private const val TAG = "[RecipientsSelector]"
    }
}
