package com.android.studio.ml

/** The assistant's account info of a signed-in user: who they are and their tier. */
sealed interface GeminiUserInfo {
  val authorizedUser: Authenticator.AuthState.Authorized
  val tierId: String
  val tierName: String

  /** An individual's account. [upgradePath] tells how to reach a higher tier. */
  data class Consumer(
    override val authorizedUser: Authenticator.AuthState.Authorized,
    override val tierId: String,
    override val tierName: String,
    val upgradePath: String,
    val isPaidTier: Boolean,
  ) : GeminiUserInfo

  /** A business account onboarded to a cloud project. */
  data class Enterprise(
    override val authorizedUser: Authenticator.AuthState.Authorized,
    override val tierId: String,
    override val tierName: String,
  ) : GeminiUserInfo

  companion object {
    fun isEnterprise(userInfo: GeminiUserInfo?): Boolean = userInfo is Enterprise

    fun isConsumer(userInfo: GeminiUserInfo?): Boolean = userInfo is Consumer
  }
}
