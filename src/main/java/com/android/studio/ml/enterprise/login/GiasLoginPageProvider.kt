package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Access point at which Studio Model login UIs are accessible for use within Studio components.
 *
 * @param controllerV1 controller used to manage user action for our login flow v1
 * @param studioBotFlags determines which UI / controller to use based on flag values
 * @param appNameProvider The provider of the app name, which is used for display UI
 * @param isEnabled whether this provider is enabled
 * @param controller The controller which has the active user info
 */
internal class GiasLoginPageProvider(
  private val controllerV1: StudioModelsOnboardingControllerV1 = StudioModelsOnboardingControllerV1.getInstance(),
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  private val appNameProvider: ApplicationNameProvider = ApplicationNameProvider.getInstance(),
  override val isEnabled: Boolean = StudioBotFlags.getInstance().supportGiasEnterprise(),
  private val controller: StudioModelsOnboardingController = StudioModelsOnboardingController.getInstance(),
) : GeminiUserInfoProvider {
  /**
   * The source is chosen once at construction. A later change to the V2 flag does not switch this
   * flow.
   */
  override val userInfo: StateFlow<GeminiUserInfo?> =
    when {
      studioBotFlags.isV2UiEnabled() -> controller.activeUserInfo
      else -> controllerV1.userInfo
    }

  override suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {
    when {
      // Unlike userInfo, the V2 flag is read on every call, so the refresh goes to whichever
      // controller the flag names now.
      studioBotFlags.isV2UiEnabled() -> controller.refreshUserInfo(upgradeFlow)
      else -> controllerV1.refreshUserInfo(upgradeFlow)
    }
  }

  @Composable
  override fun LoginPage(
    project: Project,
    modifier: Modifier,
  ) {
    // The login page is always given controllerV1 whatever the V2 flag says, and null is passed as
    // the fifth argument.
    StudioModelsLoginUi(project, controllerV1, studioBotFlags, appNameProvider, null, modifier = modifier)
  }
}
