package com.google.tools.intellij.aiplugin

import com.google.api.services.cloudcode_pa.v1internal.CodeAssistService
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.intellij.openapi.components.Service

/** The calls to the cloud code-assist service. */
@Service(Service.Level.APP)
class AiPluginApi {
  /** The tier the signed-in account may use, as the service tells it. */
  fun loadCodeAssist(): CodeAssistService.Tier = CodeAssistService.loadCodeAssist()

  /** Onboards the signed-in account to the tier [request] names, with its cloud project if any. */
  fun onboardUser(request: OnboardUserRequest): OnboardUserResponse =
    CodeAssistService.onboardUser(request)
}
