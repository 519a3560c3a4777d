/*
 * Runs enterprise onboarding behind a project picker, handing completion to a controller fetched
 * from the injected onboarder.
 */
package com.android.studio.ml.enterprise.v2

import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionDialog
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.intellij.openapi.project.Project

// Asks the user for a GCP project, then completes enterprise onboarding for the resolved user.
internal class EnterpriseOnboardingAction(
  private val project: Project,
  private val userInfo: GeminiUserResolver.UserInfoState?,
  private val onboarder: StudioModelsOnboarder
) {

  suspend fun run() {
    val result = GcpProjectSelectionDialog.showAndGetSelection(project, true)
    // Onboarding runs only when the dialog returns a selection and a user state was supplied;
    // cancelling the dialog or a null userInfo makes run do nothing.
    if (result != null && userInfo != null) {
      val onboardingController: StudioModelsOnboardingController = onboarder.onboardingController()
      onboardingController.completeEnterpriseOnboarding(userInfo)
    }

  }

}
