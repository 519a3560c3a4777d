package com.android.studio.ml.bot.ui.compose

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/** The animation specs of the chat UI, so motion feels the same everywhere. */
object MotionTokens {
  /** Springs for everyday motion, without overshoot. */
  object Standard {
    /** For quick changes of size and position. */
    fun <T> fastSpatialSpring(): FiniteAnimationSpec<T> =
      spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)

    /** For quick changes of opacity and colour. */
    fun <T> fastEffectsSpring(): FiniteAnimationSpec<T> =
      spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
  }
}
