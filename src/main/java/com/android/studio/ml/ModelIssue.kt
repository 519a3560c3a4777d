package com.android.studio.ml

/** Something about the chat model the timeline tells the user of above or below the history. */
sealed interface ModelIssue {
  /** Nothing to tell. */
  data object None : ModelIssue

  /**
   * The model cannot be used under the user's licence: [description] (markdown), with the
   * [actionsMap] links (label to action) and, when set, a dismiss icon running [onDismiss].
   */
  data class LicensingIssue(
    val description: String,
    val actionsMap: Map<String, () -> Unit>,
    val onDismiss: (() -> Unit)? = null,
  ) : ModelIssue

  /**
   * How the user's data is used under the free tier: [text] (markdown, links go to [onUrlClick]),
   * with the [actionsMap] links and a dismiss icon running [onDismissHandler].
   */
  data class PrivacyNotice(
    val text: String,
    val actionsMap: Map<String, () -> Unit>,
    val onDismissHandler: () -> Unit,
    val onUrlClick: (String) -> Unit,
  ) : ModelIssue
}
