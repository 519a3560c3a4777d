package com.google.studiobot.controller

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

/**
 * Extension point to provide content and behavior for banners displayed above the timeline.
 *
 * To add a new banner, implement this interface and register it in `plugin.xml`:
 * ```
 * <extensions defaultExtensionNs="com.google.studiobot">
 *   <timelineBannerProvider implementation="my.package.MyBannerProvider"/>
 * </extensions>
 * ```
 */
interface TimelineBannerProvider {
  /**
   * Returns a flow of banner content.
   *
   * The flow should emit the latest banner state, or null to hide it.
   */
  fun banner(project: Project): Flow<Banner?>

  /**
   * Returns true if the banner should be visible for a model with the given provider class, or
   * false otherwise. The default implementation returns true for all models, but implementations
   * can override this method to customize the visibility of the banner.
   */
  fun isVisibleForModel(providerClass: String?): Boolean = true

  companion object {
    /**
     * This id is the defaultExtensionNs plus the element name from the plugin.xml example above.
     * Both must match for registered providers to be found.
     */
    val EP_NAME: ExtensionPointName<TimelineBannerProvider> =
      ExtensionPointName.create("com.google.studiobot.timelineBannerProvider")
  }
}
