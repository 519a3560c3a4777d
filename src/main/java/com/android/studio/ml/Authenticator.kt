package com.android.studio.ml

import com.android.tools.idea.login.LoginService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Tells who is signed in to the IDE's account and signs the user in. */
@Service(Service.Level.APP)
class Authenticator(coroutineScope: CoroutineScope) {

  /** The sign-in state of the IDE's account. */
  val authenticationState: StateFlow<AuthState> =
    LoginService.account.mapStateIn(coroutineScope) { account ->
      account?.let { AuthState.Authorized(UserInfo(it.email, it.name, it.isWorkspace)) }
        ?: AuthState.Unauthorized
    }

  /** Asks the user to sign in; the result is seen in [authenticationState]. */
  suspend fun logIn() {
    LoginService.logIn()
  }

  /** The profile of a signed-in account; [isDasher] for a workspace (business) account. */
  data class UserInfo(val email: String, val friendlyName: String?, val isDasher: Boolean = false)

  sealed interface AuthState {
    /** The state is not known yet. */
    data object Initializing : AuthState

    /** No account is signed in. */
    data object Unauthorized : AuthState

    /** A state that knows the account's profile. */
    sealed interface HasProfileInfo : AuthState {
      val profileInfo: UserInfo
    }

    /** An account is signed in. */
    data class Authorized(override val profileInfo: UserInfo) : HasProfileInfo
  }

  companion object {
    /** The application's authenticator. */
    fun current(): Authenticator = service()
  }
}
