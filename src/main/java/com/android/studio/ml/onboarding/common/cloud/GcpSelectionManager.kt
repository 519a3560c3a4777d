package com.android.studio.ml.onboarding.common.cloud

import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Keeps the cloud project chosen for business onboarding and sets the account up with it. */
@Service(Service.Level.APP)
class GcpSelectionManager {
  private val _selectedProjectId =
    MutableStateFlow(AiPluginSettingsProvider.getInstance().caicProjectSettingState.value)

  /** The project the user chose last, null while none is chosen. */
  val selectedProjectId: StateFlow<String?> = _selectedProjectId.asStateFlow()

  fun selectProject(projectId: String) {
    _selectedProjectId.value = projectId
  }

  /**
   * Onboards the pending account of [userInfoState] to its tier with [projectId]; on success the
   * project the service set up becomes the code-assist project of the settings.
   */
  fun setupProject(
    userInfoState: GeminiUserResolver.UserInfoState.EnterpriseOnboardingPending,
    projectId: String,
  ): SetupResult {
    val request =
      OnboardUserRequest()
        .setTierId(userInfoState.enterpriseTierId)
        .setCloudaicompanionProject(projectId)
    val setUpProjectId =
      service<AiPluginApi>().onboardUser(request).cloudaicompanionProject?.id
        ?: return SetupResult.Failure("Project $projectId could not be set up for this account")
    AiPluginSettingsProvider.getInstance().setCaicProject(setUpProjectId)
    return SetupResult.Success(setUpProjectId)
  }

  /** The outcome of [setupProject]. */
  sealed interface SetupResult {
    data class Success(val projectId: String) : SetupResult

    data class Failure(val message: String) : SetupResult
  }

  companion object {
    @JvmStatic fun getInstance(): GcpSelectionManager = service()
  }
}
