// Host stand-in: the IDE's CommitMessageUi, the commit message field of the commit UI.
package com.intellij.vcs.commit

/** The commit message field. */
interface CommitMessageUi {
  var text: String

  /** Shows the field as loading. */
  fun startLoading()

  fun stopLoading()
}
