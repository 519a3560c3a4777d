package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Gives the signed-in user's account info and the page where the user signs in. */
interface GeminiUserInfoProvider {
  /** The onboarded user's info, null until a user is signed in and onboarded. */
  val userInfo: StateFlow<GeminiUserInfo?>

  val isEnabled: Boolean

  /** Fetches the user's tier again, after an upgrade through [upgradeFlow]. */
  suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow)

  /** The sign-in and onboarding page. */
  @Composable fun LoginPage(project: Project, modifier: Modifier)

  companion object {
    /** The provider registered as the application service. */
    fun current(): GeminiUserInfoProvider = service()
  }
}
