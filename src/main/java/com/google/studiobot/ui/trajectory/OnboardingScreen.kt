/*
 * Draws the onboarding screen as a centered column: a bold title, then a notice when no provider
 * is offered, then one row per provider, then a cancel link when the state allows it. Everything
 * shown comes from OnboardingUiState, and no state is kept here. Each click goes out through
 * onEvent: a provider's button sends OnboardingAction with that provider's id and action id, and
 * the link sends CancelOnboarding.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** The setup of model providers: one setup button per provider, the selected one first. */
@Composable
internal fun OnboardingScreen(
  state: OnboardingUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // A descending sort on a Boolean puts matching providers first, and the stable sort keeps the
  // others in state order. For example, A, B, C with B selected gives B, A, C. When nothing
  // matches, the order stays as given.
  val providers = state.providers.sortedByDescending { it.providerId == state.selectedProviderId }
  Column(
    modifier.fillMaxSize().padding(24.dp).testTag("trajectory.onboarding"),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      V2Bundle.message("sml.studiobot.v2.trajectory.onboarding.title"),
      fontWeight = FontWeight.Bold,
    )
    // The title still shows above this notice, so an empty list yields a title and a notice with
    // no buttons.
    if (providers.isEmpty()) {
      Text(
        V2Bundle.message("sml.studiobot.v2.trajectory.onboarding.noProviders"),
        color = JewelTheme.globalColors.text.info,
      )
    }
    providers.forEachIndexed { index, provider ->
      Row(Modifier.widthIn(max = 400.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(provider.name, Modifier.weight(1f))
        val onClick = {
          onEvent(TrajectoryEvent.OnboardingAction(provider.providerId, provider.actionId))
        }
        // Only the first row gets the filled DefaultButton. After the sort, that is the selected
        // provider when one matches, otherwise simply the first provider in state order.
        if (index == 0) {
          DefaultButton(onClick) { Text(provider.label) }
        } else {
          OutlinedButton(onClick) { Text(provider.label) }
        }
      }
    }
    // Without canCancel there is no way off this screen except a provider's button.
    if (state.canCancel) {
      Link(
        V2Bundle.message("sml.studiobot.v2.trajectory.onboarding.cancel"),
        onClick = { onEvent(TrajectoryEvent.CancelOnboarding) },
      )
    }
  }
}
