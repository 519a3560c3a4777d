package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.ui.graphics.Color

/** Base, highlight, and trailing-highlight colors for a shimmer effect. */
private data class ShimmerColors(
  val base: Color,
  val highlight: Color,
  val trailingHighlight: Color,
)
