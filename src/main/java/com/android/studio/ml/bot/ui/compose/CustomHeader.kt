package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.ui.Typography

/** A large header style of the onboarding pages, at [fontSize]. */
@Composable
fun Typography.customHeader(fontSize: TextUnit): TextStyle =
  h0TextStyle.copy(
    fontSize = fontSize,
    lineHeight = fontSize * 1.25,
    fontWeight = FontWeight.Medium,
  )
