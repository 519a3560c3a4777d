package com.android.studio.ml

import com.intellij.icons.AllIcons
import javax.swing.Icon

/** Makes the branding of the assistant. */
object DefaultBrandingProviderFactory {
  /** The branding of the IDE's own assistant. */
  fun forFirstParty(): ProductBrandingProvider =
    object : ProductBrandingProvider {
      override val suggestCommitMessageIcon: Icon = AllIcons.Actions.Lightning
      override val askText: String = "Ask the assistant"
      override val productName: String = "Assistant"
      override val isPreview: Boolean = false
    }
}
