package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of material_symbol_search. */
@Serializable
data class MaterialIconSearchArgs(
  @ToolArgument(description = "What the icon shows, such as 'shopping cart'") val query: String,
  @ToolArgument(description = "'kotlin' for an ImageVector, 'xml' for a VectorDrawable")
  val format: String = "xml",
)
