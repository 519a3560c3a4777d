package com.google.tools.intellij.aiplugin

import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.intellij.openapi.components.Service

/**
 * The calls to the cloud code-assist service. The service is not reached from here: each call
 * answers as the service does for a free-tier account.
 */
@Service(Service.Level.APP)
class AiPluginApi {
  /** Onboards the signed-in account to the requested tier; a free tier gets no cloud project. */
  fun onboardUser(request: OnboardUserRequest): OnboardUserResponse = OnboardUserResponse()
}
