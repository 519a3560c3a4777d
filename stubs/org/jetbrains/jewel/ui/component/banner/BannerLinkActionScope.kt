// Jewel replacement: Jewel's BannerLinkActionScope, collecting a banner's link actions.
package org.jetbrains.jewel.ui.component.banner

/** Collects the links a banner shows under its text. */
class BannerLinkActionScope {
  internal val actions = mutableListOf<Pair<String, () -> Unit>>()

  /** Adds a link labelled [text]. */
  fun action(text: String, onClick: () -> Unit) {
    actions += text to onClick
  }
}
