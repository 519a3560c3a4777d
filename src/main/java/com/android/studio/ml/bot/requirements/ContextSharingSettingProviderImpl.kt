/*
 * Publishes whether context sharing still needs user approval, derived from the sharing mode and
 * user info flows, and records consent through setShared. The two source flows are fetched once at
 * construction, while setShared calls its providers anew on each call.
 */
package com.android.studio.ml.bot.requirements

import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.controller.ContextSharingSettingProvider
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Checks whether we are waiting for the context sharing permission from the user.
 */
class ContextSharingSettingProviderImpl(
  private val settingsProvider: () -> StudioBotAppSettings = { StudioBotAppSettings.getInstance() },
  userInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.current() },
  private val metricsReporter: () -> MetricsReporter = { MetricsReporter.getInstance()}
) : ContextSharingSettingProvider {

  private val logger = Logger.getInstance(ContextSharingSettingProviderImpl::class.java)

  // combine emits only after both flows have emitted once, then again on each change. Enterprise
  // users never need approval; others need it only in NeverShare or AskPerProject, so a
  // non-enterprise AskPerProject user gives true.
  override val requiresApproval: Flow<Boolean> = combine(
    settingsProvider().contextSharingMode,
    userInfoProvider().userInfo,
  ) { contextSharingMode, userInfo ->
    val requiresApproval =
      !GeminiUserInfo.isEnterprise(userInfo) &&
      (contextSharingMode == ContextSharingMode.NeverShare ||
       contextSharingMode == ContextSharingMode.AskPerProject)

    logger.info("Computed requiresApproval: $requiresApproval " +
                "(mode: $contextSharingMode, isEnterprise: ${GeminiUserInfo.isEnterprise(userInfo)})")
    requiresApproval
  }

  override fun setShared() {
    logger.info("Setting context sharing to AlwaysShare")
    // Writes the stored mode, not the contextSharingMode flow read above.
    settingsProvider().storedContextSharingMode = ContextSharingMode.AlwaysShare
    metricsReporter().logConfigurationEvent(ConfigurationEvent(contextSharing = true))
  }
}
