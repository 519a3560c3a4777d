/*
 * Shows how full the model's context is. When the token limit is known, it shows a percentage;
 * when the limit is 0, meaning unknown, it shows a bare token count. A compress link sits beside
 * it, shown only while compression is allowed.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link

/**
 * How much of the model's context the chat takes ([contextUsage]), with a link freeing it
 * ([onCompressNow]) while [canCompress].
 */
@Composable
fun ContextUsageDisplayV1(
  contextUsage: ContextUsageV1,
  canCompress: Boolean,
  onCompressNow: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The limit is checked first, which also keeps the division below from ever dividing by zero.
  val text =
    if (contextUsage.tokenLimit > 0) {
      // The multiply comes first and the integer division rounds down: 1500 of 4000 tokens gives
      // 150000 / 4000 = 37. Usage past the limit is capped at 100.
      val percent = (contextUsage.tokens * 100 / contextUsage.tokenLimit).coerceAtMost(100)
      SmlBundle.message("sml.studiobot.timeline.context.usage.percent", percent)
    } else {
      SmlBundle.message("sml.studiobot.timeline.context.usage.tokens", contextUsage.tokens)
    }
  Row(
    modifier.testTag("chat.timeline.content.contextUsage"),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    InfoText(text)
    if (canCompress) {
      // The link is left out entirely, not disabled, when compressing is not possible.
      Link(SmlBundle.message("sml.studiobot.timeline.context.compress"), onCompressNow)
    }
  }
}
