/*
 * Groups the opens of one thread into dated sections for a list. Setting a thread id switches
 * opensLiveData to the repository's observable for that thread. Each new list is grouped off the
 * main thread by buildBulk and flattened by buildOpensList into a header row followed by its
 * opens. fetchAllOpens and muteThread launch repository calls in GlobalScope, so they are not
 * cancelled when the ViewModel is cleared.
 */
package com.teltador.app.ui.viewModel.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.liveData

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.thread.message.open.BulkOpen
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.repository.thread.OpensRepository
import com.teltador.app.ui.viewModel.RealtimeViewModel

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ActivityStreamViewModel : RealtimeViewModel() {

    companion object {
        private const val TAG = "[ActivityStreamViewModel]"
    }

    enum class BulkOpensTypes(val value: String) {
        TODAY("today"),
        YESTERDAY("yesterday"),
        THIS_WEEK("thisWeek"),
        OLDER("older")
    }

    private val threadIdInput = MutableLiveData<String>()

    /**
     * switchMap drops the previous thread's source when a new id arrives, so only the latest
     * thread's opens flow on.
     */
    private val opensLiveData: LiveData<List<Open>> = Transformations.switchMap(threadIdInput) { threadId ->
        OpensRepository.instance.getAllObservable(threadId)
    }

    val opensListLiveData: LiveData<List<BaseListItem>> = Transformations.switchMap(opensLiveData) { opens ->
        return@switchMap liveData(Dispatchers.Default) {
            // A null list is treated as empty and yields an empty row list.
            emit(buildOpensList(opens ?: listOf()))
        }
    }

    fun setThreadId(threadId: String) {
        threadIdInput.value = threadId
    }

    fun fetchAllOpens(threadId: String): Job = GlobalScope.launch(Dispatchers.Default) {
        OpensRepository.instance.fetchAllOpensByThreadId(threadId)
    }

    fun muteThread(threadId: String): Job = GlobalScope.launch(Dispatchers.Default) {
        OpensRepository.instance.muteThread(threadId)
    }

    /**
     * Each bulk adds itself as a header row and is followed by its opens, in the map's insertion
     * order.
     */
    private fun buildOpensList(opens: List<Open>): List<BaseListItem> {
        return mutableListOf<BaseListItem>().apply {
            buildBulk(opens).forEach {
                if (it.value.opens.isNotEmpty()) {
                    add(it.value)
                    addAll(it.value.opens)
                }
            }
        }.toList()
    }

    /**
     * This is responsible of building the bulks (group of items).
     *
     * @param opens - raw data
     * @return a map of different BulkOpens
     */
    private fun buildBulk(opens: List<Open>): Map<String, BulkOpen> {
        val mutableMapOfBulks = mutableMapOf<String, BulkOpen>()
        // Now is truncated to local midnight today, so day differences are measured from the start
        // of today.
        val nowCalendar = Calendar.getInstance()
        nowCalendar.apply {
            set(Calendar.HOUR_OF_DAY, 0) // ! clear would not reset the hour of day !
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        opens.forEach {
            val openCalendar = Calendar.getInstance()
            // The timestamp is read as seconds and multiplied by 1000 to get the milliseconds Date
            // expects.
            openCalendar.time = Date(it.timestamp * 1000)

            val differenceInMillis = (nowCalendar.timeInMillis - openCalendar.timeInMillis).toDouble()
            // The result is fractional days before today's midnight. An open at 18:00 yesterday
            // gives 6h / 24h = 0.25. Any open after midnight today gives a negative value.
            val calculateDays = differenceInMillis / (24 * 60 * 60 * 1000)

            when {
                // Zero or below means at or after midnight today.
                calculateDays <= 0 -> {
                    addOrCreateBulk(mutableMapOfBulks, BulkOpensTypes.TODAY, it)
                }
                // Above 0 and up to 1 covers midnight yesterday up to today's midnight.
                calculateDays <= 1 -> {
                    addOrCreateBulk(mutableMapOfBulks, BulkOpensTypes.YESTERDAY, it)
                }
                // Up to 7 days back counts as this week only when the calendar week number
                // matches. An open 3.5 days ago that falls in the previous locale week goes to
                // OLDER.
                calculateDays <= 7 && nowCalendar.get(Calendar.WEEK_OF_YEAR) == openCalendar.get(Calendar.WEEK_OF_YEAR) -> {
                    addOrCreateBulk(mutableMapOfBulks, BulkOpensTypes.THIS_WEEK, it)
                }
                else -> {
                    addOrCreateBulk(mutableMapOfBulks, BulkOpensTypes.OLDER, it)
                }
            }
        }

        // mutableMapOf keeps insertion order, so this is the bucket of the first open in the
        // input, not necessarily TODAY. Exactly one bulk is flagged.
        val firstBulkKey = mutableMapOfBulks.keys.firstOrNull()
        mutableMapOfBulks.forEach {
            it.value.apply {
                this.isFirstBulk = it.key == firstBulkKey
            }
        }

        return mutableMapOfBulks
    }

    /**
     * A helper to add or create a BulkOpen.
     */
    private fun addOrCreateBulk(bulks: MutableMap<String, BulkOpen>, type: BulkOpensTypes, open: Open) {
        // Bulks are keyed by the type's string value and reused. New bulks start with a mutable
        // list, which the cast relies on.
        val bulk = bulks[type.value] ?: BulkOpen(type, mutableListOf())
        (bulk.opens as MutableList<Open>).add(open)
        bulks[type.value] = bulk
    }
}
