package com.google.aiplugin.agents.tools.visualcomparison

import java.awt.image.BufferedImage

/** Where a visual comparison stands, for the card showing its two images. */
sealed interface VisualComparisonState {
  /** Not started. */
  data object Idle : VisualComparisonState

  /** The current image is being rendered. */
  data object Rendering : VisualComparisonState

  /** Both images are there: the [rendered] one and the [golden] one it is compared with. */
  data class Ready(val rendered: BufferedImage, val golden: BufferedImage) : VisualComparisonState

  /** The comparison could not be made. */
  data class Failure(val message: String) : VisualComparisonState
}
