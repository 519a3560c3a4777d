/*
 * Tool call payload for icon search, carrying a status and an optional choice callback.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import kotlinx.serialization.Transient

interface MaterialIconSearchPayload<Args : Any> : ToolCallPayload<Args> {
  val status: MaterialIconSearchStatus

  /**
   * Kept out of serialization and null by default.
   */
  @Transient
  val onChoiceSelected: ((String) -> Unit)? get() = null
}
