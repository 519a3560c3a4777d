package com.android.studio.ml.enterprise.v2

import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController

/** Gives the controller that completes onboarding. */
internal fun interface StudioModelsOnboarder {
  fun onboardingController(): StudioModelsOnboardingController
}
