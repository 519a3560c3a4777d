/*
 * Draws the V1 sign-in flow from three state flows of StudioModelsOnboardingControllerV1. A
 * complete onboarding state overrides whatever page is current; otherwise the current Page picks
 * the step to draw. Each step's buttons call back into the controller with the current page, and
 * the controller emits the next page. This moves the user from sign-in through product variant,
 * privacy policy, context sharing or GCP pages. Some transitions depend on the Gemini onboarding
 * V2 flag.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.enterprise.v2.ProviderSettingsOpener
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1.EnterpriseOrDasher
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1.Page
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.RadioButtonRow

/**
 * The sign-in and onboarding flow of [controller]: each of its pages in turn, until onboarding is
 * complete, which is then shown. [onCancelClick], when given, leaves the flow.
 */
@Composable
internal fun StudioModelsLoginUi(
  project: Project,
  controller: StudioModelsOnboardingControllerV1,
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // Collecting each flow as state recomposes this function whenever the controller changes the
  // page, the onboarding state or the user.
  val page by controller.currentPage.collectAsState()
  val onboardingState by controller.onboardingState.collectAsState()
  val userInfo by controller.userInfo.collectAsState()
  // Checked before the page, so once onboarding is complete the completion step shows even while
  // the page flow still holds an earlier step.
  if (onboardingState is ModelOnboarder.State.Complete) {
    // userInfo may be null, and then the greeting has no name; Next is null because no step
    // follows.
    LoginStepPage(
      userName = userInfo?.authorizedUser?.profileInfo?.friendlyName,
      secondLine = SmlBundle.message("sml.studiobot.login.complete.secondLine"),
      onNextClick = null,
      modifier = modifier,
    )
    // Returning here keeps the page switch below from drawing a second step.
    return
  }
  when (val current = page) {
    Page.Loading -> LoginLoadingPage(modifier)
    is Page.LoginPage ->
      when (val state = current.pageState) {
        // Before authorization the sign-in page shows. Once authorized, Next starts the onboarding
        // stopwatch and then routes by account. A resolved consumer goes to the privacy policy. A
        // resolved enterprise account, or one pending enterprise onboarding, goes to GCP. An
        // undecided Dasher account goes to product variant selection.
        Page.LoginPage.PageState.Unauthorized ->
          SignInPage(controller::logIn, onCancelClick, modifier)
        is Page.LoginPage.PageState.Authorized ->
          LoginStepPage(
            userName = state.userInfoState.profileName(),
            secondLine = SmlBundle.message("sml.studiobot.login.continue.secondLine"),
            onNextClick = {
              controller.startOnboardingStopwatch()
              when (val user = state.userInfoState) {
                is UserInfoState.Resolved ->
                  when (val info = user.userInfo) {
                    is GeminiUserInfo.Consumer -> controller.goToAidaPrivacyPolicy(state, info)
                    is GeminiUserInfo.Enterprise -> controller.goToGcp(state, info)
                  }
                is UserInfoState.UndecidedDasher ->
                  controller.goToProductVariantSelection(state, user)
                is UserInfoState.EnterpriseOnboardingPending -> controller.goToGcp(state, user)
              }
            },
            onCancelClick = onCancelClick,
            modifier = modifier,
          )
      }
    is Page.AidaPrivacyPolicyPage ->
      LoginStepPage(
        userName = current.user.profileInfo.friendlyName,
        secondLine = SmlBundle.message("sml.studiobot.login.privacy.secondLine"),
        onNextClick = { controller.goToContextSharingSettings(current) },
        onBackClick = {
          when (val user = current.user) {
            is StudioModelsOnboardingControllerV1.AidaOrDasher.Consumer ->
              controller.goBackToLogin(current, user.user)
            is StudioModelsOnboardingControllerV1.AidaOrDasher.Dasher ->
              controller.goBackToProductVariantSelection(current, user.user)
          }
        },
        onCancelClick = onCancelClick,
        modifier = modifier,
      ) {
        // Links in the privacy text open in the system browser.
        Markdown(
          SmlBundle.message("sml.studiobot.login.privacy.markdown"),
          onUrlClick = BrowserUtil::browse,
        )
      }
    is Page.ContextSharingSettingsPage -> {
      // Keyed on the page, so the choice restarts at AskPerProject each time the controller emits
      // a new context sharing page, and holds across recompositions of the same page.
      var mode by remember(current) { mutableStateOf(ContextSharingMode.AskPerProject) }
      LoginStepPage(
        userName = current.user.profileInfo.friendlyName,
        secondLine = SmlBundle.message("sml.studiobot.login.context.secondLine"),
        onNextClick = { controller.finishAiCoreOnboarding(current, project, mode) },
        onBackClick = { controller.goBackToAidaPrivacyPolicy(current) },
        onCancelClick = onCancelClick,
        modifier = modifier,
      ) {
        // One radio row per ContextSharingMode, labeled from a bundle key built from the mode's
        // string form. Only the remembered mode shows as selected. Next passes whichever mode is
        // selected at that moment to finishAiCoreOnboarding.
        Column {
          Markdown(SmlBundle.message("sml.studiobot.login.context.markdown"))
          ContextSharingMode.entries.forEach {
            RadioButtonRow(
              text = SmlBundle.message("sml.studiobot.login.context.$it"),
              selected = mode == it,
              onClick = { mode = it },
            )
          }
        }
      }
    }
    is Page.ProductVariantSelectionPage ->
      ProductVariationSelectionPage(
        userName = current.user.authState.profileInfo.friendlyName,
        applicationName = appNameProvider.applicationName,
        onBackClick = { controller.goBackToLogin(current) },
        onSelectFree = {
          if (studioBotFlags.isGeminiOnboardingV2Enabled()) {
            // With onboarding V2, choosing Free finishes onboarding at once. Otherwise it goes on
            // to the privacy policy page, whose back button then returns a Dasher account to
            // variant selection.
            controller.finishFreeDasherOnboardingV2(current)
          } else {
            controller.goToAidaPrivacyPolicy(current)
          }
        },
        onSelectBusiness = { controller.goToGcp(current) },
        onCancelClick = onCancelClick,
        modifier = modifier,
        onUrlClick = BrowserUtil::browse,
        onLocalModelClick = ProviderSettingsOpener(project, ProviderType.LOCAL)::run,
        onRemoteModelClick = ProviderSettingsOpener(project, ProviderType.REMOTE)::run,
        onAIStudioModelClick = ProviderSettingsOpener(project, ProviderType.AI_STUDIO)::run,
        isOnboardingV2 = studioBotFlags.isGeminiOnboardingV2Enabled(),
        studioBotFlags = studioBotFlags,
      )
    is Page.GcpPage ->
      GcpSelectionPage(
        project = project,
        userName = current.profileInfo.friendlyName,
        onBackClick = {
          when (val user = current.user) {
            is EnterpriseOrDasher.Enterprise -> controller.goBackToLogin(current, user.user)
            is EnterpriseOrDasher.Dasher ->
              controller.goBackToProductVariantSelection(current, user.user)
            is EnterpriseOrDasher.EnterprisePending -> controller.goBackToLogin(current, user.user)
          }
        },
        onNextClick = {
          if (studioBotFlags.isGeminiOnboardingV2Enabled()) {
            // Under V2, Next finishes enterprise onboarding; otherwise
            // finishOrRetriggerBusinessOnboarding is called. Back on this page returns enterprise
            // and pending accounts to login, and Dasher accounts to variant selection.
            controller.finishEnterpriseOnboardingV2(current, project)
          } else {
            controller.finishOrRetriggerBusinessOnboarding(current, project)
          }
        },
        onCancelClick = onCancelClick,
        modifier = modifier,
        projectValidationError = current.validationError,
      )
  }
}
