package com.android.studio.ml

/** A step of the user's onboarding and setup; fields not set did not take part in the step. */
data class ConfigurationEvent(
  val onboardingStarted: Boolean? = null,
  val onboardingCompleted: Boolean? = null,
  val onboardingDurationMs: Long? = null,
  val aiCoreOnboardingCompleted: Boolean? = null,
  val businessOnboardingCompleted: Boolean? = null,
  val wentThroughOnboarding: Boolean? = null,
  val hasFinishedConsumerOnboarding: Boolean? = null,
  val hasFinishedEnterpriseOnboarding: Boolean? = null,
  val autoOnboarded: Boolean? = null,
  val isDasher: Boolean? = null,
  val tierId: String? = null,
  val tierName: String? = null,
  val contextSharing: Boolean? = null,
)
