package com.android.studio.ml.onboarding.common

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.intellij.openapi.components.service

/**
 * Onboards the signed-in consumer account to the free tier with the service, which makes it an
 * individual's account at that tier; a workspace account is left undecided.
 */
class GiasUserTypeFetcherImpl(private val aiPluginApi: () -> AiPluginApi = { service() }) :
  GiasUserTypeFetcher {

  override suspend fun fetchUserInfoState(
    authState: Authenticator.AuthState.Authorized
  ): GeminiUserResolver.UserInfoState {
    // A workspace account (not a consumer address) first picks the individual or business plan.
    if (!authState.profileInfo.email.endsWith(CONSUMER_DOMAIN)) {
      return GeminiUserResolver.UserInfoState.UndecidedDasher(authState)
    }
    aiPluginApi().onboardUser(OnboardUserRequest().setTierId(FREE_TIER_ID))
    return GeminiUserResolver.UserInfoState.Resolved(
      GeminiUserInfo.Consumer(
        authorizedUser = authState,
        tierId = FREE_TIER_ID,
        tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
        upgradePath = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
        isPaidTier = false,
      )
    )
  }

  private companion object {
    const val FREE_TIER_ID = "free-tier"
    const val CONSUMER_DOMAIN = "@gmail.com"
  }
}
