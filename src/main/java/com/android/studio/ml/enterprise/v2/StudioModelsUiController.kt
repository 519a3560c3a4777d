/*
 * Drives the page shown by a Studio model onboarding UI, publishing it as a StateFlow that the
 * session state of the onboarding controller mostly decides. An init-time collector maps every
 * session emission to a Page, while user actions either call the onboarding controller or set the
 * page locally. Because both write the same flow, the last write wins: a local navigation lasts
 * only until the next session emission or reset(). The buttons for local, remote and AI Studio
 * models open the provider settings on the EDT.
 */
package com.android.studio.ml.enterprise.v2

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.OpenProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver
import com.android.studio.ml.onboarding.common.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class StudioModelsUiController
constructor(
  private val project: Project,
  private val scope: CoroutineScope,
  private val onboardingController: StudioModelsOnboardingController =
    StudioModelsOnboardingController.getInstance(),
  private val authenticator: Authenticator = Authenticator.current(),
) {

  // Written by the session collector, by reset() and by local navigation actions; the UI observes
  // it only through currentPage.
  private val _currentPage = MutableStateFlow<Page>(Page.Loading)
  val currentPage: StateFlow<Page> = _currentPage.asStateFlow()

  val authState = authenticator.authenticationState

  // Collection runs in the supplied scope, so pages stop updating once that scope is cancelled.
  init {
    onboardingController.sessionState
      .onEach { state -> _currentPage.value = state.resolvePageFromSessionState() }
      .launchIn(scope)
  }

  fun logIn() {
    scope.launch { authenticator.logIn() }
  }

  // The page is not set here; it changes only when the onboarding controller emits a new session
  // state.
  fun onSelectFree(user: GeminiUserResolver.UserInfoState.UndecidedDasher) {
    onboardingController.completeFreeDasherOnboarding(user)
  }

  // Local navigation only: the onboarding controller is not told, so a later session emission
  // replaces this GcpPage.
  fun onSelectBusiness(user: GeminiUserResolver.UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.GcpPage(EnterpriseOrDasher.Dasher(user))
  }

  fun finishEnterpriseOnboarding(user: EnterpriseOrDasher) {
    // The user is converted back to a UserInfoState first; the page after completion arrives
    // through the session collector, not from this call.
    scope.launch { onboardingController.completeEnterpriseOnboarding(user.toUserInfoState()) }
  }

  fun goBackToProductVariantSelection(user: GeminiUserResolver.UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.ProductVariantSelectionPage(user)
  }

  /**
   * Resolves the current page again based on the latest session state.
   */
  fun reset() {
    // Reads the current StateFlow value, so any locally chosen page, such as a GcpPage from
    // onSelectBusiness, is discarded.
    _currentPage.value = onboardingController.sessionState.value.resolvePageFromSessionState()
  }

  fun onLocalModelClick() {
    // IntelliJ UI such as a settings dialog must run on the event dispatch thread, hence the EDT
    // dispatcher.
    scope.launch(Dispatchers.EDT) {
      ModelProviderConfigurable.openSettings(
        project,
        OpenProviderSettings.WithProviderType(ProviderType.LOCAL),
      )
    }
  }

  fun onRemoteModelClick() {
    scope.launch(Dispatchers.EDT) {
      ModelProviderConfigurable.openSettings(
        project,
        OpenProviderSettings.WithProviderType(ProviderType.REMOTE),
      )
    }
  }

  fun onAIStudioModelClick() {
    scope.launch(Dispatchers.EDT) {
      ModelProviderConfigurable.openSettings(
        project,
        OpenProviderSettings.WithProviderType(ProviderType.AI_STUDIO),
      )
    }
  }

  // For example, Resolving gives Loading, Complete gives Complete, and Incomplete gives a login
  // page or defers to resolveCurrentPage.
  private fun GeminiUserSessionState.resolvePageFromSessionState(): Page {
    return when (this) {
      is GeminiUserSessionState.Resolving -> Page.Loading
      is GeminiUserSessionState.Incomplete -> {
        when (val reason = reason) {
          is GeminiUserSessionState.IncompleteReason.OnboardingIncomplete ->
            reason.rawUserInfoState.resolveCurrentPage()
          is GeminiUserSessionState.IncompleteReason.Unauthorized -> Page.LoginPage(null)
        }
      }
      is GeminiUserSessionState.Complete -> Page.Complete
    }
  }

  private fun UserInfoState.resolveCurrentPage(): Page {
    return when (this) {
      is UserInfoState.Resolved -> {
        // Only an Enterprise account goes straight to the GCP page; any other resolved account
        // type gives a login page that carries this state.
        when (val user = userInfo) {
          is GeminiUserInfo.Enterprise -> Page.GcpPage(EnterpriseOrDasher.Enterprise(user))
          else -> {
            // User is logged in but the account type is not Enterprise,
            // so the login page is shown.
            Page.LoginPage(userInfoState = this)
          }
        }
      }
      is UserInfoState.UndecidedDasher -> Page.ProductVariantSelectionPage(this)
      is UserInfoState.EnterpriseOnboardingPending -> {
        Page.GcpPage(EnterpriseOrDasher.EnterprisePending(this))
      }
    }
  }

  sealed interface Page {
    data object Loading : Page

    data class LoginPage(
      val userInfoState: UserInfoState?,
    ) : Page {
      /**
       * Non-null only when the wrapped state is Resolved; it is null for an Unauthorized session.
       */
      val userInfo: GeminiUserInfo?
        get() = (userInfoState as? UserInfoState.Resolved)?.userInfo
    }

    data object Complete : Page

    data class ProductVariantSelectionPage(
      val user: UserInfoState.UndecidedDasher,
    ) : Page

    /**
     * validationError defaults to null, and every GcpPage built in this class leaves it that way.
     */
    data class GcpPage(val user: EnterpriseOrDasher, val validationError: String? = null) : Page
  }

  sealed interface EnterpriseOrDasher {
    data class Enterprise(val user: GeminiUserInfo.Enterprise) : EnterpriseOrDasher

    data class Dasher(val user: UserInfoState.UndecidedDasher) : EnterpriseOrDasher

    data class EnterprisePending(val user: UserInfoState.EnterpriseOnboardingPending) :
      EnterpriseOrDasher

    /**
     * This reverses resolveCurrentPage, so an Enterprise user is wrapped back into Resolved, while
     * the other two variants return the state they already hold.
     */
    fun toUserInfoState(): UserInfoState {
      return when (this) {
        is Dasher -> this.user
        is Enterprise -> UserInfoState.Resolved(this.user)
        is EnterprisePending -> this.user
      }
    }

    /**
     * An Enterprise user takes the profile from the authorized user, while the other two variants
     * take it from their auth state.
     */
    fun getProfileInfo(): Authenticator.UserInfo {
      return when (this) {
        is Enterprise -> user.authorizedUser.profileInfo
        is Dasher -> user.authState.profileInfo
        is EnterprisePending -> user.authState.profileInfo
      }
    }
  }
}
