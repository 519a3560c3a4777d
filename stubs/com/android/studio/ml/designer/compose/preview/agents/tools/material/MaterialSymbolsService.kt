// Stand-in: the remote Material Symbols service (its catalog and the icons' SVGs), serving a few
// plain symbols.
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import java.io.IOException
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The Material Symbols service (its catalog and the icons' SVGs) is remote; in this build it is a
 * stand-in serving a few plain symbols, each one closed path on a 24x24 grid.
 */
internal object MaterialSymbolsService {
  private val symbols =
    mapOf(
      "home" to (listOf("house", "main") to "M4 21V9L12 3L20 9V21H14V14H10V21Z"),
      "star" to
        (listOf("favorite", "rating") to
          "M12 2L15 9H22L16.5 13.5L18.5 21L12 16.5L5.5 21L7.5 13.5L2 9H9Z"),
      "search" to (listOf("find", "magnify") to "M4 4H14V14H4ZM13 15L15 13L21 19L19 21Z"),
      "settings" to
        (listOf("gear", "preferences") to
          "M10 2H14V6H18V10H22V14H18V18H14V22H10V18H6V14H2V10H6V6H10Z"),
      "add" to (listOf("plus", "new", "create") to "M11 4H13V11H20V13H13V20H11V13H4V11H11Z"),
    )

  /** The catalog as the service gives it: `{"icons": [{"name": ..., "tags": [...]}]}`. */
  fun catalog(): String =
    buildJsonObject {
        putJsonArray("icons") {
          for ((name, symbol) in symbols) {
            addJsonObject {
              put("name", name)
              putJsonArray("tags") { symbol.first.forEach(::add) }
            }
          }
        }
      }
      .toString()

  /** The 24px SVG of [iconName]; an IOException for a symbol the service does not have. */
  fun svg(iconName: String): String {
    val path = symbols[iconName]?.second ?: throw IOException("No Material Symbol $iconName")
    return """<svg xmlns="http://www.w3.org/2000/svg" width="24" height="24" """ +
      """viewBox="0 0 24 24"><path d="$path"/></svg>"""
  }
}
