/*
 * Exposes the deprecation policy as a StateFlow whose value is computed once, when this app
 * service is created; nothing in this class sets a new value later.
 */
package com.android.studio.ml.deprecation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The [DeprecationPolicy] of the service, per [GeminiServiceDeprecation]. */
@Service(Service.Level.APP)
class GeminiApiStatusProvider {
  /** The current policy. */
  val deprecationPolicyFlow: StateFlow<DeprecationPolicy> =
    MutableStateFlow(
      DeprecationPolicy(
        if (service<GeminiServiceDeprecation>().checkWithinSlo(userInitiated = false)) {
          // The check runs without a notification, because showNotification is left at its
          // default, false.
          DeprecationPolicy.DeprecationStatus.SUPPORTED
        } else {
          DeprecationPolicy.DeprecationStatus.UNSUPPORTED
        }
      )
    )

  companion object {
    @JvmStatic fun getInstance(): GeminiApiStatusProvider = service()
  }
}
