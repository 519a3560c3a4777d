package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.CancellationException

/** Works out what kind of account a signed-in user has. */
object GeminiUserResolver {
  private val logger = thisLogger()

  /** What is known of a signed-in user's account. */
  sealed interface UserInfoState {
    /** The account and its tier are known. */
    data class Resolved(val userInfo: GeminiUserInfo) : UserInfoState

    /** A workspace account that has not chosen between the individual and business variants. */
    data class UndecidedDasher(val authState: Authenticator.AuthState.Authorized) : UserInfoState

    /** A business account still to be set up with a cloud project for [enterpriseTierId]. */
    data class EnterpriseOnboardingPending(
      val authState: Authenticator.AuthState.Authorized,
      val enterpriseTierId: String,
      val projectValidationError: String? = null,
    ) : UserInfoState
  }

  /**
   * Fetches the account state of [authState]. When the fetch fails, the info last stored for the
   * user is used if enterprise support is on (the only case it is stored); otherwise null.
   */
  suspend fun resolveUser(
    authState: Authenticator.AuthState.Authorized,
    studioBotFlags: StudioBotFlags,
    giasUserTypeFetcher: GiasUserTypeFetcher,
    metricsReporter: MetricsReporter,
    persister: GiasUserInfoPersister,
  ): UserInfoState? =
    try {
      giasUserTypeFetcher.fetchUserInfoState(authState)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("Failed to fetch the user type", e)
      persister
        .takeIf { studioBotFlags.supportGiasEnterprise() }
        ?.loadUserInfo(authState)
        ?.let { UserInfoState.Resolved(it) }
    }
}
