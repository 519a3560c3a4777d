/*
 * Builds the tier badge UI state for the chat model in use by combining the shared tier badge
 * service state with the caller's model flow, and forwards upgrade clicks to that service. The
 * combined flow starts eagerly in the caller's scope, beginning from an empty state.
 */
package com.android.studio.ml.ui.compose.timeline

import com.google.studiobot.controller.TierBadgePresenter
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.TierBadgeUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class TierBadgePresenterImpl() : TierBadgePresenter {

  override fun state(
    coroutineScope: CoroutineScope,
    modelFlow: StateFlow<ModelApi?>,
  ): StateFlow<TierBadgeUiState> {
    return TierBadgeService.getInstance()
      .state
      .combine(modelFlow) { tierBadgeState, model ->
        val modelConfig = model?.config
        // Only show the tier badge when the current model supports it
        val show = modelConfig != null && !modelConfig.isThirdParty && modelConfig.supportsTierChip
        if (!show) {
          // An empty state hides the badge for a missing, third-party or unsupported model.
          return@combine TierBadgeUiState()
        }
        val currentModelId = modelConfig?.id
        // If no bucket matches the model id the list ends up empty; if several match, only the
        // first is kept.
        val filteredQuotaBuckets = tierBadgeState.quotaBuckets.firstOrNull { it.modelId == currentModelId }
        // Keep only the quota bucket of the current model
        tierBadgeState.copy(
          quotaBuckets = listOfNotNull(filteredQuotaBuckets),
        )
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, TierBadgeUiState())
  }

  override fun onUpgradeClick(url: String) {
    TierBadgeService.getInstance().onUpgradeClick(url)
  }
}
