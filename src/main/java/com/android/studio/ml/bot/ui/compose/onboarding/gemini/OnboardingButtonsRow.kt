/*
 * Lays out the onboarding buttons in a row, 8 dp apart, in the order Cancel, Back, Next. Each
 * button appears only when its callback is non-null, so a page drops a button by passing null.
 * Cancel and Back are outlined buttons, and Next uses DefaultButton.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The Cancel, Back and Next buttons of an onboarding page. A button is offered only when its
 * action is given; [nextEnabled] greys Next out.
 */
@Composable
fun OnboardingButtonsRow(
  onNextClick: (() -> Unit)?,
  onBackClick: (() -> Unit)?,
  onCancelClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
  nextEnabled: Boolean = true,
) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    onCancelClick?.let {
      // Fixed test tags let UI tests find each button: chat.onboarding.cancel, back and next.
      OutlinedButton(it, Modifier.testTag("chat.onboarding.cancel")) {
        Text(SmlBundle.message("sml.studiobot.onboarding.button.cancel"))
      }
    }
    onBackClick?.let {
      OutlinedButton(it, Modifier.testTag("chat.onboarding.back")) {
        Text(SmlBundle.message("sml.studiobot.onboarding.button.back"))
      }
    }
    onNextClick?.let {
      // When nextEnabled is false, Next stays visible but cannot be clicked; a null onNextClick
      // hides it instead.
      DefaultButton(it, Modifier.testTag("chat.onboarding.next"), enabled = nextEnabled) {
        Text(SmlBundle.message("sml.studiobot.onboarding.button.next"))
      }
    }
  }
}
