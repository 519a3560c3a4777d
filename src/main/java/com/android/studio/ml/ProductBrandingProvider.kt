package com.android.studio.ml

import javax.swing.Icon

/** How the assistant is named and shown in the IDE's own features. */
interface ProductBrandingProvider {
  /** The icon of the suggest-commit-message button. */
  val suggestCommitMessageIcon: Icon

  /** The verb phrase of links that ask the assistant, e.g. "Ask the assistant". */
  val askText: String

  /** The assistant's name as shown to the user. */
  val productName: String

  /** True while the assistant is offered as a preview. */
  val isPreview: Boolean
}
