package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.plan.TaskStatus
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.ide.util.PropertiesComponent
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The new-project and import tools as the registered NpaToolsProvider gives them to an agent. */
class NpaToolsTest {
  /**
   * JUnit sets this only after the instance is built, so anything that reads it must wait until
   * the test runs.
   */
  @TempDir lateinit var dir: Path
  /**
   * Lazy so that ChatTurns is built only after JUnit has injected dir; an eager initializer would
   * read the lateinit before it is set and throw.
   */
  private val chat by lazy { ChatTurns(dir) }

  /**
   * Runs after every test; because chat is lazy, this builds a chat even for a test that never
   * touched it, then closes it.
   */
  @AfterEach fun tearDown() = chat.close()

  /**
   * Keeps only tool call steps, in trajectory order, so index n is the n-th tool call across all
   * replies of the turn, whatever text steps lie between them.
   */
  private fun calls(tools: Set<ToolSetId>, vararg replies: String): List<ToolCallStep> =
    chat.turn(tools, *replies).trajectory.steps.filterIsInstance<ToolCallStep>()

  @Test
  fun `plan tools save, pick, update and read back the plan of the session`() {
    // Steps come out as 0 save_plan_steps, 1 and 2 pick_next_task, 3 update_task, 4
    // pick_next_task, 5 get_task_details and 6 recall. Each steps entry is a JSON-encoded task
    // inside a JSON string, hence the escaped quotes.
    val steps =
      calls(
        setOf(ToolSetId.NPA_PLAN_TOOLS, ToolSetId.NPA_RECALL),
        """TOOL save_plan_steps {"steps": ["{\"id\":\"1\",\"description\":\"Home screen\"}", """ +
          """"{\"id\":\"2\",\"description\":\"Settings\"}"]} ;; TOOL pick_next_task {} ;; """ +
          "TOOL pick_next_task {}",
        // Calls of one reply apply in the order the model gave them.
        """TOOL update_task {"task_id": "1", "status": "COMPLETED", "detailed_updates": "ok"}""" +
          " ;; TOOL pick_next_task {}",
        """TOOL get_task_details {"task_id": "9"} ;; TOOL recall {"key": "theme"}""",
        "Done",
      )
    // Pairs each tool name with its message so that a failed assertion prints the whole sequence.
    val messages = steps.map { it.toolName to it.response.message }
    // The first pick marks task 1 as in progress, and its message carries that status as a quoted
    // JSON value.
    assertTrue(messages[1].second.contains("\"IN_PROGRESS\""), messages.toString())
    // A second pick while task 1 is unfinished does not move on to task 2.
    assertTrue(messages[2].second.contains("Task 1 is still in progress"), messages.toString())
    // Completing task 1 names the next pending task, Settings, in the update's own reply.
    assertTrue(messages[3].second.let { "Next pending task" in it && "Settings" in it })
    assertTrue(messages[4].second.let { "Next task" in it && "Settings" in it }, messages[4].second)
    // Task 9 is not in the plan, so the call fails with an error status rather than giving an
    // empty answer.
    assertEquals(ToolExecutionStatus.ERROR_OCCURRED, steps[5].response.executionStatus)
    // No note was stored under theme in this session, so recall answers with this message.
    assertEquals("No note found for key: theme", steps[6].response.message)
    // The plan is on disk in the session folder, and a new reader sees the updates.
    val planFile =
      Files.walk(dir).use { it.filter { p -> p.endsWith("plan.json") }.toList() }.single()
    // A new PlanTools rooted at the folder of plan.json reads the plan from disk and shares
    // nothing in memory with the tools of the turn.
    val plan = PlanTools(chat.project, "s", planFile.parent).currentPlan
    // Task 1 was completed by update_task, and task 2 was left in progress by the last pick.
    assertEquals(listOf(TaskStatus.COMPLETED, TaskStatus.IN_PROGRESS), plan.map { it.status })
    // The detailed_updates text given to update_task is kept on the task.
    assertEquals("ok", plan[0].detailedUpdates)
  }

  @Test
  fun `reload_plan lists the plan that another plan tool saved`() = runBlocking {
    // The test does not create this folder before the save.
    val root = dir.resolve("session")
    // The reader is built before any plan exists, so reloadPlan must read what was saved later,
    // not what existed at construction.
    val reader = PlanTools(chat.project, "s", root)
    // A second instance saves one task; the two instances share nothing but the root folder.
    PlanTools(chat.project, "s", root).savePlanSteps(listOf("""{"id":"1","description":"Home"}"""))
    val reloaded = reader.reloadPlan().message
    // Each task is listed as - id [STATUS]: description; here that is id 1, PENDING because
    // nothing picked it.
    assertTrue("- 1 [PENDING]: Home" in reloaded, reloaded)
  }

  @Test
  fun `TODO check lists the TODO and FIXME lines of a folder`() {
    chat.file("app/src/Main.kt", "fun main() {\n  // TODO: greet the user\n}\n")
    chat.file("app/src/Other.kt", "// FIXME hard-coded text\nval text = \"Hi\"\n")
    chat.file("lib/Lib.kt", "// TODO: not in app\n")
    val result =
      chat.call(
        ToolSetId.CHECK_TODOS_AND_FIXMES,
        "check_todos_and_fixmes",
        """{"directory": "${chat.root}/app"}""",
      ).response.message
    assertTrue("TODO: greet the user" in result && "FIXME hard-coded" in result, result)
    assertFalse(result.contains("not in app"), result)
  }

  @Test
  fun `generate_image needs the Gemini API key and writes an image of the asked size`() {
    val args =
      """{"imageName": "logo", "imageContentDescription": "a leaf", "imageType": "ICON", """ +
        """"imageWidth": 64, "imageHeight": 64}"""
    // Without a stored API key, the tool refuses with a message that starts with UNAUTHENTICATED.
    val refused = chat.call(ToolSetId.NPA_GENERATE_IMAGE, "generate_image", args).response
    assertTrue(refused.message.startsWith("UNAUTHENTICATED"), refused.message)
    val logo = chat.root.resolve("app/src/main/res/drawable/logo.png")
    // The refused call writes no file at the drawable path.
    assertFalse(logo.exists())
    // The key goes into the application-level PropertiesComponent under this property name; the
    // same arguments then succeed.
    PropertiesComponent.getInstance().setValue("studiobot.gemini.api.key", "a-key")
    val step = chat.call(ToolSetId.NPA_GENERATE_IMAGE, "generate_image", args)
    // The reply names the resource after imageName: logo becomes R.drawable.logo, written as
    // res/drawable/logo.png.
    assertEquals("Resource id: R.drawable.logo", step.response.message)
    val image = ImageIO.read(logo.toFile())
    // The written PNG has the requested imageWidth and imageHeight, 64 by 64.
    assertEquals(64 to 64, image.width to image.height)
  }

  @Test
  fun `a note stored with noteDown is recalled in a later turn`() {
    // Replies are used in order across the two queries: the first query gets noteDown and then
    // Noted., the second gets recall and then Done.
    val steps =
      chat.turn(
        setOf(ToolSetId.NPA_RECALL),
        """TOOL noteDown {"key": "theme", "value": "Material 3, green"}""",
        "Noted.",
        """TOOL recall {"key": "theme"}""",
        "Done",
        queries = listOf("Remember the theme", "Which theme?"),
      ).trajectory.steps.filterIsInstance<ToolCallStep>()
    // The last tool call is the recall, and the stored value comes back as a JSON string with its
    // quotes.
    assertEquals("\"Material 3, green\"", steps.last().response.message)
  }

  @Test
  fun `plan tools built together, as by calls of one reply, see each other's changes`() =
    runBlocking {
      val root = dir.resolve("session")
      val steps =
        listOf("""{"id":"1","description":"Home"}""", """{"id":"2","description":"Settings"}""")
      // Saves two pending tasks; then a separate instance picks task 1 and marks it in progress.
      PlanTools(chat.project, "s", root).savePlanSteps(steps)
      PlanTools(chat.project, "s", root).getNextTask()
      // Both instances exist before the update, as tools built for several calls of one reply
      // would.
      val update = PlanTools(chat.project, "s", root)
      val pick = PlanTools(chat.project, "s", root)
      update.updateTask("1", TaskStatus.COMPLETED, "ok")
      // The pick instance must see task 1 completed by the other instance and return task 2,
      // Settings.
      val next = pick.getNextTask().message
      assertTrue("Settings" in next, next)
    }

  @Test
  fun `the restricted write refuses a path outside the session's artifact folder`() {
    // This is the chat root itself, not the session's artifact folder.
    val outside = chat.root.resolve("plan.md")
    val step =
      chat.call(
        ToolSetId.IMPORT_PLAN_GENERATION,
        "write_artifact_file",
        """{"absolutePath": "$outside", "text": "# Plan"}""",
      )
    assertEquals(
      "Error: You are only allowed to write to files in the artifact directory.",
      step.response.message,
    )
    // The refused write leaves no file behind.
    assertFalse(outside.exists())
  }

  @Test
  fun `xcassets migrate to drawables and colors, and their mappings can be queried`() {
    val assets = chat.root.resolve("ios/Assets.xcassets")
    // An image set holding a 4 by 4 PNG with the @2x suffix.
    val logo = Files.createDirectories(assets.resolve("Logo.imageset"))
    val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
    ImageIO.write(image, "png", logo.resolve("logo@2x.png").toFile())
    // A PDF page of 20 by 10 points whose left 10 by 10 points are filled red; its right half is
    // left unpainted.
    PDDocument().use { pdf ->
      val page = PDPage(PDRectangle(20f, 10f)).also { pdf.addPage(it) }
      PDPageContentStream(pdf, page).use {
        it.setNonStrokingColor(1f, 0f, 0f)
        it.addRect(0f, 0f, 10f, 10f)
        it.fill()
      }
      pdf.save(Files.createDirectories(assets.resolve("Icon.imageset")).resolve("i.pdf").toFile())
    }
    // One sRGB color with components red 0.8, green 0.4, blue 0.2 and alpha 1.
    chat.file(
      "ios/Assets.xcassets/Accent.colorset/Contents.json",
      """{"colors": [{"color": {"color-space": "srgb", "components": """ +
        """{"alpha": "1.000", "blue": "0.200", "green": "0.400", "red": "0.800"}}}]}""",
    )
    val res = chat.root.resolve("app/src/main/res")
    // An existing colors.xml whose brand entry must survive the migration.
    chat.file(
      "app/src/main/res/values/colors.xml",
      "<resources><color name=\"brand\">#FF000000</color></resources>",
    )
    // Three tool calls in separate replies: the migration, a query for logo ignoring case, and a
    // query for Icon exactly as written.
    val steps =
      calls(
        setOf(ToolSetId.IMPORT_IOS_TOOLS),
        """TOOL migrate_xcassets {"assetDirPath": "$assets", "resDirPath": "$res"}""",
        """TOOL query_asset_mappings {"symbol": "logo", "ignoreCase": true}""",
        """TOOL query_asset_mappings {"symbol": "Icon"}""",
        "Done",
      )
    val migrated = steps[0].response
    assertEquals(ToolExecutionStatus.OK, migrated.executionStatus, migrated.message)
    // The @2x image lands in drawable-xhdpi under the lowercase name logo.
    assertTrue(res.resolve("drawable-xhdpi/logo.png").exists(), steps[0].response.message)
    // The PDF counts as the one converted vector, and no failures are reported.
    assertTrue("converted 1 vector" in migrated.message && "Failures" !in migrated.message)
    // The PDF's page in points, its red left half opaque and its empty right half transparent.
    val icon = ImageIO.read(res.resolve("drawable/icon.png").toFile())
    // Pixel (2,5) lies in the red half and reads opaque red, 0xFFFF0000; pixel (15,5) lies in the
    // unpainted half and reads 0, fully transparent.
    assertEquals(
      listOf(20, 10, 0xFFFF0000.toInt(), 0),
      listOf(icon.width, icon.height, icon.getRGB(2, 5), icon.getRGB(15, 5)),
    )
    val colors = Files.readString(res.resolve("values/colors.xml"))
    // Each component times 255 gives its hex digits: 0.8 is CC, 0.4 is 66, 0.2 is 33 and alpha 1
    // is FF, so #FFCC6633. It is added beside the kept brand color.
    assertTrue("#FFCC6633" in colors && "name=\"brand\"" in colors, colors)
    val mappings = steps[1].response.message
    // The mapping for logo, matched ignoring case, names the Android resource and its DRAWABLE
    // kind.
    assertTrue("\"androidName\":\"logo\"" in mappings && "DRAWABLE" in mappings, mappings)
    // The Icon image set maps to the lowercase Android name icon.
    assertTrue("\"androidName\":\"icon\"" in steps[2].response.message, steps[2].response.message)
  }
}
