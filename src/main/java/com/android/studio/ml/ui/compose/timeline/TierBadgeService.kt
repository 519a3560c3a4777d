package com.android.studio.ml.ui.compose.timeline

import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserTierUpgradeEvent
import com.google.studiobot.ui.TierBadgeUiState
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The signed-in user's tier badge: the tier's name, without quota buckets or an upgrade offer, as
 * the service tells none. No user shows no badge.
 */
@Service(Service.Level.APP)
class TierBadgeService(private val coroutineScope: CoroutineScope) {
  val state: StateFlow<TierBadgeUiState> =
    GeminiUserInfoProvider.current().userInfo.mapStateIn(coroutineScope) {
      TierBadgeUiState(tierName = it?.tierName)
    }

  /** Opens the upgrade page at [url] and fetches the user's tier again. */
  fun onUpgradeClick(url: String) {
    BrowserUtil.browse(url)
    coroutineScope.launch {
      GeminiUserInfoProvider.current().refreshUserInfo(UserTierUpgradeEvent.UpgradeFlow.TIER_BADGE)
    }
  }

  companion object {
    @JvmStatic fun getInstance(): TierBadgeService = service()
  }
}
