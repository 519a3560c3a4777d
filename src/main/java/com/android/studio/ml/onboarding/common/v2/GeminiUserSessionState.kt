package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver

/** Where the user's session stands: being worked out, not ready for use, or onboarded. */
sealed interface GeminiUserSessionState {
  data object Resolving : GeminiUserSessionState

  data class Incomplete(val reason: IncompleteReason) : GeminiUserSessionState

  data class Complete(val userInfo: GeminiUserInfo) : GeminiUserSessionState

  /** Why a session is not ready. */
  sealed interface IncompleteReason {
    /** No account is signed in. */
    data object Unauthorized : IncompleteReason

    /** The account is known, as [rawUserInfoState], but has not finished onboarding. */
    data class OnboardingIncomplete(val rawUserInfoState: GeminiUserResolver.UserInfoState) :
      IncompleteReason
  }
}
