package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.painter.Painter

/** A painter that is loaded in the background. */
sealed interface LoadablePainter {
  /** Still loading. */
  data object Loading : LoadablePainter

  /** Loaded into [painter]. */
  class Loaded(val painter: Painter) : LoadablePainter

  /** Could not be loaded. */
  data object Failed : LoadablePainter
}
