/*
 * Gives the onboarding welcome screen the current user as LiveData, and sends the welcome-step
 * profile analytics event.
 */
package com.teltador.app.ui.viewModel.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.onboarding.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OnboardingWelcomeViewModel: ViewModel() {

  val currentUserLiveData: LiveData<CurrentUser?> =
    CurrentUserRepository.instance.getCurrentUserObservable()

  /**
   * This runs in GlobalScope on the Default dispatcher, so it outlives this ViewModel.
   */
  fun sentProfileAnalytics() = GlobalScope.launch(Dispatchers.Default) {
    ProfileRepository.instance.sentProfileAnalytics(ProfileRepository.ProfileAnalyticsType.WELCOME)
  }
}
