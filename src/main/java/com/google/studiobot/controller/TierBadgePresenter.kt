package com.google.studiobot.controller

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.TierBadgeUiState
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Presents the user's tier under the query box. Registered in plugin.xml as
 * `com.google.studiobot.tierBadgePresenter`.
 */
interface TierBadgePresenter {
  /** The badge for the model [modelFlow] selects, kept up to date in [coroutineScope]. */
  fun state(
    coroutineScope: CoroutineScope,
    modelFlow: StateFlow<ModelApi?>,
  ): StateFlow<TierBadgeUiState>

  /** The user clicked the upgrade link to [url]. */
  fun onUpgradeClick(url: String)

  companion object {
    val EP_NAME: ExtensionPointName<TierBadgePresenter> =
      ExtensionPointName.create("com.google.studiobot.tierBadgePresenter")

    /** The first registered presenter, or null when none is registered. */
    fun firstOrNull(): TierBadgePresenter? = EP_NAME.extensionList.firstOrNull()
  }
}
