package com.google.studiobot.ui.querybox.attachments

/** The user's pending review comments on a markdown artifact, e.g. an implementation plan. */
data class MarkdownArtifactComments(val comments: List<Comment>) {
  /** A [comment] on [markdownText], which spans the lines [markdownTextRange]. */
  data class Comment(val comment: String, val markdownText: String, val markdownTextRange: IntRange)
}
