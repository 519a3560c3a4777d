// Cloud service stand-in: the code-assist service, which tells the tiers of the signed-in account
// and onboards it to one. It answers as the service does for an account without a subscription:
// the free tier is the only tier, there is no paid tier, and onboarding sets up no cloud project.
package com.google.api.services.cloudcode_pa.v1internal

import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse

/** The code-assist service as its client reaches it. */
object CodeAssistService {
  /** A tier of the service: its [id] and whether it is paid for. */
  data class Tier(val id: String, val isPaid: Boolean)

  /** The tier the signed-in account may use: the free tier. */
  fun loadCodeAssist(): Tier = Tier("free-tier", isPaid = false)

  /** Onboards the account as [request] asks; no cloud project is set up for it. */
  @Suppress("UNUSED_PARAMETER")
  fun onboardUser(request: OnboardUserRequest): OnboardUserResponse = OnboardUserResponse()
}
