/*
 * Draws the chat UI's spinner at a fixed 16 dp size with a test tag.
 */
package com.google.studiobot.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.CircularProgressIndicator

/** The spinner of the chat UI. */
@Composable
fun BotCircularProgressIndicator(modifier: Modifier = Modifier) {
  // The size and test tag are chained after the caller's modifier, so callers can add padding or
  // alignment while every spinner keeps the same test tag.
  CircularProgressIndicator(modifier.size(16.dp).testTag("bot.progressIndicator"))
}
