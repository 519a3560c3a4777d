/*
 * Runs the V1 agent tools by name through their handlers, the way a caller of
 * ToolsProvider.getTools would. All tests share one lazily opened project under the temp dir. They
 * also share a ToolContext that wraps an InvocationContext (with a permission checker, the
 * document tracker and session storage) together with a settable approval provider. Tools that ask
 * the user are started with async, so approving can wait for the request, approve it and then
 * await the result.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.SessionStorage
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.execute.v1.RunShellCommandArgsV1
import com.google.aiplugin.agents.tools.read.ReadFileOutlineArgsV1
import com.google.aiplugin.agents.tools.search.FindDeclarationToolV1
import com.google.aiplugin.agents.tools.write.ReplacementChunkV1Args
import com.google.aiplugin.agents.tools.write.ReplacementChunkV1Args.Chunk
import com.google.aiplugin.rag.doc.KbSearchToolV1
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The V1 tools as the registered V1 ToolsProvider gives them, run through their handlers. */
class AgentToolsProviderV1Test {
  @TempDir lateinit var dir: Path
  /**
   * Opened lazily once dir is injected, in subfolder p, so that session storage under s stays
   * outside the project.
   */
  private val project: Project by lazy {
    ProjectManager.getInstance().open(Files.createDirectories(dir.resolve("p")))
  }
  /**
   * Shared between the context and approving, which reads and sets its status.
   */
  private val approvals = SettableApprovalProvider()
  /**
   * Kept as a field so a test can set checksums on the same tracker the tools consult.
   */
  private val tracker = AgentDocumentTrackerImpl()
  private val context by lazy {
    val checker = PermissionChecker(project, PermissionSettings(project = project))
    val storage = SessionStorage(dir.resolve("s"))
    ToolContext(
      InvocationContext(project, "s", checker, tracker, null, storage),
      approvals,
    )
  }

  @AfterEach fun tearDown() = Disposer.dispose(project)

  /**
   * The provider's list carries no argument type, so the cast is unchecked; the caller must pass
   * the args class the named tool expects.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <A : Any> run(name: String, args: A) = runBlocking {
    // single() fails unless exactly one tool has the given name.
    val tool = ToolsProvider.getTools(project).single { it.name == name } as Tool<A>
    tool.createHandler(context, args).handle()!!
  }

  /** Approves the call once it asks the user. */
  private suspend fun <T> approving(call: Deferred<T>): T {
    // Waits up to 10 seconds, checking every 20 ms, until the call has finished or the provider
    // shows a permission request; a timeout throws.
    withTimeout(10_000) {
      while (!call.isCompleted && approvals.approvalStatus !is ApprovalStatus.AskForPermission) {
        delay(20)
      }
    }
    // Set even when the call finished without asking, which leaves the provider approved for later
    // calls.
    approvals.setApprovalStatus(ApprovalStatus.ManuallyApproved)
    return call.await()
  }

  /**
   * Writes the text into the project's base folder and returns the path string that the tool args
   * take.
   */
  private fun file(name: String, text: String) =
    project.baseDir.resolve(name).also { Files.writeString(it, text) }.toString()

  @Test
  fun `read_file_outline lists the declarations of a file with their lines`() {
    val path =
      file("Shapes.kt", "package s\n\nclass Circle(val r: Double) {\n  fun area() = 3.14 * r * r\n}\n")
    // The text has five newlines, and the empty text after the last one counts as a line, which
    // gives Total lines: 6.
    val outline = run("read_file_outline", ReadFileOutlineArgsV1(path)).status!!
    assertTrue(outline.contains("Total lines: 6"), outline)
    assertTrue(outline.contains("Circle") && outline.contains("area"), outline)
  }

  @Test
  fun `replace_file_content edits on approval, fails on no match or a changed file`() = runBlocking {
    val path = file("A.kt", "val a = 1\nval b = 2\n")
    // A local helper that starts the replacement in async, so the call can wait for approval while
    // the test approves it.
    fun replace(target: String) = async {
      run("replace_file_content", ReplacementChunkV1Args(path, listOf(Chunk(target, "val b = 3"))))
    }
    // The first replacement asks for approval and then edits the file on disk.
    assertEquals(ToolExecutionStatus.OK, approving(replace("val b = 2")).executionStatus)
    assertEquals("val a = 1\nval b = 3\n", Files.readString(Path.of(path)))
    // A target found nowhere fails with its own status; this call is awaited directly, with no
    // approval step.
    assertEquals(ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      replace("val c = 9").await().executionStatus)
    // A user edit after the agent's own fails the next replacement until the agent reads again.
    val file = LocalFileSystem.getInstance().findFileByPath(path)!!
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // A user edit through the document, inside a write command, changes the file after the agent's
    // last write.
    WriteCommandAction.runWriteCommandAction(project) { document.setText("val a = 5\nval b = 3\n") }
    assertEquals(
      ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
      replace("val a = 5").await().executionStatus,
    )
  }

  @Test
  fun `run_shell_command runs an approved command and stops one past its timeout`() = runBlocking {
    // The default timeout of 600_000 ms is ten minutes, so only the last command can time out.
    fun shell(command: String, timeout: Long = 600_000) =
      async { run("run_shell_command", RunShellCommandArgsV1(command, timeoutMillis = timeout)) }

    // The command runs in the project's base folder, where made.txt then appears.
    val made = approving(shell("touch made.txt && echo made"))
    assertTrue(made.status!!.contains("made"), made.status)
    assertTrue(Files.exists(project.baseDir.resolve("made.txt")))
    // A file the agent knows, open in a document, shows what a command appended to it.
    val notes = Files.writeString(project.baseDir.resolve("notes.txt"), "a\n")
    val notesFile = LocalFileSystem.getInstance().findFileByNioFile(notes)!!
    val document = FileDocumentManager.getInstance().getDocument(notesFile)!!
    // Records the checksum of a\n as the content the agent knows for notes.txt.
    tracker.setChecksum(notes.toString(), AgentDocumentTracker.calculateChecksum("a\n"))
    approving(shell("echo b >> notes.txt"))
    // The open document picks up the appended line.
    assertEquals("a\nb\n", document.text)
    val late = approving(shell("sleep 5", 500))
    // The 500 ms timeout is reported as 0.5 seconds, with an Error: prefix in the status text.
    assertEquals("Error: Command timed out after 0.5 seconds.", late.status)
  }

  @Test
  fun `find_declaration falls back to the declarations a partial name starts`() {
    file("Shapes.kt", "package s\n\nclass Circle(val r: Double)\n")
    // No declaration is named Circ, yet the result must still include class Circle.
    val found = run("find_declaration", FindDeclarationToolV1.Args("Circ")).status!!
    assertTrue(found.contains("class Circle"), found)
  }

  @Test
  fun `search_android_docs finds the shipped article for a query`() {
    // Searches the docs shipped with the tool; the result must contain the expected article's URL.
    val found = run("search_android_docs", KbSearchToolV1.Args("AnimatedVisibility compose")).status!!
    val url = "https://developer.android.com/develop/ui/compose/animation/introduction"
    assertTrue(found.contains(url), found)
  }
}
