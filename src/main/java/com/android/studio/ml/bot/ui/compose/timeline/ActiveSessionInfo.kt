package com.android.studio.ml.bot.ui.compose.timeline

/** The chat session shown in the timeline: its [sessionId] and what it used so far. */
data class ActiveSessionInfo(
  val sessionId: String? = null,
  val sessionInfo: SessionInfo = SessionInfo(),
) {
  /** The tokens the session's last request took, [totalTokenCount]. */
  data class SessionInfo(val totalTokenCount: Long = 0L)
}
