// Cloud client stand-in: the code-assist service's OnboardUserResponse model.
package com.google.api.services.cloudcode_pa.v1internal.model

/** The service's answer to an [OnboardUserRequest]: the cloud project set up, if any. */
class OnboardUserResponse(val cloudaicompanionProject: Project? = null) {
  /** A cloud project of the account. */
  class Project(val id: String?)
}
