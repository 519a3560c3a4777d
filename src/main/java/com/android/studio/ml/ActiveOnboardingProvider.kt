package com.android.studio.ml

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The onboarding under way in a project. */
@Service(Service.Level.PROJECT)
class ActiveOnboardingProvider {
  /** The project's current onboarding. */
  val onboardingState: StateFlow<OnboardingState> = MutableStateFlow(OnboardingState())

  /** One onboarding of the project, completed once the user finishes it. */
  class OnboardingState {
    private val _isCompleted = MutableStateFlow(false)

    /** Whether the user has finished this onboarding. */
    val isCompleted: StateFlow<Boolean> = _isCompleted.asStateFlow()

    fun setUserHasCompletedOnboarding() {
      _isCompleted.value = true
    }
  }
}
