/*
 * Builds the shared pieces of the sign-in flow. LoginStepPage lays out one step as a greeting, an
 * optional body in an onboarding box and the buttons row. SignInPage is built from it, while the
 * loading page stands apart as plain text. profileName picks the friendly name out of whichever of
 * the three UserInfoState cases is present, for the greeting.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver.UserInfoState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * One step of the sign-in flow: a greeting for [userName] over [secondLine], the [body] in an
 * onboarding box when given, and the buttons row.
 */
@Composable
internal fun LoginStepPage(
  userName: String?,
  secondLine: String,
  onNextClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
  onBackClick: (() -> Unit)? = null,
  onCancelClick: (() -> Unit)? = null,
  body: (@Composable () -> Unit)? = null,
) {
  // Padding comes before the width limits, so the 40 dp padding lies outside the 300 to 500 dp
  // content width; every step page gets the same test tag.
  Column(
    modifier.padding(40.dp).widthIn(min = 300.dp, max = 500.dp).testTag("chat.login.page"),
    verticalArrangement = Arrangement.spacedBy(24.dp),
  ) {
    // The transition state starts visible and is remembered, so the greeting appears at once with
    // no enter animation and keeps that state across recompositions.
    Greeting(
      userName = userName,
      greetingStyle = JewelTheme.typography.customHeader(36.sp),
      secondLineText = secondLine,
      secondLineStyle = JewelTheme.typography.customHeader(24.sp),
      isVisible = remember { MutableTransitionState(true) },
    )
    // With no body, the onboarding box is left out entirely instead of being drawn empty.
    body?.let { OnboardingBox { it() } }
    // The callbacks go to the row as given, nulls included; the row decides how a missing one is
    // shown.
    OnboardingButtonsRow(onNextClick, onBackClick, onCancelClick)
  }
}

/** The sign-in step: [onLogIn] asks the user to sign in. */
@Composable
internal fun SignInPage(
  onLogIn: () -> Unit,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // No account is known before sign-in, so the greeting gets no name, and the page has no back
  // step.
  LoginStepPage(
    userName = null,
    secondLine = SmlBundle.message("sml.studiobot.login.signin.secondLine"),
    onNextClick = onLogIn,
    onCancelClick = onCancelClick,
    modifier = modifier,
  ) {
    Markdown(SmlBundle.message("sml.studiobot.login.signin.markdown"))
  }
}

/** Shown while the account is being worked out. */
@Composable
internal fun LoginLoadingPage(modifier: Modifier = Modifier) {
  // Only text with the same 40 dp padding as the step pages, with no greeting or buttons.
  Text(SmlBundle.message("sml.studiobot.login.loading"), modifier.padding(40.dp))
}

/** The name to greet the user of this state by. */
internal fun UserInfoState.profileName(): String? =
  when (this) {
    is UserInfoState.Resolved -> userInfo.authorizedUser.profileInfo.friendlyName
    is UserInfoState.UndecidedDasher -> authState.profileInfo.friendlyName
    is UserInfoState.EnterpriseOnboardingPending -> authState.profileInfo.friendlyName
  }
