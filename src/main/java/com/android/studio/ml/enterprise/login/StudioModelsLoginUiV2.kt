/*
 * Draws the V2 sign-in flow. Unlike V1, it builds its own StudioModelsUiController, tied to the
 * project and to this composition's coroutine scope, and draws whichever Page that controller
 * emits. No page here offers cancel, and the variant page always runs with onboarding V2 on. On
 * the GCP page only a Dasher account gets a back button, which leads to variant selection.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.enterprise.v2.StudioModelsUiController
import com.android.studio.ml.enterprise.v2.StudioModelsUiController.EnterpriseOrDasher
import com.android.studio.ml.enterprise.v2.StudioModelsUiController.Page
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project

/** The sign-in and onboarding flow of the V2 UI: the pages of a [StudioModelsUiController]. */
@Composable
internal fun StudioModelsLoginUiV2(
  project: Project,
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  modifier: Modifier = Modifier,
) {
  // This scope is cancelled when the composable leaves the composition, so anything launched in it
  // stops then.
  val scope = rememberCoroutineScope()
  // Keyed on project: a different project makes a new controller, while recompositions with the
  // same project keep the existing controller and its state.
  val controller = remember(project) { StudioModelsUiController(project, scope) }
  val page by controller.currentPage.collectAsState()
  when (val current = page) {
    Page.Loading -> LoginLoadingPage(modifier)
    is Page.LoginPage ->
      current.userInfoState?.let {
        // A LoginPage with a known user offers Next, which calls reset on the controller; with no
        // user, the sign-in page shows with no cancel button.
        LoginStepPage(
          userName = it.profileName(),
          secondLine = SmlBundle.message("sml.studiobot.login.continue.secondLine"),
          onNextClick = controller::reset,
          modifier = modifier,
        )
      } ?: SignInPage(controller::logIn, null, modifier)
    is Page.ProductVariantSelectionPage ->
      ProductVariationSelectionPage(
        userName = current.user.authState.profileInfo.friendlyName,
        applicationName = appNameProvider.applicationName,
        onBackClick = null,
        onSelectFree = { controller.onSelectFree(current.user) },
        onSelectBusiness = { controller.onSelectBusiness(current.user) },
        onCancelClick = null,
        modifier = modifier,
        onUrlClick = BrowserUtil::browse,
        onLocalModelClick = controller::onLocalModelClick,
        onRemoteModelClick = controller::onRemoteModelClick,
        onAIStudioModelClick = controller::onAIStudioModelClick,
        isOnboardingV2 = true,
        studioBotFlags = studioBotFlags,
      )
    is Page.GcpPage ->
      GcpSelectionPageV2(
        project = project,
        userName = current.user.getProfileInfo().friendlyName,
        studioBotFlags = studioBotFlags,
        onBackClick =
          (current.user as? EnterpriseOrDasher.Dasher)?.let { dasher ->
            { controller.goBackToProductVariantSelection(dasher.user) }
          },
        onNextClick = { controller.finishEnterpriseOnboarding(current.user) },
        onCancelClick = null,
        onLocalModelClick = controller::onLocalModelClick,
        onRemoteModelClick = controller::onRemoteModelClick,
        onAIStudioModelClick = controller::onAIStudioModelClick,
        modifier = modifier,
      )
    // The completion greeting reads the name from the controller's auth state and shows no name
    // unless that state carries profile info.
    Page.Complete ->
      LoginStepPage(
        userName =
          (controller.authState.value as? AuthState.HasProfileInfo)?.profileInfo?.friendlyName,
        secondLine = SmlBundle.message("sml.studiobot.login.complete.secondLine"),
        onNextClick = null,
        modifier = modifier,
      )
  }
}
