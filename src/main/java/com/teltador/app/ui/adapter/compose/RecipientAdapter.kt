/*
 * Backs a recipient autocomplete dropdown with two lists: allRecipients is the unfiltered source,
 * and recipients is the displayed list that getCount, getItem and getView read. The Filter narrows
 * allRecipients on the filter thread. Each non-empty query also starts a debounced repository
 * lookup, which reports through the start and end callbacks. Filter results replace only the
 * displayed list on the main thread, while update replaces both lists through the update queue.
 */
package com.teltador.app.ui.adapter.compose

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.teltador.app.R
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.helpers.queue.SimpleQueue
import com.teltador.app.repository.compose.RecipientRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecipientAdapter(context: Context, recipients: List<Recipient>) : ArrayAdapter<Recipient>(context, R.layout.row_recipient) {

    companion object {
        private const val TAG = "[RecipientAdapter]"
    }

    private var onStartToFindContacts: (() -> Unit)? = null
    private var onEndToFindContacts: (() -> Unit)? = null

    /**
     * Both callbacks are invoked from a Dispatchers.Default coroutine, not the main thread, so UI
     * work inside them must switch threads.
     */
    fun onStartToFindContacts(block: () -> Unit) {
        onStartToFindContacts = block
    }

    fun onEndToFindContacts(block: () -> Unit) {
        onEndToFindContacts = block
    }

    private var recipients: List<Recipient> = recipients
    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val mUpdateQueue: SimpleQueue = SimpleQueue()
    /**
     * The work is handed to mUpdateQueue, and the lists are compared first, so an equal list
     * triggers no notifyDataSetChanged.
     */
    suspend fun update(newRecipients: List<Recipient>) {
        return withContext(Dispatchers.Default) {
            mUpdateQueue.enqueue {
                if(recipients != newRecipients) {
                    // Both fields are written on the main thread, the same thread publishResults
                    // uses, keeping list swaps on the thread that draws the rows.
                    withContext(Dispatchers.Main) {
                        recipients = newRecipients
                        allRecipients = newRecipients
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
    /**
     * getOrNull returns null for a position outside the displayed list, and getView then returns
     * the row without binding it.
     */
    override fun getItem(position: Int): Recipient? {
        return recipients.getOrNull(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows keep earlier text and visibility, so both name branches below set
        // visibility explicitly.
        val convertView = convertView ?: mInflater.inflate(R.layout.row_recipient, parent, false)
        getItem(position)?.let { recipient ->
            convertView.findViewById<TextView>(R.id.tvEmail)?.text = recipient.email.trim()
            // The picture card is hidden on every row.
            convertView.findViewById<CardView>(R.id.cvProfilePicture)?.visibility = View.GONE
            if(recipient.name.isNotEmpty()){
                convertView.findViewById<TextView>(R.id.tvDisplayName)?.text = recipient.name.trim()
                convertView.findViewById<TextView>(R.id.tvDisplayName)?.visibility = View.VISIBLE
            } else {
                convertView.findViewById<TextView>(R.id.tvDisplayName)?.visibility = View.GONE
            }
        }
        return convertView
    }

    override fun getCount(): Int {
        return recipients.size
    }

    private var startSearchContactJob: Job? = null

    /**
     * Each non-empty search cancels the pending lookup and starts a new one, so typing "a", "ab",
     * "abc" within one second reaches the repository only with "abc". Null or empty searches leave
     * any pending lookup running.
     */
    private fun findContact(search: String?) = GlobalScope.launch(Dispatchers.Default) {
        if (search != null && search.isNotEmpty()) {
            startSearchContactJob?.cancel()
            startSearchContactJob = launch(Dispatchers.Default) {
                // Debounce before querying the repository
                delay(1000)
                onStartToFindContacts?.invoke()
                RecipientRepository.instance.findContact(search)
                onEndToFindContacts?.invoke()
            }
        }
    }

    /**
     * Unfiltered source that the Filter narrows; only update replaces it, and publishResults
     * changes just recipients.
     */
    var allRecipients = recipients

    // Shared by every Filter that getFilter builds, so only the latest result is published.
    private var publishJob: Job? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                findContact(constraint?.toString())
                // A null constraint does not have length 0, so it falls through to contain with an
                // empty string.
                val filtered = allRecipients.filter {
                    if (constraint?.length == 0) true else {
                        val p = constraint?.toString() ?: ""
                        return@filter it.contain(p)
                    }
                }
                val results = FilterResults()
                results.values = filtered.toList()
                results.count = filtered.size
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Cancelling the previous publish keeps a slower, older result from overwriting a
                // newer one.
                publishJob?.cancel()
                publishJob = GlobalScope.launch(Dispatchers.Default) {
                    (results?.values as? List<*>)?.let { list ->
                        val results = ArrayList<Recipient>()
                        // Elements that are not Recipient are dropped while copying.
                        list.forEach { if (it is Recipient) { results.add(it) } }
                        withContext(Dispatchers.Main) {
                            recipients = results
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

}
