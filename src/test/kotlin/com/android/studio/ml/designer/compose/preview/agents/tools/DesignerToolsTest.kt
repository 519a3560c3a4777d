/*
 * Runs the Compose preview tools inside scripted agent turns and checks what each tool returned.
 * png paints images under the chat root for the tools that compare screenshots. steps runs one
 * turn with the given tool sets, replies and queries, and keeps only the tool call steps, keyed by
 * tool name. The last test calls computeRawDiff directly on images held in memory.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Compose preview tools as the registered DesignerToolsProvider gives them to an agent. */
class DesignerToolsTest {
  @TempDir lateinit var dir: Path
  /**
   * Created on first use. tearDown touches it too, so every test ends with a chat opened and then
   * closed.
   */
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  /**
   * Writes a width-by-height RGB PNG at path under the chat root, coloring each pixel with
   * paint(x, y). Parent directories are created first, and the file is returned.
   */
  private fun png(path: String, width: Int, height: Int, paint: (Int, Int) -> Color) =
    chat.root.resolve(path).toFile().also { file ->
      file.parentFile.mkdirs()
      val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
      for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, paint(x, y).rgb)
      ImageIO.write(image, "png", file)
    }

  /**
   * associateBy keeps the last step for each tool name, so a tool called twice shows only its
   * later call.
   */
  private fun steps(vararg replies: String, tools: Set<ToolSetId>, queries: List<String>) =
    chat.turn(tools, *replies, queries = queries).trajectory.steps
      .filterIsInstance<ToolCallStep>().associateBy { it.toolName }

  @Test
  fun `the judge renders the preview and returns the model's differences, resources resolve`() {
    val kt =
      chat.file(
        "app/src/main/java/demo/Greeting.kt",
        "@Preview(widthDp = 40, heightDp = 20)\n@Composable\nfun GreetingPreview() {}\n",
      )
    chat.file(
      "app/src/main/res/values/colors.xml",
      "<resources><color name=\"primary\">#FF6200EE</color>" +
        "<color name=\"accent\">@color/primary</color></resources>",
    )
    // A plain blue golden screenshot at the preview's 40 by 20 size.
    val golden = png("golden.png", 40, 20) { _, _ -> Color.BLUE }
    // The judge's own model request offers no tools, nor does the conversation's title: each takes
    // a PLAIN reply.
    val judge =
      """TOOL compose_visual_comparison_judge {"composableName": "GreetingPreview", """ +
        """"filePath": "$kt", "goldenScreenshotPath": "${golden.path}"} ;; """ +
        """TOOL resolve_resource {"references": ["@color/accent", "@color/none"], """ +
        """"contextFile": "$kt"}"""
    // The ;; separator puts both tool calls in one reply, and "Done" follows them. The two queries
    // run as separate requests within the one turn.
    val calls =
      steps(
        "The target is blue, the preview white.",
        "PLAIN The target is blue, the preview white.",
        "PLAIN The target is blue, the preview white.",
        judge,
        "Done",
        tools = setOf(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE, ToolSetId.RESOLVE_RESOURCE),
        queries = listOf("Hello", "Compare"),
      )
    assertEquals(
      "The target is blue, the preview white.",
      calls.getValue("compose_visual_comparison_judge").response.message,
    )
    val resolved = calls.getValue("resolve_resource").response.message
    // @color/accent resolves through @color/primary to its value, and @color/none is reported as
    // not found.
    assertTrue(resolved.contains("#FF6200EE") && resolved.contains("Resource not found"), resolved)
  }

  @Test
  fun `render_compose_preview returns the rendering, locate_android_resources the values files`() {
    val kt =
      chat.file(
        "app/src/main/java/demo/Greeting.kt",
        "@Preview(widthDp = 40, heightDp = 20)\n@Composable\nfun GreetingPreview() {}\n",
      )
    chat.file("app/src/main/res/values/colors.xml",
      "<resources><color name=\"a\">#FFF</color></resources>")
    chat.file("app/src/main/res/values-night/themes.xml",
      "<resources><style name=\"Theme.Demo\"/></resources>")
    val layout = chat.file("app/src/main/res/layout/main.xml", "<LinearLayout/>")
    val calls =
      steps(
        """TOOL render_compose_preview {"composableName": "GreetingPreview", "filePath": "$kt"}""" +
          """ ;; TOOL locate_android_resources {"filePath": "$layout"}""",
        "Done",
        tools = setOf(ToolSetId.RENDER_COMPOSE_PREVIEW, ToolSetId.LOCATE_ANDROID_RESOURCES),
        queries = listOf("Go"),
      )
    // The rendering comes back as a single image blob; its 40 by 20 size comes from the @Preview
    // parameters.
    val blob = calls.getValue("render_compose_preview").response.blobs.single()
    val image = ImageIO.read(blob.readBytes().inputStream())
    assertEquals(40 to 20, image.width to image.height)
    val located = calls.getValue("locate_android_resources").response.message
    // Each values file is listed with a count per resource type, and a style's name is given in
    // parentheses.
    assertTrue("values/colors.xml: 1 color" in located, located)
    assertTrue("values-night/themes.xml: 1 style (Theme.Demo)" in located, located)
  }

  @Test
  fun `a Material symbol in Kotlin takes its viewport from the SVG's viewBox`() {
    // Runs the single tool directly with these JSON arguments.
    val step =
      chat.call(
        ToolSetId.DOWNLOAD_MATERIAL_SYMBOL,
        "download_material_symbol_tool",
        """{"iconName": "star", "format": "kotlin"}""",
      )
    // The tool's message is the path of the Kotlin file it wrote.
    val source = File(step.response.message).readText()
    // Both sizes and both viewport values are expected as 24, taken from the SVG's viewBox.
    assertTrue("24.dp, 24.dp, 24.0f, 24.0f)" in source, source)
    assertTrue("translationX = 0.0f, translationY = 0.0f" in source, source)
  }

  @Test
  fun `batch parity pairs screenshots by name, writes the report and a diff of each mismatch`() {
    // Three before screenshots and two after: home matches, detail has its five left columns red,
    // and gone has no after image.
    png("before/home.png", 20, 10) { _, _ -> Color.WHITE }
    png("after/home.png", 20, 10) { _, _ -> Color.WHITE }
    png("before/detail.png", 20, 10) { _, _ -> Color.WHITE }
    png("after/detail.png", 20, 10) { x, _ -> if (x < 5) Color.RED else Color.WHITE }
    png("before/gone.png", 20, 10) { _, _ -> Color.WHITE }
    val calls =
      steps(
        """TOOL verify_batch_visual_parity {"beforeDirectoryPath": "before", """ +
          """"afterDirectoryPath": "after", "reportOutputPath": "out/report.md"}""",
        "Done",
        tools = setOf(ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS),
        queries = listOf("Go"),
      )
    val summary = calls.getValue("verify_batch_visual_parity").response.message
    // All three names count as pairs, gone included. The regex accepts a space after the colon or
    // none.
    assertTrue(Regex("\"totalPairs\": ?3").containsMatchIn(summary), summary)
    val report = chat.root.resolve("out/report.md").toFile().readText()
    assertTrue(report.contains("| home | Match | 100.00% |"), report)
    // 5 of 20 columns differ, so 50 of 200 pixels mismatch, giving 150 / 200 = 75.00%.
    assertTrue(report.contains("| detail | Mismatch | 75.00% |"), report)
    assertTrue(report.contains("| gone | Mismatch | 0.00% | Missing Compose screenshot"), report)
    // Diff images are written beside the after screenshots, and only for the mismatching pair that
    // has both images.
    assertTrue(File(chat.root.toFile(), "after/diff_detail.png").isFile)
    assertTrue(!File(chat.root.toFile(), "after/diff_home.png").exists())
  }

  @Test
  fun `generate_vector_drawable converts the sub-agent's SVG to a vector drawable`() {
    // A 24 by 24 triangle given as an SVG string.
    val svg =
      "<svg xmlns='http://www.w3.org/2000/svg' width='24' height='24' viewBox='0 0 24 24'>" +
        "<path fill='#000000' d='M2 2L22 2L12 22Z'/></svg>"
    // The sub-agent reads the same script: its first reply is the call above, its second the SVG.
    val calls =
      steps(
        """TOOL generate_vector_drawable {"description": "a triangle", "imageType": "icon"}""",
        """TOOL hand_off {"result": "```xml\n$svg\n```"}""",
        "Done",
        tools = setOf(ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS),
        queries = listOf("Go"),
      )
    // The response must be OK and contain a vector element that keeps the path's M2 command.
    val xml = calls.getValue("generate_vector_drawable").response
    assertEquals(ToolExecutionStatus.OK, xml.executionStatus, xml.message)
    assertTrue(xml.message.contains("<vector") && xml.message.contains("M2"), xml.message)
  }

  @Test
  fun `material_symbol_search finds a symbol and downloads it as a vector drawable`() {
    // Where the icon is expected to be downloaded; hand_off returns this path as the sub-agent's
    // result.
    val icon = chat.root.resolve("app/src/main/res/drawable/ic_star.xml")
    // The sub-agent reads the same script; the calls it lacks fail and the next reply follows.
    val calls =
      steps(
        """TOOL material_symbol_search {"query": "a star", "format": "xml"}""",
        """TOOL find_material_symbols_tool {"query": "star rating"}""",
        """TOOL download_material_symbol_tool {"iconName": "star", "format": "xml"}""",
        """TOOL hand_off {"result": "$icon"}""",
        "Done",
        tools = setOf(ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS),
        queries = listOf("Go"),
      )
    // The search's message is the sub-agent's hand_off result, and the file at that path holds a
    // vector drawable.
    assertEquals(icon.toString(), calls.getValue("material_symbol_search").response.message)
    assertTrue(Files.readString(icon).contains("<vector"))
  }

  @Test
  fun `raw diff counts differing pixels and gives the PSNR of the shared area`() {
    // A 10 by 10 image, every pixel white.
    val white = BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).apply {
      for (x in 0 until 10) for (y in 0 until 10) setRGB(x, y, Color.WHITE.rgb)
    }
    val dotted = BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).apply {
      // Copies white's raster, then sets one black pixel at the origin.
      data = white.data
      setRGB(0, 0, Color.BLACK.rgb)
    }
    val diffFile = Files.createTempFile(dir, "diff", ".png").toFile()
    // Identical images give a mean squared error of zero, so PSNR is infinite.
    val same = computeRawDiff(white, white, diffFile)
    assertEquals(Double.POSITIVE_INFINITY, same.psnr)
    val one = computeRawDiff(white, dotted, diffFile)
    assertEquals(1L, one.mismatchedPixels)
    // 1 of 100 pixels differs: 99% similarity.
    assertEquals(99.0, one.similarityPercentage, 1e-9)
    // One pixel off by 255 in three of four channels: MSE = 3 * 255^2 / 400.
    assertEquals(10 * Math.log10(400.0 / 3), one.psnr, 1e-9)
    // A 10 by 20 black image: the dimensions differ, so similarity is 0.
    val bigger = computeRawDiff(white, BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), diffFile)
    assertTrue(!bigger.dimensionsMatch && bigger.similarityPercentage == 0.0)
    // Pixel (0, 15) exists only in the taller image, and the diff marks it red.
    assertEquals(Color.RED.rgb, ImageIO.read(diffFile).getRGB(0, 15))
  }
}
