package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.intellij.openapi.util.SystemInfo
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/** The key that submits a query, as the tooltips of the send buttons name it. */
fun getSubmitHotkeyText(): String = if (SystemInfo.isMac) "⏎" else "Enter"

/** The look of the send button of a query box: the default button, compact. */
@Composable
fun rememberSendButtonStyle(): ButtonStyle {
  val style = JewelTheme.defaultButtonStyle
  return remember(JewelTheme.name) { ButtonStyle(style.colors, compactButtonMetrics) }
}

/** The look of the stop button of a query box: like the send button, as both share one place. */
@Composable
fun rememberStopButtonStyle(): ButtonStyle = rememberSendButtonStyle()

private val compactButtonMetrics =
  ButtonMetrics(CornerSize(4.dp), PaddingValues(12.dp, 2.dp), DpSize(56.dp, 24.dp), 1.dp)
