package com.android.studio.ml.onboarding.common.login

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfo.Consumer
import com.android.studio.ml.GeminiUserInfo.Enterprise
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow.UNKNOWN_UPGRADE_FLOW
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings.ProjectContextSharing
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.bot.ui.onboarding.InMemoryProjectIdCache
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager.SetupResult
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.onboarding.common.login.StudioModelsOnboardingControllerV1.Page.LoginPage.PageState
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Controller to manage Gemini onboarding of the user. Works as a single source of truth for
 * Gemini onboarding related data to have consistent source for the UI. Sits on top of the Gemini
 * authentication core logic i.e., [Authenticator] and [GiasUserTypeFetcher] and can be consumed by
 * other onboarding UIs (like the settings page) to get/modify the onboarding data.
 */
@Service(Service.Level.APP)
class StudioModelsOnboardingControllerV1(
  private val coroutineScope: CoroutineScope,
  private val appSettings: StudioBotAppSettings,
  parentDisposable: Disposable,
  private val authenticator: Authenticator,
  private val persister: GiasUserInfoPersister,
  private val giasUserTypeFetcher: GiasUserTypeFetcher,
  private val studioBotFlags: StudioBotFlags,
  private val metricsReporter: () -> MetricsReporter,
  private val aiCoreModelProvider: () -> ModelProvider,
  private val businessModelProvider: () -> ModelProvider,
  private val aiPluginApi: AiPluginApi = service<AiPluginApi>(),
  private val userSettings: StudioBotUserSettings = StudioBotUserSettings.getInstance(),
  private val chatModelManager: () -> ChatModelManager,
  private val gcpSelectionManager: GcpSelectionManager,
  private val v2OnboardingController: StudioModelsOnboardingController =
    StudioModelsOnboardingController.getInstance(),
) : Disposable {

  /**
   * elapsed() on a stopwatch that was never started is zero, so completions without
   * startOnboardingStopwatch log a duration of 0 ms.
   */
  private val onboardingStopwatch = Stopwatch.createUnstarted()

  /** Cached snapshot of data for the current point in the onboarding flow. */
  private data class OnboardingSnapshot(val user: GeminiUserInfo?, val state: ModelOnboarder.State)

  /** Indicates whether the user is logged in or not, and keeps track of profile info. */
  val authState: StateFlow<AuthState> = authenticator.authenticationState

  /**
   * This is a step in the process of obtaining the Gemini user info. If the user is logged in,
   * we need to fetch and then resolve the user info (which this property reflects) in order to
   * decide that Gemini has been fully onboarded.
   */
  private val _userInfoState = MutableStateFlow<UserInfoState?>(null)

  /**
   * Composite state flow that holds onto Gemini onboarding snapshot.
   *
   * With the V2 UI it follows [v2OnboardingController]'s session state, otherwise it is derived
   * from [_userInfoState].
   */
  private val onboardingFlow: StateFlow<OnboardingSnapshot> =
    if (studioBotFlags.isV2UiEnabled()) {
      // With the V2 UI, _userInfoState never feeds the snapshot. userInfo stays null and the state
      // stays Incomplete until the V2 session reports Complete, and the model provider is then
      // picked by user type.
      v2OnboardingController.sessionState.mapStateIn(coroutineScope) { sessionState ->
        when (sessionState) {
          is GeminiUserSessionState.Complete ->
            when (val user = sessionState.userInfo) {
              is Enterprise ->
                OnboardingSnapshot(user, ModelOnboarder.State.Complete(businessModelProvider()))
              is Consumer ->
                OnboardingSnapshot(user, ModelOnboarder.State.Complete(aiCoreModelProvider()))
            }
          else -> OnboardingSnapshot(null, ModelOnboarder.State.Incomplete)
        }
      }
    } else {
      // The snapshot is computed only when _userInfoState emits, reading the settings at that
      // moment. A settings change alone never re-emits, so callers must write the completion
      // settings before calling updateUserInfoState.
      _userInfoState
        .flatMapLatest { userInfoState -> flowOf(computeOnboardingSnapshot(userInfoState)) }
        .stateIn(
          coroutineScope,
          SharingStarted.Eagerly,
          OnboardingSnapshot(null, ModelOnboarder.State.Incomplete),
        )
    }

  // Extract combined state and user values off that combined state value.

  /** Gemini onboarding state of the user. */
  val onboardingState: StateFlow<ModelOnboarder.State> =
    onboardingFlow.mapStateIn(coroutineScope) { it.state }

  /** GIAS info of the logged in user */
  val userInfo: StateFlow<GeminiUserInfo?> = onboardingFlow.mapStateIn(coroutineScope) { it.user }

  /** Page displayed in the settings based on login and Gemini onboarding state. */
  private val _currentPage = MutableStateFlow<Page>(Page.LoginPage(PageState.Unauthorized))

  val currentPage = _currentPage.asStateFlow()

  init {
    // Disposing the parent disposes this controller, which cancels every collector launched below.
    Disposer.register(parentDisposable, this)

    // Monitor Code Assist project ID changes
    service<AiPluginSettingsProvider>()
      .caicProjectSettingState
      .onEach { caicProjectId ->
        val cache = InMemoryProjectIdCache.getInstance()
        // Only clear the cache if something has actually changed and the v2 ui is disabled.
        if (caicProjectId != null && caicProjectId != cache.get() && !studioBotFlags.isV2UiEnabled()) {
          // A null project ID or one equal to the cached value leaves the cache untouched, as does
          // the V2 UI.
          cache.clear()
        }
      }
      .launchIn(coroutineScope)

    // Log auth state changes
    authState
      .scan(AuthState.Initializing as AuthState) { previous, current ->
        logger.info("Auth state changed from $previous to $current")
        // Losing profile info (for example on logout) clears the data persisted for the email that
        // was signed in, keyed by the previous state because the current one no longer has an
        // email.
        if (previous is AuthState.HasProfileInfo && current !is AuthState.HasProfileInfo) {
          persister.clearUserInfo(previous.profileInfo.email)
        }
        current
      }
      .launchIn(coroutineScope)

    coroutineScope.launch {
      // collectLatest cancels an unfinished onAuthorized call when a newer auth state arrives, so
      // a slow user resolution for an old session can never overwrite the page or user info of the
      // current one.
      authState.collectLatest { state ->
        if (state is AuthState.Authorized) {
          // Showing Loading and clearing the user info first makes the snapshot Incomplete while
          // the user is being resolved, so nothing reads the previous user's tier in the meantime.
          onStartedResolving()
          onAuthorized(state)
        } else {
          onUnauthorized()
        }
      }
    }
  }

  fun logIn() {
    // The result is observed through authState and never returned here.
    coroutineScope.launch { authenticator.logIn() }
  }

  private fun onStartedResolving() {
    _currentPage.value = Page.Loading
    _userInfoState.value = null
  }

  private fun onUnauthorized() {
    _currentPage.value = Page.LoginPage(PageState.Unauthorized)
  }

  private suspend fun onAuthorized(auth: AuthState.Authorized) {
    val userInfoState = getUserInfoState(auth)
    val resolvedUserInfoState =
      if (!studioBotFlags.isGeminiOnboardingV2Enabled()) {
        handleOnAuthorizedV1(auth, userInfoState)
      } else {
        handleOnAuthorizedV2(auth, userInfoState)
      }
    updateUserInfoState(resolvedUserInfoState)
    // If onboarding is complete, there is no need to update the current page
    if (!isOnboardingComplete(resolvedUserInfoState)) {
      updateCurrentPage(resolvedUserInfoState)
    }
  }

  /**
   * Handles onboarding logic for V1: a previously onboarded user whose enterprise onboarding is
   * pending is onboarded again to the pending enterprise tier.
   */
  private suspend fun handleOnAuthorizedV1(
    auth: AuthState.Authorized,
    userInfoState: UserInfoState?,
  ): UserInfoState? {
    // Only attempt auto-onboarding if the user has completed Gemini onboarding previously in V1.
    if (!appSettings.isOnboardingCompleted.value) return userInfoState

    // Attempt to automatically onboard an enterprise user whose onboarding is pending.
    val enterpriseUserState = userInfoState as? UserInfoState.EnterpriseOnboardingPending
    if (enterpriseUserState == null) return userInfoState

    val preference = enterpriseUserState.enterpriseTierId
    val response = onboardUser(auth, preference)
    // A blank or missing project ID in the response leaves the user pending; a non-blank one is
    // taken as success, and the user is then resolved again.
    if (
      response.cloudaicompanionProject?.id.isNullOrBlank()
        .also {
          if (
            !it
          ) { // If the project ID is now set, onboarding is assumed successful
            logger.info(
              "project Onboarding successful for enterprise pending user during V1 flow"
            ) // Re-fetch user info again to resolve the new state
          }
        }
    ) {
      return enterpriseUserState
    }
    return getUserInfoState(auth)
  }

  /** Handles onboarding logic for V2 by onboarding eligible users automatically. */
  private suspend fun handleOnAuthorizedV2(
    auth: AuthState.Authorized,
    userInfoState: UserInfoState?,
  ): UserInfoState? {
    return checkAndOnboardAutomaticallyV2(auth, userInfoState)
  }

  fun startOnboardingStopwatch() {
    // Guava's start() throws if the stopwatch is already running, so reset stops and zeroes it
    // first; a second onboarding then times from zero.
    onboardingStopwatch.reset()
    onboardingStopwatch.start()
    metricsReporter().logConfigurationEvent(ConfigurationEvent(onboardingStarted = true))
  }

  /** Returns from [fromPage] to the first onboarding page for its user. */
  fun reset(fromPage: Page.ProductVariantSelectionPage) {
    // V2 recomputes the first page from the user's state, while legacy returns to the login page
    // with the terms not accepted.
    if (studioBotFlags.isGeminiOnboardingV2Enabled()) {
      updateCurrentPage(fromPage.user)
    } else {
      _currentPage.value = Page.LoginPage(PageState.Authorized(fromPage.user, false))
    }
  }

  /** Returns from [fromPage] to the first onboarding page for its user. */
  fun reset(fromPage: Page.AidaPrivacyPolicyPage) {
    if (studioBotFlags.isGeminiOnboardingV2Enabled()) {
      updateCurrentPage(fromPage.user.toUserInfoState())
    } else {
      _currentPage.value = Page.LoginPage(PageState.Authorized(fromPage.user.toUserInfoState(), false))
    }
  }

  /** Returns from [fromPage] to the first onboarding page for its user. */
  fun reset(fromPage: Page.ContextSharingSettingsPage) {
    if (studioBotFlags.isGeminiOnboardingV2Enabled()) {
      updateCurrentPage(fromPage.user.toUserInfoState())
    } else {
      _currentPage.value = Page.LoginPage(PageState.Authorized(fromPage.user.toUserInfoState(), false))
    }
  }

  /** Returns from [fromPage] to the first onboarding page for its user. */
  fun reset(fromPage: Page.GcpPage) {
    if (studioBotFlags.isGeminiOnboardingV2Enabled()) {
      updateCurrentPage(fromPage.user.toUserInfoState())
    } else {
      _currentPage.value = Page.LoginPage(PageState.Authorized(fromPage.user.toUserInfoState(), false))
    }
  }

  /** Changes current page to the consumer policy page. */
  fun goToAidaPrivacyPolicy(fromPage: PageState.Authorized, userInfo: Consumer) {
    _currentPage.value = Page.AidaPrivacyPolicyPage(userInfo)
  }

  /** Changes current page to the GCP project page. */
  fun goToGcp(fromPage: PageState.Authorized, userInfo: Enterprise) {
    _currentPage.value = Page.GcpPage(userInfo)
  }

  /** Changes current page to the GCP project page. */
  fun goToGcp(fromPage: PageState.Authorized, userInfoState: UserInfoState.EnterpriseOnboardingPending) {
    _currentPage.value = Page.GcpPage(userInfoState)
  }

  fun goToProductVariantSelection(fromPage: PageState.Authorized, userInfoState: UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.ProductVariantSelectionPage(userInfoState)
  }

  /** Transitions from a selection of product variant to policy page. */
  fun goToAidaPrivacyPolicy(fromPage: Page.ProductVariantSelectionPage) {
    _currentPage.value = Page.AidaPrivacyPolicyPage(fromPage.user)
  }

  /** Transitions from a selection of product variant to the GCP project page. */
  fun goToGcp(fromPage: Page.ProductVariantSelectionPage) {
    _currentPage.value = Page.GcpPage(fromPage.user)
  }

  /** Transitions from consumer policy page to context sharing page .*/
  fun goToContextSharingSettings(fromPage: Page.AidaPrivacyPolicyPage) {
    _currentPage.value = Page.ContextSharingSettingsPage(fromPage.user)
  }

  /** Changes current page to the login page. */
  fun goBackToLogin(fromPage: Page.AidaPrivacyPolicyPage, user: Consumer) {
    // Going back keeps the terms marked accepted, unlike reset, which clears them.
    _currentPage.value = Page.LoginPage(PageState.Authorized(UserInfoState.Resolved(user), true))
  }

  /** Changes current page to the login page. */
  fun goBackToLogin(fromPage: Page.GcpPage, user: Enterprise) {
    _currentPage.value = Page.LoginPage(PageState.Authorized(UserInfoState.Resolved(user), true))
  }

  /** Changes current page to the login page. */
  fun goBackToLogin(fromPage: Page.GcpPage, user: UserInfoState.EnterpriseOnboardingPending) {
    _currentPage.value = Page.LoginPage(PageState.Authorized(user, true))
  }

  /** Transitions from a selection of product variant to login page. */
  fun goBackToLogin(fromPage: Page.ProductVariantSelectionPage) {
    _currentPage.value = Page.LoginPage(PageState.Authorized(fromPage.user, true))
  }

  /** Changes current page back to the consumer policy page. */
  fun goBackToAidaPrivacyPolicy(fromPage: Page.ContextSharingSettingsPage) {
    _currentPage.value = Page.AidaPrivacyPolicyPage(fromPage.user)
  }

  fun goBackToProductVariantSelection(fromPage: Page.GcpPage, user: UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.ProductVariantSelectionPage(user)
  }

  fun goBackToProductVariantSelection(fromPage: Page.AidaPrivacyPolicyPage, user: UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.ProductVariantSelectionPage(user)
  }

  /** Completes consumer onboarding with the chosen [contextSharingMode]. */
  fun finishAiCoreOnboarding(
    fromPage: Page.ContextSharingSettingsPage,
    project: Project,
    contextSharingMode: ContextSharingMode,
  ) {
    appSettings.storedContextSharingMode = contextSharingMode
    // Under AskPerProject only this project is opted in; other projects keep their own setting.
    if (contextSharingMode == ContextSharingMode.AskPerProject) {
      val projectSettings = project.service<StudioBotProjectSettings>()
      projectSettings.projectContextSharing = ProjectContextSharing.OptedIn
    }

    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()
    val userInfo =
      when (val user = fromPage.user) {
        is AidaOrDasher.Consumer ->
          Consumer(
            authorizedUser = fromPage.user.authState,
            tierId = user.user.tierId,
            tierName = user.user.tierName,
            upgradePath = user.user.upgradePath,
            isPaidTier = user.user.isPaidTier,
          )
        is AidaOrDasher.Dasher ->
          Consumer(
            authorizedUser = fromPage.user.authState,
            tierId = "free-tier",
            tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
            upgradePath = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
            isPaidTier = false,
          )
      }

    metricsReporter()
      .logConfigurationEvent(
        ConfigurationEvent(
          onboardingCompleted = true,
          onboardingDurationMs = onboardingStopwatch.elapsed().toMillis(),
          aiCoreOnboardingCompleted = true,
          isDasher = fromPage.user is AidaOrDasher.Dasher,
          tierName = userInfo.tierName,
          tierId = userInfo.tierId,
        )
      )

    // This must stay before updateUserInfoState: the snapshot for the new state reads the
    // completion flags when it is emitted, and would otherwise stay Incomplete.
    userSettings.setIsOnboardingCompleted(userInfo.authorizedUser.profileInfo.email, true)
    appSettings.setIsOnboardingCompleted(true)
    updateUserInfoState(UserInfoState.Resolved(userInfo))
    logger.info("Finished aicore onboarding")
  }

  /**
   * Finishes the business onboarding of the GCP page [fromPage], or keeps the user on that page if
   * the user is not resolved yet.
   */
  fun finishOrRetriggerBusinessOnboarding(fromPage: Page.GcpPage, project: Project) {
    val user = fromPage.user.toUserInfoState()
    val authState = fromPage.authState
    // The resolution runs asynchronously; this call returns before the page or settings change.
    coroutineScope.launch {
      // An already resolved user is used as it is; otherwise the user is resolved again, because a
      // pending or Dasher user may have been upgraded by the backend.
      val resolvedUser = if (user is UserInfoState.Resolved) user else getUserInfoState(authState)
      if (resolvedUser is UserInfoState.Resolved) {
        completeEnterpriseOnboarding(resolvedUser, project)
      } else {
        // Still unresolved: the same page is published again, so the user stays on it with its
        // existing validation error.
        _currentPage.value = fromPage
      }
    }
  }

  /**
   * Calls Onboarding Api to onboard the user to [tierIdToOnboard] and caches the project ID
   * returned for the user.
   */
  private suspend fun onboardUser(
    authState: AuthState.Authorized,
    tierIdToOnboard: String,
  ): OnboardUserResponse {
    // The Code Assist project ID from settings, possibly null, is sent with the request.
    val projectId = service<AiPluginSettingsProvider>().caicProjectSettingState.value
    val request = OnboardUserRequest()
    request.setTierId(tierIdToOnboard)
    request.setCloudaicompanionProject(projectId)
    val response = aiPluginApi.onboardUser(request)
    // The cache is written only for a non-blank project ID, keyed by the signed-in email; a blank
    // response leaves the previous entry in place.
    response.cloudaicompanionProject?.id?.takeIf { it.isNotBlank() }?.let { detectedProjectId ->
      InMemoryProjectIdCache.getInstance().set(authState.profileInfo.email, detectedProjectId)
    }
    return response
  }

  /** Marks enterprise onboarding as completed for [userInfoState]. */
  private fun completeEnterpriseOnboarding(userInfoState: UserInfoState?, project: Project) {
    // Called only with Resolved states, so isDasher is false here and the tier fields come from
    // the resolved user.
    metricsReporter()
      .logConfigurationEvent(
        ConfigurationEvent(
          onboardingCompleted = true,
          onboardingDurationMs = onboardingStopwatch.elapsed().toMillis(),
          businessOnboardingCompleted = true,
          isDasher = userInfoState is UserInfoState.UndecidedDasher,
          tierName = (userInfoState as? UserInfoState.Resolved)?.userInfo?.tierName,
          tierId = (userInfoState as? UserInfoState.Resolved)?.userInfo?.tierId,
        )
      )
    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()
    // Kept before updateUserInfoState for the same reason: the snapshot reads the app-level flag
    // when the state is published.
    appSettings.setIsOnboardingCompleted(true)
    updateUserInfoState(userInfoState)
    logger.info("Finished enterprise onboarding")
  }

  /**
   * Finishes the onboarding process for a free/Dasher user on the onboarding V2 controller.
   *
   * This sets up the user as a free user and sets their onboarding status to completed, as well as
   * updating app and user settings accordingly.
   */
  fun finishFreeDasherOnboardingV2(fromPage: Page.ProductVariantSelectionPage) {
    val userInfo =
      Consumer(
        authorizedUser = fromPage.user.authState,
        tierId = "free-tier",
        tierName = OnboardingCommonBundle.message("sml.gias.tier.free.display.name"),
        upgradePath = OnboardingCommonBundle.message("sml.gias.tier.free.upgrade.message"),
        isPaidTier = false,
      )
    // Dashers who choose the free variant finish here without visiting the privacy or context
    // sharing pages.
    finishConsumerOnboardingV2(userInfo = userInfo, isDasher = true)
  }

  /**
   * Finishes the onboarding process for an enterprise user.
   *
   * This sets the user as an enterprise user and sets their onboarding status to completed, as well
   * as updating app and user settings accordingly.
   */
  fun finishEnterpriseOnboardingV2(fromPage: Page.GcpPage, project: Project) {
    val userInfo = fromPage.user.toUserInfoState()
    metricsReporter()
      .logConfigurationEvent(
        ConfigurationEvent(
          onboardingCompleted = true,
          onboardingDurationMs = onboardingStopwatch.elapsed().toMillis(),
          businessOnboardingCompleted = true,
          isDasher = userInfo is UserInfoState.UndecidedDasher,
          tierName = (userInfo as? UserInfoState.Resolved)?.userInfo?.tierName,
          tierId = (userInfo as? UserInfoState.Resolved)?.userInfo?.tierId,
        )
      )

    project.service<ActiveOnboardingProvider>().onboardingState.value.setUserHasCompletedOnboarding()

    val email = fromPage.profileInfo.email
    // Both flags are written before updateUserInfoState because isOnboardingComplete reads the
    // user-level flag first, and the snapshot is computed as soon as the state is published.
    userSettings.setIsOnboardingCompleted(email, true)
    appSettings.setIsOnboardingCompleted(true)

    updateUserInfoState(userInfo)
    logger.info("Finished enterprise onboarding V2 for $email")
  }

  /**
   * Marks [userInfo] as onboarded in user and app settings and makes it the resolved user info.
   */
  private fun finishConsumerOnboardingV2(userInfo: Consumer, isDasher: Boolean = false) {
    metricsReporter()
      .logConfigurationEvent(
        ConfigurationEvent(
          onboardingCompleted = true,
          onboardingDurationMs = onboardingStopwatch.elapsed().toMillis(),
          aiCoreOnboardingCompleted = true,
          isDasher = isDasher,
          tierName = userInfo.tierName,
          tierId = userInfo.tierId,
        )
      )
    val email = userInfo.authorizedUser.profileInfo.email
    userSettings.setIsOnboardingCompleted(email, true)
    appSettings.setIsOnboardingCompleted(true)

    updateUserInfoState(UserInfoState.Resolved(userInfo))
    logger.info("Finished consumer onboarding V2 for $email")
  }

  /**
   * Checks if the user is eligible for automatic onboarding and performs it if so.
   *
   * Automatic onboarding is performed for:
   *
   * - Resolved consumer users whose onboarding is not complete yet: they are marked as onboarded.
   *
   * - Enterprise users with pending onboarding who completed onboarding before and have a Code
   *   Assist project ID set: that project is set up for them.
   */
  private suspend fun checkAndOnboardAutomaticallyV2(
    auth: AuthState.Authorized,
    userInfoState: UserInfoState?,
  ): UserInfoState? {
    when (userInfoState) {
      is UserInfoState.Resolved -> {
        val userInfo = userInfoState.userInfo
        // This covers every resolved consumer that isOnboardingComplete rejects, including an
        // app-level completion without AlwaysShare. Finishing sets both flags, so the returned
        // state then counts as complete and the page is not recomputed.
        if (userInfo is Consumer && !isOnboardingComplete(userInfoState)) {
          finishConsumerOnboardingV2(userInfo)
        }
      }

      is UserInfoState.EnterpriseOnboardingPending -> {
        val email = userInfoState.authState.profileInfo.email
        // Only attempt to onboard the user if they have completed it previously
        val wasPreviouslyOnboarded =
          userSettings.getSettingsFlow(email).value.isOnboardingCompleted ||
            appSettings.isOnboardingCompleted.value
        if (!wasPreviouslyOnboarded) {
          return userInfoState
        }
        // Ensure the user has a project ID set.
        val projectId = service<AiPluginSettingsProvider>().caicProjectSettingState.value
        if (projectId.isNullOrBlank()) {
          return userInfoState
        }
        // Attempt to set up the project
        val result = gcpSelectionManager.setupProject(userInfoState, projectId)
        // On failure the pending state is returned unchanged, so resolveV2Flow sends the user to a
        // GcpPage built from it, which carries its projectValidationError.
        if (result is SetupResult.Success) {
          logger.info("Automatic enterprise onboarding successful for $email")
          // Re-resolving after setup lets the backend report the new tier instead of keeping the
          // pending state.
          return getUserInfoState(auth)
        } else {
          logger.warn("Automatic enterprise onboarding failed for $email")
        }
      }

      else -> {}
    }
    return userInfoState
  }

  override fun dispose() {
    // Cancelling the scope stops the init collectors and every flow derived with mapStateIn,
    // stateIn or combineStateIn.
    coroutineScope.cancel("Disposing")
  }

  /**
   * Each call builds a new flow in the controller scope. The banner shows only for V2 onboarding,
   * completed for this email and not dismissed, while the chat model is the one of the completed
   * provider.
   */
  fun shouldShowPrivacyBanner(email: String): StateFlow<Boolean> =
    combineStateIn(
      coroutineScope,
      onboardingState,
      userSettings.getSettingsFlow(email),
      chatModelManager().currentChatModel,
    ) { state, settings, currentModel ->
      studioBotFlags.isGeminiOnboardingV2Enabled() &&
        state is ModelOnboarder.State.Complete &&
        settings.isOnboardingCompleted &&
        !settings.isPrivacyBannerDismissed &&
        currentModel == state.modelProvider.model
    }

  fun dismissPrivacyBanner(email: String) {
    userSettings.setIsPrivacyBannerDismissed(email, true)
  }

  /**
   * Refreshes user tier info by fetching it from the onboarding backend and updates the
   * [_userInfoState].
   *
   * @param upgradeFlow indicates the entry point where the user triggered the upgrade
   */
  suspend fun refreshUserInfo(upgradeFlow: UpgradeFlow = UNKNOWN_UPGRADE_FLOW) {
    // The old user info is read before the update so the event compares tiers across the refresh.
    // A missing or unresolved user is logged with an empty tier name.
    val existingCI = userInfo.value
    val newUserInfoState = getUserInfoState(authState.value)
    updateUserInfoState(newUserInfoState)
    val newCI = (newUserInfoState as? UserInfoState.Resolved)?.userInfo
    logUserTierUpgradeAnalytics(existingCI, newCI, upgradeFlow)
  }

  private fun logUserTierUpgradeAnalytics(
    previousUserInfoState: GeminiUserInfo?,
    currentTierInfoState: GeminiUserInfo?,
    upgradeFlow: UpgradeFlow,
  ) {
    metricsReporter()
      .logUserTierUpgradeEvent(
        UserTierUpgradeEvent(
          previousUserInfoState?.tierName ?: "",
          currentTierInfoState?.tierName ?: "",
          upgradeFlow,
        )
      )
  }

  /**
   * Only an authorized state is resolved; every other state maps to null, which the pages treat as
   * logged out.
   */
  private suspend fun getUserInfoState(authState: AuthState): UserInfoState? {
    return when (authState) {
      is AuthState.Authorized -> {
        GeminiUserResolver.resolveUser(
          authState,
          studioBotFlags,
          giasUserTypeFetcher,
          metricsReporter(),
          persister,
        )
      }

      else -> null
    }
  }

  private fun updateCurrentPage(userInfo: UserInfoState?) {
    _currentPage.value =
      if (!studioBotFlags.isGeminiOnboardingV2Enabled()) {
        resolveLegacyFlow(userInfo)
      } else {
        resolveV2Flow(userInfo)
      }
  }

  private fun computeOnboardingSnapshot(userInfoState: UserInfoState?): OnboardingSnapshot {
    return if (isOnboardingComplete(userInfoState)) {
      // The cast holds because isOnboardingComplete returns true only for a Resolved state.
      val user = (userInfoState as UserInfoState.Resolved).userInfo
      val modelProvider =
        when (user) {
          is Enterprise -> businessModelProvider()
          is Consumer -> aiCoreModelProvider()
        }
      OnboardingSnapshot(user, ModelOnboarder.State.Complete(modelProvider))
    } else {
      OnboardingSnapshot(null, ModelOnboarder.State.Incomplete)
    }
  }

  private fun isOnboardingComplete(userInfoState: UserInfoState?): Boolean {
    val resolved = userInfoState as? UserInfoState.Resolved ?: return false
    val user = resolved.userInfo ?: return false
    val email = user.authorizedUser.profileInfo.email
    // The legacy flow only checks the app level setting
    if (!studioBotFlags.isGeminiOnboardingV2Enabled()) {
      // The legacy flow ignores the user-level flag, so any resolved user counts as onboarded once
      // the app-level flag is set.
      return appSettings.isOnboardingCompleted.value
    }
    // User level completion
    if (userSettings.getSettingsFlow(email).value.isOnboardingCompleted) {
      return true
    }
    // Otherwise app level completion counts for enterprise users, and for consumer users only when
    // context is always shared.
    return when (user) {
      is Enterprise -> if (!appSettings.isOnboardingCompleted.value) false else true
      is Consumer ->
          if (appSettings.isOnboardingCompleted.value) {
          appSettings.storedContextSharingMode == ContextSharingMode.AlwaysShare
        } else {
          false
        }
    }
  }

  private fun resolveV2Flow(userInfo: UserInfoState?): Page =
    when (userInfo) {
      is UserInfoState.Resolved -> {
        val user = userInfo.userInfo
        // In V2 an enterprise user goes on to the GCP page, and any other resolved user gets the
        // legacy login page.
        if (user is Enterprise) Page.GcpPage(user) else resolveLegacyFlow(userInfo)
      }

      is UserInfoState.UndecidedDasher -> Page.ProductVariantSelectionPage(userInfo)
      is UserInfoState.EnterpriseOnboardingPending -> Page.GcpPage(userInfo)
      // No user info means no authorized user, so the unauthorized login page is shown.
      null -> Page.LoginPage(PageState.Unauthorized)
    }

  private fun resolveLegacyFlow(userInfo: UserInfoState?): Page.LoginPage =
    Page.LoginPage(
      when (userInfo) {
        null -> PageState.Unauthorized
        else -> PageState.Authorized(userInfo, false)
      }
    )

  private fun updateUserInfoState(userInfoState: UserInfoState?) {
    // Only resolved users are persisted, and only when GIAS enterprise support is enabled; the
    // state is published after persisting.
    if (userInfoState is UserInfoState.Resolved && studioBotFlags.supportGiasEnterprise()) {
      persister.storeUserInfo(userInfoState.userInfo)
    }
    _userInfoState.value = userInfoState
  }

  /**
   * Users who can reach the privacy policy and context sharing pages. The auth state comes from
   * whichever user record is wrapped.
   */
  sealed interface AidaOrDasher {
    val authState: AuthState.Authorized
      get() =
        when (this) {
          is Dasher -> user.authState
          is Consumer -> user.authorizedUser
        }

    val profileInfo: UserInfo
      get() = authState.profileInfo

    data class Consumer(val user: com.android.studio.ml.GeminiUserInfo.Consumer) : AidaOrDasher

    data class Dasher(val user: UserInfoState.UndecidedDasher) : AidaOrDasher

    /**
     * A consumer maps to a Resolved state and a Dasher keeps its undecided state, which is what
     * reset passes on to the page resolvers.
     */
    fun toUserInfoState(): UserInfoState =
      when (this) {
        is Consumer -> UserInfoState.Resolved(user)
        is Dasher -> user
      }
  }

  /**
   * Represents the users that can be on the Gcp page of the flow: enterprise users, Dashers and
   * enterprise users with pending onboarding.
   */
  sealed interface EnterpriseOrDasher {
    data class Enterprise(val user: GeminiUserInfo.Enterprise) : EnterpriseOrDasher

    data class Dasher(val user: UserInfoState.UndecidedDasher) : EnterpriseOrDasher

    data class EnterprisePending(
      val user: UserInfoState.EnterpriseOnboardingPending
    ) : EnterpriseOrDasher

    fun toUserInfoState(): UserInfoState =
      when (this) {
        is Enterprise -> UserInfoState.Resolved(user)
        is Dasher -> user
        is EnterprisePending -> user
      }
  }

  /** The pages of the settings feature. Dictates the current screen that we're on. */
  sealed interface Page {
    /** The login page, for a logged out user or a logged in user that has not finished onboarding. */
    data class LoginPage(val pageState: PageState, ) : Page {
      /**
       * Only a resolved user has Gemini user info; undecided or pending users give null.
       */
      val userInfoOrNull: GeminiUserInfo?
        get() =
          when (val state = pageState) {
            PageState.Unauthorized -> null
            is PageState.Authorized -> {
              when (val user = state.userInfoState) {
                is UserInfoState.Resolved -> user.userInfo
                is UserInfoState.UndecidedDasher -> null
                is UserInfoState.EnterpriseOnboardingPending -> null
              }
            }
          }

      sealed interface PageState {
        data object Unauthorized : PageState {
          override fun toString(): String = "Unauthorized"
        }

        data class Authorized(
          val userInfoState: UserInfoState,
          val termsAccepted: Boolean,
        ) : PageState
      }
    }

    data class AidaPrivacyPolicyPage(val user: AidaOrDasher) : Page {
      constructor(user: Consumer) : this(AidaOrDasher.Consumer(user))

      constructor(user: UserInfoState.UndecidedDasher) : this(AidaOrDasher.Dasher(user))
    }

    /**
     * The page for setting up a Code Assist project for an enterprise user or a user in a
     * [Page.ProductVariantSelectionPage].
     *
     * [validationError] is optional and is only set when the previous project validation attempt
     * failed.
     */
    data class GcpPage(
      val user: EnterpriseOrDasher,
      val validationError: String? = null,
    ) : Page {
      constructor(
        user: Enterprise
      ) : this(EnterpriseOrDasher.Enterprise(user), validationError = null)

      constructor(
        user: UserInfoState.UndecidedDasher
      ) : this(EnterpriseOrDasher.Dasher(user), validationError = null)

      /**
       * A pending user's last project validation error is carried onto the page so it is shown
       * again.
       */
      constructor(
        user: UserInfoState.EnterpriseOnboardingPending
      ) : this(EnterpriseOrDasher.EnterprisePending(user), user.projectValidationError)

      val authState: AuthState.Authorized
        get() =
          when (val user = user) {
            is EnterpriseOrDasher.Enterprise -> user.user.authorizedUser
            is EnterpriseOrDasher.Dasher -> user.user.authState
            is EnterpriseOrDasher.EnterprisePending -> user.user.authState
          }

      val profileInfo: UserInfo
        get() = authState.profileInfo
    }

    data class ProductVariantSelectionPage(val user: UserInfoState.UndecidedDasher) : Page

    data class ContextSharingSettingsPage(val user: AidaOrDasher) : Page

    /** An intermediate page used for showing a loading indicator in the UI. */
    data object Loading : Page {
      override fun toString(): String = "Loading"
    }
  }

  companion object {
    private const val AI_PLUGIN_ID = "com.google.tools.intellij.aiplugin.AiPlugin"
    private const val AIDA_ID = "com.android.studio.ml.AidaModel"

    private val logger = thisLogger()

    /**
     * Providers are looked up only when a lambda below is invoked, so a missing model fails with
     * error() at use, not at construction.
     */
    private fun getModelProvider(id: String): ModelProvider {
      return ModelProvider.getProviderById(id) ?: error("Model $id not available")
    }

    fun getInstance(): StudioModelsOnboardingControllerV1 {
      return service<StudioModelsOnboardingControllerV1>()
    }
  }

  /**
   * Used by the service container. The parent disposable is the LoginPageProviderDisposable
   * service, which bounds this controller's lifetime.
   */
  constructor(
    coroutineScope: CoroutineScope
  ) : this(
    coroutineScope,
    StudioBotAppSettings.getInstance(),
    service<LoginPageProviderDisposable>(),
    Authenticator.current(),
    GiasUserInfoPersister.getInstance(),
    GiasUserTypeFetcherImpl(),
    StudioBotFlags.getInstance(),
    metricsReporter = { MetricsReporter.getInstance() },
    aiCoreModelProvider = { getModelProvider(AIDA_ID) },
    businessModelProvider = { getModelProvider(AI_PLUGIN_ID) },
    chatModelManager = { ChatModelManager.getInstance() },
    gcpSelectionManager = GcpSelectionManager.getInstance(),
    v2OnboardingController = StudioModelsOnboardingController.getInstance(),
  )
}
