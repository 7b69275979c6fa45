/*
 * Exposes the current-user LiveData from the CurrentUserRepository singleton, so UI components can
 * observe it through a ViewModel.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.repository.CurrentUserRepository

class CurrentUserViewModel: ViewModel() {

    val currentUser: LiveData<CurrentUser?> = CurrentUserRepository.instance.getCurrentUserObservable()
}
