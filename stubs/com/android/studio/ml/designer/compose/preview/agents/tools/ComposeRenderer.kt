// Host stand-in: the IDE's Compose preview renderer; it draws a plain placeholder of the named
// composable's preview size (no real rendering).
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import java.awt.Color
import java.awt.image.BufferedImage

/** Renders the preview of a composable function in a file. */
class ComposeRenderer {
  /** The outcome of a render. */
  sealed interface ComposeRendererResponse {
    class Success(val renderResult: RenderResult) : ComposeRendererResponse

    class Error(val errorMessage: String) : ComposeRendererResponse
  }

  /** A finished render. */
  class RenderResult(val renderedImage: RenderedImage)

  /** A rendered picture; [copy] is a copy the caller owns. */
  class RenderedImage(private val image: BufferedImage) {
    val copy: BufferedImage?
      get() = BufferedImage(image.width, image.height, image.type).also { it.data = image.data }
  }

  /**
   * Renders [composableName] in [file]: a white picture of the size its @Preview gives
   * (widthDp/heightDp, at one pixel per dp; 360x640 otherwise) with the function's name.
   */
  suspend operator fun invoke(
    project: Project,
    composableName: String,
    file: VirtualFile,
  ): ComposeRendererResponse {
    val text = file.readText()
    val function = Regex("""fun\s+${Regex.escape(composableName)}\s*\(""").find(text)
      ?: return ComposeRendererResponse.Error("Composable $composableName not found in ${file.name}")
    val annotations = text.substring(0, function.range.first).substringAfterLast('}')
    fun size(name: String, default: Int) =
      Regex("""$name\s*=\s*(\d+)""").find(annotations)?.groupValues?.get(1)?.toInt() ?: default
    val image = BufferedImage(size("widthDp", 360), size("heightDp", 640), BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    g.color = Color.GRAY
    g.drawRect(0, 0, image.width - 1, image.height - 1)
    g.drawString(composableName, 8, 20)
    g.dispose()
    return ComposeRendererResponse.Success(RenderResult(RenderedImage(image)))
  }
}
