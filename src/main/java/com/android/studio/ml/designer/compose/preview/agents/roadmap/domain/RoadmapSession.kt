package com.android.studio.ml.designer.compose.preview.agents.roadmap.domain

/** The roadmap state of a session. */
sealed interface RoadmapSession {
  /** The session has a [roadmap]. */
  data class Active(val roadmap: Roadmap) : RoadmapSession
}
