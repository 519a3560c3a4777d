package com.android.studio.ml.bot.ui

/** A page of the assistant's tool window. */
sealed interface NavDestination {
  /** The chat timeline. */
  data object Timeline : NavDestination
}
