// Jewel replacement: Jewel's BannerIconActionScope, collecting a banner's icon actions.
package org.jetbrains.jewel.ui.component.banner

import org.jetbrains.jewel.ui.icon.IconKey

/** Collects the icon buttons a banner shows at its end. */
class BannerIconActionScope {
  internal val actions = mutableListOf<IconAction>()

  /** One icon button. */
  class IconAction(
    val icon: IconKey,
    val contentDescription: String?,
    val tooltipText: String?,
    val onClick: () -> Unit,
  )

  /** Adds an icon button for [icon]. */
  fun iconAction(
    icon: IconKey,
    contentDescription: String?,
    tooltipText: String? = null,
    onClick: () -> Unit,
  ) {
    actions += IconAction(icon, contentDescription, tooltipText, onClick)
  }
}
