// Host stand-in: the IDE's Svg2Vector; converts the <path> elements of a plain SVG into
// vector-drawable XML (no transforms, gradients or shapes other than paths).
package com.android.ide.common.vectordrawable

import java.io.OutputStream
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Converts SVG files to Android vector drawables. */
object Svg2Vector {
  /**
   * Writes the vector drawable of the SVG at [input] to [output]; returns the error message, or
   * an empty string on success.
   */
  @JvmStatic
  fun parseSvgToXml(input: Path, output: OutputStream): String? {
    val svg =
      runCatching {
          val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = false }
          factory.newDocumentBuilder().parse(input.toFile()).documentElement
        }
        .getOrElse { return "Invalid SVG: ${it.message}" }
    if (svg.tagName != "svg") return "Not an SVG document: <${svg.tagName}>"
    val viewBox =
      svg.getAttribute("viewBox").split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
    val width = svg.getAttribute("width").toDimension() ?: viewBox.getOrNull(2) ?: 24f
    val height = svg.getAttribute("height").toDimension() ?: viewBox.getOrNull(3) ?: 24f
    val paths =
      svg.getElementsByTagName("path").let { list ->
        (0 until list.length).map { list.item(it) as Element }
      }
    if (paths.isEmpty()) return "No <path> element in the SVG"
    val xml = buildString {
      append("<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n")
      append("    android:width=\"${width.fmt()}dp\"\n    android:height=\"${height.fmt()}dp\"\n")
      append("    android:viewportWidth=\"${(viewBox.getOrNull(2) ?: width).fmt()}\"\n")
      append("    android:viewportHeight=\"${(viewBox.getOrNull(3) ?: height).fmt()}\">\n")
      // A viewBox that does not start at 0,0 is moved there.
      val (minX, minY) = (viewBox.getOrNull(0) ?: 0f) to (viewBox.getOrNull(1) ?: 0f)
      val shifted = minX != 0f || minY != 0f
      if (shifted) {
        append("  <group android:translateX=\"${(-minX).fmt()}\"")
        append(" android:translateY=\"${(-minY).fmt()}\">\n")
      }
      for (path in paths) {
        append("  <path\n      android:pathData=\"${path.getAttribute("d").trim()}\"")
        val fill = path.style("fill").ifEmpty { "#000000" }
        fill.toColor()?.let { append("\n      android:fillColor=\"$it\"") }
        path.style("fill-opacity").takeIf { it.isNotEmpty() }
          ?.let { append("\n      android:fillAlpha=\"$it\"") }
        path.style("stroke").toColor()?.let { append("\n      android:strokeColor=\"$it\"") }
        path.style("stroke-width").toDimension()
          ?.let { append("\n      android:strokeWidth=\"${it.fmt()}\"") }
        if (path.style("fill-rule") == "evenodd") append("\n      android:fillType=\"evenOdd\"")
        append("/>\n")
      }
      if (shifted) append("  </group>\n")
      append("</vector>\n")
    }
    output.write(xml.toByteArray())
    return ""
  }

  /** The [name] presentation attribute, from the style attribute or the attribute itself. */
  private fun Element.style(name: String): String =
    getAttribute("style").split(';').map { it.split(':', limit = 2) }
      .firstOrNull { it.size == 2 && it[0].trim() == name }?.get(1)?.trim()
      ?: getAttribute(name).trim()

  private fun String.toDimension(): Float? =
    removeSuffix("px").removeSuffix("dp").trim().toFloatOrNull()

  /** #RGB, #RRGGBB, black or white as #AARRGGBB text; null for "none" or unknown colours. */
  private fun String.toColor(): String? =
    when {
      matches(Regex("#[0-9a-fA-F]{3}")) -> "#FF" + drop(1).map { "$it$it" }.joinToString("")
      matches(Regex("#[0-9a-fA-F]{6}")) -> "#FF" + drop(1)
      this == "black" -> "#FF000000"
      this == "white" -> "#FFFFFFFF"
      else -> null
    }?.uppercase()

  private fun Float.fmt(): String =
    if (this == toInt().toFloat()) toInt().toString() else toString()
}
