/*
 * Room entity holding a list of substrings used to flag URLs, with save() inserting it through the
 * user repository on a background coroutine.
 */
package com.teltador.app.apis.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.teltador.app.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Entity(tableName = "black_list_tracker")
class BlackListTracker(
    @PrimaryKey val id: Int,
    val dictionary: List<String>
) {

    fun save(): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            UserRepository.instance.insertBlackListTracker(this@BlackListTracker)
        }
    }

    /**
     * This is a substring test, not a whole-URL comparison: an empty dictionary matches nothing,
     * and an empty entry matches every URL.
     */
    fun matchWithUrl(url: String): Boolean {
        return dictionary.any { url.contains(it) }
    }

    override fun equals(other: Any?): Boolean {
        return (other as? BlackListTracker)?.let { tracker -> tracker.hashCode() == hashCode() } ?: false
    }

    override fun hashCode(): Int {
        return id + dictionary.hashCode()
    }

}
