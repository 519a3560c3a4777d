package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Whether tool calls show their raw call and response, set by the system property
 * `studiobot.showToolCallDebugInfo`.
 */
@Composable
fun showToolCallDebugInfoAsState(): State<Boolean> = remember {
  mutableStateOf(java.lang.Boolean.getBoolean("studiobot.showToolCallDebugInfo"))
}
