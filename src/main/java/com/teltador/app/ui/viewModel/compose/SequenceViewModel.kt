/*
 * Passes sequence data from the shared repository to the UI: an observable list for screens and a
 * suspending lookup of one sequence by id.
 */
package com.teltador.app.ui.viewModel.compose

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.repository.compose.SequenceRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SequenceViewModel : ViewModel() {

    companion object {
        private const val TAG = "[SequenceViewModel]"
    }

    val sequenceLiveData: LiveData<List<Sequence>> = SequenceRepository.instance.getAllObservable()

    /**
     * The lookup runs on the Default dispatcher so a caller on the main thread is not blocked; a
     * null id goes straight to the repository.
     */
    suspend fun getSequenceById(sequenceId: String?): Sequence? {
        return withContext(Dispatchers.Default) {
            return@withContext SequenceRepository.instance.getById(sequenceId)
        }
    }
}
