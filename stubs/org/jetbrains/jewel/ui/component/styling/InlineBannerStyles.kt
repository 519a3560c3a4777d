// Jewel replacement: Jewel's InlineBannerStyles, one style per banner kind.
package org.jetbrains.jewel.ui.component.styling

/** Inline banner styles by kind. */
class InlineBannerStyles(
  val information: InlineBannerStyle,
  val success: InlineBannerStyle,
  val warning: InlineBannerStyle,
  val error: InlineBannerStyle,
)
