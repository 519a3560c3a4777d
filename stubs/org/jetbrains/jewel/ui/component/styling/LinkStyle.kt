// Jewel replacement: Jewel's LinkStyle.
package org.jetbrains.jewel.ui.component.styling

/** Look of a link. */
class LinkStyle(
  val colors: LinkColors,
  val metrics: LinkMetrics,
  val icons: LinkIcons,
  val underlineBehavior: LinkUnderlineBehavior,
)
