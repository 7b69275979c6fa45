/*
 * Forwards onboarding survey actions to the repositories: saving the profile answers, marking the
 * signed-in user's onboarding as done, and sending survey analytics.
 */
package com.teltador.app.ui.viewModel.onboarding

import androidx.lifecycle.ViewModel
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.UserRepository
import com.teltador.app.repository.onboarding.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnboardingSurveyViewModel : ViewModel() {

  suspend fun putProfile(
    size: String, role: String, interest: Int, gsuiteAdmin: Boolean
  ) = withContext(Dispatchers.Default) {
    ProfileRepository.instance.putProfile(size, role, interest, gsuiteAdmin)
  }

  suspend fun setUserOnboardingDone() = withContext(Dispatchers.Default) {
    // When no user is signed in, this returns null without calling the repository.
    val userId = Gapi.currentUserId() ?: return@withContext null
    UserRepository.instance.setUserOnboardingDone(userId)
  }

  /**
   * Launched in GlobalScope, so the send is not cancelled when the ViewModel is cleared; the
   * caller gets the Job.
   */
  fun sentProfileAnalytics() = GlobalScope.launch(Dispatchers.Default) {
    ProfileRepository.instance.sentProfileAnalytics(ProfileRepository.ProfileAnalyticsType.SURVEY)
  }

  companion object {
    private const val TAG = "[:OnboardingSurveyViewModel]"
  }
}
