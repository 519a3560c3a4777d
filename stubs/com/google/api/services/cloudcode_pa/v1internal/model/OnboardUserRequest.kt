// Cloud client stand-in: the code-assist service's OnboardUserRequest model (its Java setters).
package com.google.api.services.cloudcode_pa.v1internal.model

/** Asks the service to onboard the signed-in account to a tier, with a cloud project or none. */
class OnboardUserRequest {
  var tierId: String? = null
    private set

  var cloudaicompanionProject: String? = null
    private set

  fun setTierId(tierId: String?): OnboardUserRequest = apply { this.tierId = tierId }

  fun setCloudaicompanionProject(project: String?): OnboardUserRequest =
    apply { cloudaicompanionProject = project }
}
