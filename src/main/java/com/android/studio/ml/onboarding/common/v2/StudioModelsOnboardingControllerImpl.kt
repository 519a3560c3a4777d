package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class StudioModelsOnboardingControllerImpl(
  private val coroutineScope: CoroutineScope,
  private val authenticator: () -> Authenticator,
  private val appSettings: () -> StudioBotAppSettings,
  private val userSettings: () -> StudioBotUserSettings,
  private val persister: () -> GiasUserInfoPersister,
  private val giasUserTypeFetcher: () -> GiasUserTypeFetcher,
  private val studioBotFlags: () -> StudioBotFlags,
  private val metricsReporter: () -> MetricsReporter,
  private val gcpSelectionManager: () -> GcpSelectionManager,
  private val aiPluginSettingsProvider: () -> AiPluginSettingsProvider,
) : StudioModelsOnboardingController {

  /**
   * The state stays Resolving until the auth collector in init publishes its first result.
   */
  override val sessionState = MutableStateFlow<GeminiUserSessionState>(GeminiUserSessionState.Resolving)

  /**
   * Eagerly keeps the value current even without subscribers. It is null in every state except
   * Complete.
   */
  override val activeUserInfo: StateFlow<GeminiUserInfo?> =
    sessionState.mapStateIn(coroutineScope, SharingStarted.Eagerly) { state ->
      (state as? GeminiUserSessionState.Complete)?.userInfo
    }

  init {
    logger.info("StudioModelsOnboardingControllerImpl initialized")

    // Listen to the auth state so we can reset relevant data when the user logs out.
    authenticator().authenticationState.scan(Authenticator.AuthState.Initializing as Authenticator.AuthState) { previous, current ->
      if (previous is Authenticator.AuthState.HasProfileInfo && current !is Authenticator.AuthState.HasProfileInfo) {
        logger.info("User logged out; clearing persisted info for ${previous.profileInfo.email}")
        // scan is seeded with Initializing so the first real emission has a previous value.
        // Persisted info is cleared only on a transition away from a state carrying profile info,
        // keyed by the old email.
        persister().clearUserInfo(previous.profileInfo.email)
      }
      current
    }.launchIn(coroutineScope)

    // Listen to the auth state so we can keep session state in sync and trigger onboarding automatically if possible.
    coroutineScope.launch {
      // collectLatest cancels an unfinished resolve or auto-onboard when the auth state changes
      // again. The stale work for the previous state is dropped and never writes sessionState.
      authenticator().authenticationState.collectLatest { auth ->
        logger.info("Auth state changed: $auth")
        // Resolving is set before anything else, so observers never keep seeing the previous
        // account's Complete state while the new one is resolved.
        sessionState.value = GeminiUserSessionState.Resolving
        if (auth !is Authenticator.AuthState.Authorized) {
          sessionState.value = GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.Unauthorized)
          return@collectLatest
        }
        // Authenticated, next, resolve the user state (consumer or enterprise)
        val userInfoState = getUserInfoState(auth)
        // Then, check if we can just automatically onboard the user without requiring explicit action
        val finalUserInfoState = checkAndOnboardAutomatically(auth, userInfoState)
        // Finally, we update the session state
        updateSessionState(finalUserInfoState)
      }
    }
  }

  // Constructor necessary for IntelliJ to instantiate the class on startup.
  constructor(coroutineScope: CoroutineScope) :
    this(
      coroutineScope,
      { Authenticator.current() },
      { StudioBotAppSettings.getInstance() },
      { StudioBotUserSettings.getInstance() },
      { GiasUserInfoPersister.getInstance() },
      { GiasUserTypeFetcherImpl() },
      { StudioBotFlags.getInstance() },
      { MetricsReporter.getInstance() },
      { GcpSelectionManager.getInstance() },
      { service<AiPluginSettingsProvider>() },
    )

  /**
   * Refreshes the user's information, typically in response to a tier upgrade flow.
   */
  override suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {
    logger.info("Refreshing user info: $upgradeFlow")
    // This is read before updateSessionState runs, so it holds the tier from before the refresh.
    val previousUserInfo = activeUserInfo.value
    // If the user is not authorized, this yields null and the session becomes Unauthorized.
    val userInfoState = getUserInfoState(authenticator().authenticationState.value)
    updateSessionState(userInfoState)

    val currentTierInfo = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo
    logUserTierUpgradeAnalytics(previousUserInfo, currentTierInfo, upgradeFlow)
  }

  override fun completeConsumerOnboarding(userInfo: GeminiUserInfo.Consumer, isDasher: Boolean) {
    metricsReporter().logConfigurationEvent(
      ConfigurationEvent(
        wentThroughOnboarding = true,
        tierId = userInfo.tierId,
        tierName = userInfo.tierName,
        isDasher = isDasher,
        hasFinishedConsumerOnboarding = true,
      )
    )
    val email = userInfo.authorizedUser.profileInfo.email
    // The per-user flag is written before the state becomes Complete, since both
    // isOnboardingComplete and the privacy banner depend on it.
    userSettings().setIsOnboardingCompleted(email, true)
    persister().storeUserInfo(userInfo)
    sessionState.value = GeminiUserSessionState.Complete(userInfo)
    logger.info("Finished consumer onboarding for $email")
  }

  override suspend fun completeEnterpriseOnboarding(userInfoState: GeminiUserResolver.UserInfoState) {
    sessionState.value = GeminiUserSessionState.Resolving
    // A state that is not Resolved, such as a pending enterprise state, is re-resolved from the
    // current auth state before giving up.
    val userInfo = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo
      ?: (getUserInfoState(authenticator().authenticationState.value) as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo
    if (userInfo == null) {
      logger.warn("Failed to resolve user state during enterprise onboarding completion.")
      // On failure the session falls back to the caller's original state, replacing the Resolving
      // value set above.
      updateSessionState(userInfoState)
      return
    }

    metricsReporter().logConfigurationEvent(
      ConfigurationEvent(
        wentThroughOnboarding = true,
        tierId = userInfo.tierId,
        tierName = userInfo.tierName,
        isDasher = userInfoState is GeminiUserResolver.UserInfoState.UndecidedDasher,
        hasFinishedEnterpriseOnboarding = true,
      )
    )

    val email = userInfo.authorizedUser.profileInfo.email
    // Enterprise users are also onboarded regardless.
    userSettings().setIsOnboardingCompleted(email, true)
    persister().storeUserInfo(userInfo)
    sessionState.value = GeminiUserSessionState.Complete(userInfo)
    logger.info("Finished enterprise onboarding for $email")
  }

  override fun completeFreeDasherOnboarding(userInfoState: GeminiUserResolver.UserInfoState.UndecidedDasher) {
    logger.info("Completing free tier onboarding for Dasher user: ${userInfoState.authState.profileInfo.email}")
    // Map UndecidedDasher to a Free tier user
    val freeTierUserInfo =
      GeminiUserInfo.Consumer(
        authorizedUser = userInfoState.authState,
        tierId = "free-tier",
        tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
        upgradePath = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
        isPaidTier = false,
      )
    completeConsumerOnboarding(freeTierUserInfo, isDasher = true)
  }

  /**
   * Whether the privacy banner should currently be shown.
   *
   * Shows the privacy banner if the user has finished onboarding, but has not explicitly dismissed it.
   */
  override fun shouldShowPrivacyBanner(email: String): StateFlow<Boolean> =
    combineStateIn(coroutineScope, sessionState, userSettings().getSettingsFlow(email)) { state, settings ->
      (state is GeminiUserSessionState.Complete) && settings.isOnboardingCompleted && !settings.isPrivacyBannerDismissed
    }

  /**
   * Dismisses privacy banner permanently.
   */
  override fun dismissPrivacyBanner(email: String) {
    // Dismissal is stored per email, and shouldShowPrivacyBanner reacts through the settings flow.
    userSettings().setIsPrivacyBannerDismissed(email, true)
  }

  /**
   * Logic to handle what kind of session we should be in given the current [userInfoState].
   *
   * This determines if we show our onboarding flows and dashboard or not.
   */
  private fun updateSessionState(userInfoState: GeminiUserResolver.UserInfoState?) {
    val previousSessionState = sessionState.value
    sessionState.value =
      if (userInfoState is GeminiUserResolver.UserInfoState.Resolved && isOnboardingComplete(userInfoState)) {
        val userInfo = userInfoState.userInfo
        // This path persists only when the flag is on. The explicit completion methods always
        // persist.
        if (studioBotFlags().supportGiasEnterprise()) {
          persister().storeUserInfo(userInfo)
        }
        GeminiUserSessionState.Complete(userInfo)
      } else if (userInfoState != null) {
        GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.OnboardingIncomplete(userInfoState))
      } else {
        GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.Unauthorized)
      }
    logger.info("User session state changed from $previousSessionState to ${sessionState.value}")
  }

  /**
   * Either flag is enough. The app-level setting marks every account as onboarded.
   */
  private fun isOnboardingComplete(userInfoState: GeminiUserResolver.UserInfoState?): Boolean {
    val userInfo = (userInfoState as? GeminiUserResolver.UserInfoState.Resolved)?.userInfo ?: return false
    val email = userInfo.authorizedUser.profileInfo.email
    // Check the user scoped setting, then the app level one
    return userSettings().isOnboardingCompleted(email) || appSettings().isOnboardingCompleted.value
  }

  /**
   * Checks if we can automatically onboard the user in the background.
   * This is the case for consumer users and for enterprise users that have previously onboarded and have a project selected.
   */
  private suspend fun checkAndOnboardAutomatically(
    auth: Authenticator.AuthState.Authorized,
    userInfoState: GeminiUserResolver.UserInfoState?,
  ): GeminiUserResolver.UserInfoState? {
    when (userInfoState) {
      is GeminiUserResolver.UserInfoState.Resolved -> {
        // This consumer branch calls completeConsumerOnboarding, which marks the user onboarded
        // before returning. The caller's updateSessionState then passes isOnboardingComplete and
        // settles on Complete.
        if (userInfoState.userInfo is GeminiUserInfo.Consumer && !isOnboardingComplete(userInfoState)) {
          // All consumer users are included in onboarding automatically.
          metricsReporter().logConfigurationEvent(ConfigurationEvent(autoOnboarded = true))
          completeConsumerOnboarding(userInfoState.userInfo, isDasher = false)
        }
        return userInfoState
      }
      is GeminiUserResolver.UserInfoState.EnterpriseOnboardingPending -> {
        val email = userInfoState.authState.profileInfo.email
        val isPreviouslyOnboarded = userSettings().getSettingsFlow(email).value.isOnboardingCompleted || appSettings().isOnboardingCompleted.value
        val selectedProject = aiPluginSettingsProvider().caicProjectSettingState.value
        // Auto-onboarding needs both a prior onboarding (per user or app-wide) and a non-blank
        // project. A null, empty or whitespace-only project keeps the state pending.
        if (!isPreviouslyOnboarded || selectedProject.isNullOrBlank()) {
          // Only previously onboarded enterprise users with a selected project can be onboarded automatically.
          return userInfoState
        }
        // Any setup result other than Success returns the unchanged pending state, so the session
        // ends as Incomplete(OnboardingIncomplete) and the UI can retry.
        if (gcpSelectionManager().setupProject(userInfoState, selectedProject) !is GcpSelectionManager.SetupResult.Success) {
          // Automatic onboarding failed, let the user retry via the UI.
          logger.warn("Automatic enterprise onboarding failed for $email")
          return userInfoState
        }
        logger.info("Automatic enterprise onboarding successful for $email")
        // Re-fetch the state.
        return getUserInfoState(auth)
      }
      else -> return userInfoState // Other states are left unchanged.
    }
  }

  private fun logUserTierUpgradeAnalytics(
    previousUserInfoState: GeminiUserInfo?,
    currentTierInfoState: GeminiUserInfo?,
    upgradeFlow: UserTierUpgradeEvent.UpgradeFlow,
  ) {
    metricsReporter()
      .logUserTierUpgradeEvent(
        UserTierUpgradeEvent(previousUserInfoState?.tierName ?: "", currentTierInfoState?.tierName ?: "", upgradeFlow)
      )
  }

  /** This contains the heavy-lifting logic for fetching user tier and status when they log in. */
  private suspend fun getUserInfoState(authState: Authenticator.AuthState): GeminiUserResolver.UserInfoState? =
    (authState as? Authenticator.AuthState.Authorized)?.let {
      GeminiUserResolver.resolveUser(it, studioBotFlags(), giasUserTypeFetcher(), metricsReporter(), persister())
    }

  companion object {
    private val logger = thisLogger()

    const val CCPA_PROVIDER_CLASS = "Gemini"
    const val AICODE_PROVIDER_CLASS = "AICode"
  }
}
