package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of generate_vector_drawable. */
@Serializable
data class GenerateVectorDrawableArgs(
  @ToolArgument(description = "What the image shows") val description: String,
  @ToolArgument(description = "'icon' for a 24x24 monochrome icon, 'placeholder' for 200x200")
  val imageType: String = "icon",
)
