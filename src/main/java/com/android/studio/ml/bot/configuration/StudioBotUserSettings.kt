/*
 * Keeps each account's flags in the IDE's application properties, under keys built from the email,
 * and mirrors them in one state flow per account that is made on first use. Each setter writes the
 * property first and then updates the cached flow, so collectors of getSettingsFlow see the change
 * at once. The flow is read from the properties only when it is created; later it changes only
 * through these setters.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Assistant settings of each signed-in account, keyed by email. */
@Service(Service.Level.APP)
class StudioBotUserSettings {
  /**
   * computeIfAbsent creates at most one flow per email, even when calls race.
   */
  private val flows = ConcurrentHashMap<String, MutableStateFlow<Settings>>()

  /** The settings of one account. */
  data class Settings(val isOnboardingCompleted: Boolean, val isPrivacyBannerDismissed: Boolean)

  /** The settings of [email], updated on every change. */
  fun getSettingsFlow(email: String): StateFlow<Settings> = flow(email)

  fun isOnboardingCompleted(email: String): Boolean = flow(email).value.isOnboardingCompleted

  fun setIsOnboardingCompleted(email: String, completed: Boolean) {
    PropertiesComponent.getInstance().setValue(key(email, ONBOARDING_COMPLETED), completed)
    flow(email).update { it.copy(isOnboardingCompleted = completed) }
  }

  fun setIsPrivacyBannerDismissed(email: String, dismissed: Boolean) {
    PropertiesComponent.getInstance().setValue(key(email, PRIVACY_BANNER_DISMISSED), dismissed)
    flow(email).update { it.copy(isPrivacyBannerDismissed = dismissed) }
  }

  /**
   * A missing property reads as false, so a new account starts with both flags off.
   */
  private fun flow(email: String): MutableStateFlow<Settings> =
    flows.computeIfAbsent(email) {
      val properties = PropertiesComponent.getInstance()
      MutableStateFlow(
        Settings(
          properties.getBoolean(key(email, ONBOARDING_COMPLETED)),
          properties.getBoolean(key(email, PRIVACY_BANNER_DISMISSED)),
        )
      )
    }

  private fun key(email: String, name: String) = "studiobot.user.$email.$name"

  companion object {
    private const val ONBOARDING_COMPLETED = "onboarding.completed"
    private const val PRIVACY_BANNER_DISMISSED = "privacy.banner.dismissed"

    @JvmStatic fun getInstance(): StudioBotUserSettings = service()
  }
}
