package com.android.studio.ml.onboarding.common

import com.android.studio.ml.Authenticator
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver

/** Asks the service which kind of account a signed-in user has and at which tier. */
interface GiasUserTypeFetcher {
  /** The account state of [authState] as the service sees it. */
  suspend fun fetchUserInfoState(
    authState: Authenticator.AuthState.Authorized
  ): GeminiUserResolver.UserInfoState
}
