/*
 * Fetches a Material Symbol's SVG and writes it into the project's app module. With the xml format
 * it becomes a VectorDrawable under res/drawable; with the kotlin format it becomes an ImageVector
 * source file. The handler runs write on the IO dispatcher, refreshes the VFS for the new file and
 * turns any IOException into an error response. For Kotlin, write pulls the first path data and
 * the viewBox out of the SVG text with regexes and fills the imageVectorSource template. It places
 * the file in the package built from the namespace in the module's build file.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.ide.common.vectordrawable.Svg2Vector
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** The arguments of download_material_symbol_tool. */
@Serializable
data class DownloadMaterialSymbolArgs(
  @ToolArgument(description = "The icon's name in the catalog, such as 'shopping_cart'")
  val iconName: String,
  @ToolArgument(description = "'xml' for a VectorDrawable, 'kotlin' for an ImageVector")
  val format: String = "xml",
)

/** Downloads a Material Symbol into the app module as a vector drawable or an ImageVector. */
@ToolDescription(
  summary = "Downloads a Material Symbol into the project.",
  description =
    "'xml' writes app/src/main/res/drawable/ic_<name>.xml; 'kotlin' writes an ImageVector in the " +
      "app's ui/icons package.",
)
@ToolResult(description = "The absolute path of the written icon file.")
class DownloadMaterialSymbolTool : Tool<DownloadMaterialSymbolArgs> {
  override val name: String = "download_material_symbol_tool"

  override fun createHandler(context: ToolContext, args: DownloadMaterialSymbolArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.WEB,
            "Downloading Material Symbol ${args.iconName}",
            "Downloaded Material Symbol ${args.iconName}",
          )
        )
        val app = File(context.project.basePath ?: "", "app/src/main")
        step.response =
          try {
            // File and network work stays off the caller's thread by running on Dispatchers.IO.
            val file = withContext(Dispatchers.IO) { write(app, args) }
            // The refresh lets the IDE's virtual file system see the newly written file, so
            // editors and later tools can find it.
            LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
            Response.success(file.absolutePath)
          } catch (e: IOException) {
            // Only IOException is caught here; write raises one for an icon with no path or
            // viewBox and for any Svg2Vector error text.
            Response.error("Could not download ${args.iconName}: ${e.message}")
          }
      }
    }

  /** Downloads the icon and writes it under the app's [main] source set. */
  private fun write(main: File, args: DownloadMaterialSymbolArgs): File {
    val svg = downloadSymbolSvg(args.iconName)
    // Splitting on underscores and capitalising each part turns shopping_cart into ShoppingCart,
    // which names both the Kotlin file and the property.
    val pascalName =
      args.iconName.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }
    // Any format other than kotlin, in any letter case, takes the XML branch below.
    if (args.format.equals("kotlin", ignoreCase = true)) {
      // The regex stops at the first d attribute, so only the first path of the SVG reaches the
      // ImageVector.
      val path = Regex("""d="([^"]+)"""").find(svg)?.groupValues?.get(1)
        ?: throw IOException("The icon has no path")
      // For app/src/main, two parents up is the app module folder. A namespace of com.example
      // gives the package com.example.ui.icons; with no namespace found, the package is plain
      // icons.
      val pkg = namespace(main.parentFile.parentFile)?.plus(".ui.icons") ?: "icons"
      // The package com.example.ui.icons with the name ShoppingCart gives
      // java/com/example/ui/icons/ShoppingCart.kt under main.
      val file = File(main, "java/${pkg.replace('.', '/')}/$pascalName.kt")
      file.parentFile.mkdirs()
      // The viewBox "minX minY width height" gives the viewport and the translation onto it.
      val box = Regex("""viewBox="([^"]+)"""").find(svg)?.groupValues?.get(1)?.trim()
        ?.split(Regex("[\\s,]+"))?.map { it.toFloat() }
        ?: throw IOException("The icon has no viewBox")
      // imageVectorSource reads box[0] to box[3], so the viewBox must hold four numbers; writeText
      // replaces any existing file.
      file.writeText(imageVectorSource(pkg, pascalName, path, box))
      return file
    }
    // Svg2Vector reads from a file path, so the SVG text goes to a temp file first, and the
    // finally block deletes it whether or not conversion succeeds.
    val svgFile = Files.createTempFile(args.iconName, ".svg").also { Files.writeString(it, svg) }
    val xml = ByteArrayOutputStream()
    val error = try { Svg2Vector.parseSvgToXml(svgFile, xml) } finally { Files.delete(svgFile) }
    // parseSvgToXml reports problems as a returned string; null or empty means success, and any
    // text aborts before a drawable is written.
    if (!error.isNullOrEmpty()) throw IOException(error)
    // The icon shopping_cart lands at res/drawable/ic_shopping_cart.xml, and writeBytes overwrites
    // an existing file of that name.
    val file = File(main, "res/drawable/ic_${args.iconName}.xml")
    file.parentFile.mkdirs()
    file.writeBytes(xml.toByteArray())
    return file
  }

  /** The namespace declared in the build file of the module at [moduleDir], if any. */
  private fun namespace(moduleDir: File): String? =
    listOf("build.gradle.kts", "build.gradle")
      .map { File(moduleDir, it) }
      .firstOrNull { it.isFile }
      ?.readText()
      ?.let { Regex("""namespace\s*=?\s*["']([\w.]+)["']""").find(it)?.groupValues?.get(1) }

  /**
   * Builds an ImageVector that is 24dp square. Its viewport is the viewBox width and height, and
   * its group is translated by minus minX and minus minY so that the viewBox origin maps to zero.
   * The path is filled solid black. For example, the viewBox "0 -960 960 960" gives a 960 by 960
   * viewport with translationX 0 and translationY 960.
   */
  private fun imageVectorSource(pkg: String, name: String, path: String, box: List<Float>) =
    """
    |package $pkg
    |
    |import androidx.compose.ui.graphics.Color
    |import androidx.compose.ui.graphics.SolidColor
    |import androidx.compose.ui.graphics.vector.ImageVector
    |import androidx.compose.ui.graphics.vector.addPathNodes
    |import androidx.compose.ui.unit.dp
    |
    |/** The Material Symbol $name. */
    |val $name: ImageVector by lazy {
    |  ImageVector.Builder("$name", 24.dp, 24.dp, ${box[2]}f, ${box[3]}f)
    |    .addGroup(translationX = ${0f - box[0]}f, translationY = ${0f - box[1]}f)
    |    .addPath(addPathNodes("$path"), fill = SolidColor(Color.Black))
    |    .clearGroup()
    |    .build()
    |}
    |"""
      .trimMargin()
}
