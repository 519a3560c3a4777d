package com.google.studiobot.controller

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow

/**
 * Says whether the user must approve sharing the project's context before chatting. Registered in
 * plugin.xml as `com.google.studiobot.contextSharingSettingProvider`.
 */
interface ContextSharingSettingProvider {
  /** True while the user has not approved sharing context. */
  val requiresApproval: Flow<Boolean>

  /** Records the user's approval. */
  fun setShared()

  companion object {
    val EP_NAME: ExtensionPointName<ContextSharingSettingProvider> =
      ExtensionPointName.create("com.google.studiobot.contextSharingSettingProvider")

    /** The first registered provider, or null when none is registered. */
    fun firstOrNull(): ContextSharingSettingProvider? = EP_NAME.extensionList.firstOrNull()
  }
}
