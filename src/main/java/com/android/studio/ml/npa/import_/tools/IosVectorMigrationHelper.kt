package com.android.studio.ml.npa.import_.tools

import com.android.ide.common.vectordrawable.Svg2Vector
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/** Converts the vector graphics and colours of an iOS asset catalog to Android resources. */
object IosVectorMigrationHelper {
  private val SWIFT_HEX =
    Regex("""(?:hex|Hex)\s*:\s*"?(?:#|0x)?([0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?)\b""")
  private val SWIFT_NAMED_HEX = Regex("""(?:let|var)\s+(\w+)\s*=\s*\w*\(\s*hex\s*:""")

  /** [name] as an Android resource name: "AppIcon-Dark" gives "app_icon_dark". */
  fun convertToSnakeCase(name: String): String =
    name
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
      .replace(Regex("[^A-Za-z0-9]+"), "_")
      .trim('_')
      .lowercase(Locale.US)
      .let { if (it.firstOrNull()?.isDigit() == true) "img_$it" else it }

  /**
   * Renders the first page of the PDF vector [file] to a PNG in [drawableDir], one pixel per point,
   * named after its image set, and records the mapping; false when the PDF can't be read.
   */
  fun migrateIosPdfToPng(
    file: File,
    drawableDir: File,
    repository: MigrationAssetRepository,
  ): Boolean = runCatching {
    val symbol = assetName(file)
    val target = File(drawableDir, convertToSnakeCase(symbol) + ".png")
    val image = Loader.loadPDF(file).use { PDFRenderer(it).renderImage(0, 1f, ImageType.ARGB) }
    ImageIO.write(image, "png", target)
    repository.addMapping(symbol, AssetType.DRAWABLE, target.nameWithoutExtension, file.path)
  }.isSuccess

  /**
   * Converts the SVG [file] to a vector drawable in [drawableDir], named after its image set, and
   * records the mapping.
   */
  fun migrateIosSvgToAvd(
    file: File,
    drawableDir: File,
    repository: MigrationAssetRepository,
  ): Result<File> = runCatching {
    val symbol = assetName(file)
    val target = File(drawableDir, convertToSnakeCase(symbol) + ".xml")
    val error = FileOutputStream(target).use { Svg2Vector.parseSvgToXml(file.toPath(), it) }
    if (!error.isNullOrEmpty()) {
      target.delete()
      error(error)
    }
    repository.addMapping(symbol, AssetType.DRAWABLE, target.nameWithoutExtension, file.path)
    target
  }

  /**
   * Writes the colours of the `.colorset` folders and the hex colours of the Swift files under
   * [roots] to `colors.xml` in [valuesDir], after the colours it holds; false when there are none.
   */
  fun migrateIosColorsToXml(
    roots: List<File>,
    valuesDir: File,
    repository: MigrationAssetRepository,
  ): Boolean {
    val colors = linkedMapOf<String, Pair<String, File>>()
    for (root in roots.filter { it.exists() }) {
      root.walkTopDown().forEach { file ->
        when {
          file.isDirectory && file.name.endsWith(".colorset") ->
            colorSetValue(File(file, "Contents.json"))
              ?.let { colors[file.nameWithoutExtension] = it to file }
          file.isFile && file.extension == "swift" -> {
            file.readLines().forEach { line ->
              val hex = SWIFT_HEX.find(line)?.groupValues?.get(1) ?: return@forEach
              val name =
                SWIFT_NAMED_HEX.find(line)?.groupValues?.get(1) ?: "color_${hex.lowercase()}"
              colors.putIfAbsent(name, argb(hex) to file)
            }
          }
        }
      }
    }
    if (colors.isEmpty()) return false
    valuesDir.mkdirs()
    // The project's own colours stay; names it already declares are not added again.
    val file = File(valuesDir, "colors.xml")
    val xml =
      if (file.isFile) file.readText()
      else "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n</resources>\n"
    val entries = buildString {
      colors.forEach { (name, value) ->
        val entry = "<color name=\"${convertToSnakeCase(name)}\">"
        if (entry.substringBefore('>') !in xml) append("    $entry${value.first}</color>\n")
      }
    }
    val end = xml.lastIndexOf("</resources>")
    file.writeText(xml.substring(0, end) + entries + xml.substring(end))
    colors.forEach { (name, value) ->
      repository.addMapping(name, AssetType.COLOR, convertToSnakeCase(name), value.second.path)
    }
    return true
  }

  /** The name of the image set holding [file], or the file's own name. */
  private fun assetName(file: File): String =
    file.parentFile?.takeIf { it.name.endsWith(".imageset") }?.nameWithoutExtension
      ?: file.nameWithoutExtension

  /** The first colour of a colorset's Contents.json as #AARRGGBB. */
  private fun colorSetValue(contents: File): String? {
    if (!contents.isFile) return null
    val color = runCatching {
      Json.parseToJsonElement(contents.readText()).jsonObject["colors"]?.jsonArray?.firstOrNull()
        ?.jsonObject?.get("color")?.jsonObject?.get("components")?.jsonObject
    }.getOrNull() ?: return null
    fun channel(key: String, default: String): Int {
      val text = (color[key]?.jsonPrimitive?.content ?: default).trim()
      return when {
        text.startsWith("0x", ignoreCase = true) -> text.drop(2).toInt(16)
        text.contains('.') -> (text.toDouble() * 255).toInt()
        else -> text.toInt()
      }.coerceIn(0, 255)
    }
    return "#%02X%02X%02X%02X".format(
      channel("alpha", "1.0"), channel("red", "0"), channel("green", "0"), channel("blue", "0"))
  }

  /** Swift's RRGGBB or RRGGBBAA as #AARRGGBB. */
  private fun argb(hex: String): String =
    "#" + (if (hex.length == 8) hex.substring(6) + hex.substring(0, 6) else "FF$hex").uppercase()
}
