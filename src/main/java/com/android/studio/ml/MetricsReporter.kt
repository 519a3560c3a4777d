package com.android.studio.ml

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger

/**
 * Reports the assistant's usage events. The events are not uploaded anywhere: each one is written
 * to the IDE log.
 */
@Service(Service.Level.APP)
class MetricsReporter {
  private val logger = thisLogger()

  fun logConfigurationEvent(event: ConfigurationEvent) = logger.info("Configuration event: $event")

  fun logUserTierUpgradeEvent(event: UserTierUpgradeEvent) =
    logger.info("Tier upgrade event: $event")

  fun logChatBotEvent(event: ChatBotEvent) = logger.info("Chat event: $event")

  fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) = logger.info("Telemetry event: $event")

  /** The user tried quick edit before any model was set up. */
  fun logQuickEditOnboardingEvent() = logger.info("Quick edit onboarding event")

  companion object {
    @JvmStatic fun getInstance(): MetricsReporter = service()
  }
}
