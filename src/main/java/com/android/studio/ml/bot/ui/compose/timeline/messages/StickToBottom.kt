package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** What a collapsing column keeps in view at its bottom edge. */
sealed interface StickToBottom {
  /** Nothing. */
  data object None : StickToBottom

  /** A button at [alignment], tagged [tag], that expands or collapses the column. */
  class StickyCollapseButton(
    val alignment: Alignment,
    val tag: String,
    val modifier: Modifier = Modifier,
    val onClick: () -> Unit,
  ) : StickToBottom
}
