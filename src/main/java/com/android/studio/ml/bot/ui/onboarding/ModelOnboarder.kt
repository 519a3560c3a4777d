package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.ModelProvider

/** Onboards the user to a model provider. */
interface ModelOnboarder {
  /** How far the user's onboarding has come. */
  sealed interface State {
    /** Onboarding is not finished. */
    data object Incomplete : State

    /** Onboarding is finished, with [modelProvider] as the user's provider. */
    data class Complete(val modelProvider: ModelProvider) : State
  }
}
