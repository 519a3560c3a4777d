/*
 * Gathers banners from every provider, keeps those whose provider accepts the selected model's
 * provider class, and exposes them as UI states while sending UI events back to the matching
 * banner. Provider flows are combined and filtered with selectedModel into currentBanners, which
 * is then mapped through markdownUiStateMapper into banners. Both state flows start eagerly in
 * coroutineScope, so collection runs from construction until that scope ends.
 */
package com.google.studiobot.controller

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.BannerActionUiState
import com.google.studiobot.ui.BannerEvent
import com.google.studiobot.ui.BannerUiState
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Manages the state of banners displayed above the timeline.
 *
 * Aggregates banners from all registered [TimelineBannerProvider]s, keeps those visible for the
 * selected model, maps them to [BannerUiState], and forwards dismiss and action events to the
 * matching banner.
 */
internal class TimelineBannerController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val markdownUiStateMapper: MarkdownUiStateMapper,
  private val onUrlClick: (url: String) -> Unit,
  private val providers: List<TimelineBannerProvider> = TimelineBannerProvider.EP_NAME.extensionList,
  private val selectedModel: StateFlow<ModelApi?>,
) {
  /**
   * With no providers the state stays a fixed empty list and selectedModel is never observed.
   */
  private val currentBanners: StateFlow<List<Banner>> =
    if (providers.isEmpty()) {
      MutableStateFlow(emptyList())
    } else {
      // combine emits only after every provider flow has emitted once, so until then the initial
      // empty list is kept.
      combine(*providers.map { it.banner(project) }.toTypedArray()) { banners -> banners.toList() }
        .combine(selectedModel) { banners, model ->
          // Provider order matches banner order, so the index selects the banner's provider.
          banners.mapIndexedNotNull { index, banner ->
            if (banner != null && providers[index].isVisibleForModel(model?.config?.providerClass)) banner else null
          }
        }
        .stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = emptyList())
    }

  /**
   * requireNotNull throws if the mapper returns null for a banner's markdown.
   */
  private val banners: StateFlow<List<BannerUiState>> =
    currentBanners
      .map { bannerInfos ->
        bannerInfos
          .map { bannerInfo ->
            BannerUiState(
              id = bannerInfo.id,
              message =
                requireNotNull(
                  markdownUiStateMapper.map(
                    markdown = bannerInfo.messageMarkdown,
                    onUrlClick = onUrlClick,
                  )
                ),
              type = bannerInfo.type,
              actions =
                bannerInfo.actions.map { action ->
                  BannerActionUiState(id = action.id, label = action.label)
                },
              isDismissible = bannerInfo.isDismissible,
            )
          }
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = emptyList())

  fun getBanners(): StateFlow<List<BannerUiState>> = banners

  fun handleEvent(event: BannerEvent) {
    // The lookup uses the latest filtered list, so events for a hidden or unknown banner id are
    // ignored; with duplicate ids the first match wins.
    val bannerInfo = currentBanners.value.find { it.id == event.bannerId } ?: return
    when (event) {
      is BannerEvent.Dismiss -> {
        bannerInfo.onDismiss()
      }
      is BannerEvent.Action -> {
        // An action id that matches no action on the banner does nothing.
        val action = bannerInfo.actions.find { it.id == event.actionId }
        action?.onClick?.invoke()
      }
    }
  }
}
