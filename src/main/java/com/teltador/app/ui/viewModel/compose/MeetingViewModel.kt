/*
 * Exposes the repository's sorted meeting list as LiveData, so observers get updates without any
 * logic here.
 */
package com.teltador.app.ui.viewModel.compose

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.repository.compose.MeetingRepository

class MeetingViewModel : ViewModel() {

    val meetingsLiveData: LiveData<List<Meeting>> = MeetingRepository.instance.getAllSortedLiveData()
}
