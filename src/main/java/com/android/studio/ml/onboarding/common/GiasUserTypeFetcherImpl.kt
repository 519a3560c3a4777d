package com.android.studio.ml.onboarding.common

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.intellij.openapi.components.service

/**
 * Onboards the signed-in consumer account to the tier the service offers it, which makes it an
 * individual's account at that tier; a workspace account is left undecided.
 */
class GiasUserTypeFetcherImpl(private val aiPluginApi: () -> AiPluginApi = { service() }) :
  GiasUserTypeFetcher {

  override suspend fun fetchUserInfoState(
    authState: Authenticator.AuthState.Authorized
  ): GeminiUserResolver.UserInfoState {
    // A workspace account first picks the individual or business plan.
    if (authState.profileInfo.isDasher) {
      return GeminiUserResolver.UserInfoState.UndecidedDasher(authState)
    }
    val tier = aiPluginApi().loadCodeAssist()
    aiPluginApi().onboardUser(OnboardUserRequest().setTierId(tier.id))
    return GeminiUserResolver.UserInfoState.Resolved(
      GeminiUserInfo.Consumer(
        authorizedUser = authState,
        tierId = tier.id,
        tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
        upgradePath = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
        isPaidTier = tier.isPaid,
      )
    )
  }
}
