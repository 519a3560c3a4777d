package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.aiplugin.mcp.McpHost
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM

private const val ICON_SEARCH_TOOL = "icon_search"
private const val PREVIEW_SIZE = 48

/** The SVG of the outlined Material Symbol [iconName]; throws when it cannot be fetched. */
internal fun downloadSymbolSvg(iconName: String): String = MaterialSymbolsService.svg(iconName)

/** True when a connected MCP server (the UX AI toolkit) offers the icon_search tool. */
fun isUxAiToolkitMcpEnabled(project: Project): Boolean =
  McpHost.getInstance(project).getTools().keys.any { it.name == ICON_SEARCH_TOOL }

/**
 * Downloads the Material Symbol [iconName] and draws it black, or white when [isDark], at 48x48
 * pixels; null when it cannot be fetched or drawn.
 */
fun downloadIconAsImage(iconName: String, isDark: Boolean): BufferedImage? =
  runCatching {
      val svg = downloadSymbolSvg(iconName).let {
        if (isDark) it.replaceFirst("<svg ", "<svg fill=\"#FFFFFF\" ") else it
      }
      val dom = SVGDOM(Data.makeFromBytes(svg.toByteArray()))
      dom.setContainerSize(PREVIEW_SIZE.toFloat(), PREVIEW_SIZE.toFloat())
      val surface = Surface.makeRasterN32Premul(PREVIEW_SIZE, PREVIEW_SIZE)
      dom.render(surface.canvas)
      val png = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
      ImageIO.read(png.inputStream())
    }
    .getOrNull()
