package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** What an image is for: a full UI design mock-up, an app icon, or another image. */
@Serializable
enum class ImageTypeV1 {
  UI_DESIGN,
  ICON,
  IMAGE,
}

/** The arguments of generate_image. */
@Serializable
data class GenerateImageArgsV1(
  @ToolArgument(description = "The resource name of the image, in snake_case, without extension")
  val imageName: String,
  @ToolArgument(description = "What the image shows") val imageContentDescription: String,
  @ToolArgument(description = "The visual style, such as 'flat', 'material' or 'photo'")
  val imageStyle: String = "material",
  @ToolArgument(description = "Width in pixels (not used for UI designs)")
  val imageWidth: Int = 512,
  @ToolArgument(description = "Height in pixels (not used for UI designs)")
  val imageHeight: Int = 512,
  @ToolArgument(description = "UI_DESIGN, ICON or IMAGE")
  val imageType: ImageTypeV1 = ImageTypeV1.IMAGE,
)
