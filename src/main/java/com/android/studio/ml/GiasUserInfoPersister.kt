/*
 * Stores each account's last resolved info in the IDE's application-wide properties. Each record
 * sits under a key built from the email and is saved as one string of fields joined by SEPARATOR.
 * Loading splits that string by position and rebuilds a Consumer or an Enterprise around the
 * caller's auth state.
 */
package com.android.studio.ml

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Keeps the last resolved account info of each email, for when the tier cannot be fetched. */
@Service(Service.Level.APP)
class GiasUserInfoPersister {
  private val properties
    get() = PropertiesComponent.getInstance()

  /**
   * A Consumer record has five fields: the kind tag, tierId, tierName, upgradePath and the paid
   * flag as "true" or "false". An Enterprise record has three. Storing again for the same email
   * overwrites the record.
   */
  fun storeUserInfo(userInfo: GeminiUserInfo) {
    val email = userInfo.authorizedUser.profileInfo.email
    val fields =
      when (userInfo) {
        is GeminiUserInfo.Consumer ->
          with(userInfo) { listOf(CONSUMER, tierId, tierName, upgradePath, "$isPaidTier") }
        is GeminiUserInfo.Enterprise -> listOf(ENTERPRISE, userInfo.tierId, userInfo.tierName)
      }
    properties.setValue(key(email), fields.joinToString(SEPARATOR))
  }

  /** The info stored for [authState]'s email, if any. */
  fun loadUserInfo(authState: Authenticator.AuthState.Authorized): GeminiUserInfo? {
    val fields =
      properties.getValue(key(authState.profileInfo.email))?.split(SEPARATOR) ?: return null
    // The first field picks the kind, and any tag other than CONSUMER is read as Enterprise. For
    // example, fields [consumer, t1, Free, p, false] give Consumer(t1, Free, p, false).
    return when (fields[0]) {
      CONSUMER ->
        GeminiUserInfo.Consumer(authState, fields[1], fields[2], fields[3], fields[4].toBoolean())
      else -> GeminiUserInfo.Enterprise(authState, fields[1], fields[2])
    }
  }

  /**
   * After this, loadUserInfo returns null for that email.
   */
  fun clearUserInfo(email: String) = properties.unsetValue(key(email))

  private fun key(email: String) = "studiobot.gias.user.$email"

  companion object {
    private const val CONSUMER = "consumer"
    private const val ENTERPRISE = "enterprise"
    private const val SEPARATOR = "\u001f"

    @JvmStatic fun getInstance(): GiasUserInfoPersister = service()
  }
}
